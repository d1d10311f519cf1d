/*
 * Contract for items that expose an interval and a flag.
 */
package app.timetable;

public interface Scheduled {
    Interval getInterval();
    Flag getFlag();
}
