/*
 * Immutable wrapper around a single enabled boolean.
 */
package app.timetable;

public class Flag {

    public final boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }

}
