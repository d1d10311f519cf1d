/*
 * Immutable pair of integer start and end bounds.
 */
package app.timetable;

public class Interval {

    public final int start;
    public final int end;

    public Interval(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
