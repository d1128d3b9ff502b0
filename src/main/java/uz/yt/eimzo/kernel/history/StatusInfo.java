package uz.yt.eimzo.kernel.history;

import java.util.Date;

public class StatusInfo<T> {
    private final Date forDate;
    private T object;
    private Date from;
    private Date to;

    public StatusInfo(Date forDate) {
        this.forDate = forDate;
    }

    public StatusInfo(Date forDate, T object, Date from) {
        this.forDate = forDate;
        this.object = object;
        this.from = from;
    }

    public StatusInfo(Date forDate, T object, Date from, Date to) {
        this.forDate = forDate;
        this.object = object;
        this.from = from;
        this.to = to;
    }

    public Date getForDate() {
        return forDate;
    }

    public T getObject() {
        return object;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return "StatusInfo{" +
                "forDate=" + forDate +
                ", object=" + object +
                ", from=" + from +
                ", to=" + to +
                '}';
    }
}
