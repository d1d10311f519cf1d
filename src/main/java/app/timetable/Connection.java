/*
 * Immutable timed entry for a route at a given stop index, carrying its interval, flag and
 * transfer count. It exposes the interval and flag through Scheduled.
 */
package app.timetable;

public class Connection implements Scheduled {

    public final long timeMillis;
    public final Route route;
    public final Interval interval;
    public final Flag flag;
    public final int stopIndex;
    public final int transferCount;


    public Connection(long timeMillis, Route route, Interval interval, Flag flag,
                      int stopIndex, int transferCount) {
        this.timeMillis = timeMillis;
        this.route = route;
        this.interval = interval;
        this.flag = flag;
        this.stopIndex = stopIndex;
        this.transferCount = transferCount;
    }

    @Override
    public Interval getInterval() {
        return interval;
    }

    @Override
    public Flag getFlag() {
        return flag;
    }

    public Route getRoute() {
        return route;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * The comparison is strict, so a connection at exactly the given time is not before it.
     */
    public boolean isBefore(long timeMillis) {
        return this.timeMillis < timeMillis;
    }

}
