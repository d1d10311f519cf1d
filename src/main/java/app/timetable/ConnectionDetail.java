/*
 * Immutable holder of the display values for one connection: title and subtitle, platform, note,
 * stop, departure and arrival texts, line name, and duration in whole minutes. All fields are set
 * once in the constructor and read directly.
 */
package app.timetable;

import app.transit.Stop;

public class ConnectionDetail {
    public final String title;
    public final String subtitle;
    public final String platform;
    public final String note;
    public final Stop stop;
    public final String departureText;
    public final String arrivalText;
    public final String lineName;
    public final int durationMinutes;

    public ConnectionDetail(String title, String subtitle, String platform, String note,
                            Stop stop, String departureText, String arrivalText, String lineName, int durationMinutes) {
        this.title = title;
        this.subtitle = subtitle;
        this.platform = platform;
        this.note = note;
        this.stop = stop;
        this.departureText = departureText;
        this.arrivalText = arrivalText;
        this.lineName = lineName;
        this.durationMinutes = durationMinutes;
    }

}
