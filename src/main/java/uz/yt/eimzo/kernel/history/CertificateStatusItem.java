package uz.yt.eimzo.kernel.history;

import java.util.Date;

public class CertificateStatusItem<T> implements Comparable<CertificateStatusItem> {
    private final Date date;
    private final T object;

    public CertificateStatusItem(Date date, T object) {
        this.date = date;
        this.object = object;
    }

    public Date getDate() {
        return date;
    }

    public T getObject() {
        return object;
    }

    @Override
    public int compareTo(CertificateStatusItem o) {
        return Long.compare(date.getTime(), o.getDate().getTime());
    }
}
