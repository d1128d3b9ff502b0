package uz.yt.eimzo.kernel.history;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public class CertificateStatusHistory<T> extends TreeSet<CertificateStatusItem<T>> {
    public CertificateStatusHistory() {
    }

    @Override
    public boolean add(CertificateStatusItem<T> tCertificateStatusItem) {
        return super.add(tCertificateStatusItem);
    }

    public StatusInfo<T> getStatusInfoForDate(Date forDate) {
        if (this.size() == 0) {
            return new StatusInfo<>(forDate);
        }

        Iterator<CertificateStatusItem<T>> it = this.iterator();
        CertificateStatusItem<T> previous = null;
        Date begin = null;
        while (it.hasNext()) {
            CertificateStatusItem<T> current = it.next();
            Date end = current.getDate();
            if (forDate.before(end)) {
                if (previous == null) {
                    return new StatusInfo<>(forDate);
                }
                begin = previous.getDate();
                if (forDate.equals(begin) || forDate.after(begin)) {
                    return new StatusInfo<>(forDate, previous.getObject(), begin, end);
                }
            }
            previous = current;
            if (!it.hasNext()) {
                begin = previous.getDate();
                return new StatusInfo<>(forDate, previous.getObject(), begin);
            }
        }

        return null;
    }
}
