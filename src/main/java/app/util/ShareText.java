/*
 * Builds the text used when sharing a journey. The message body has a localized summary line, the
 * journey's own text and, when options are given, a search link. The subject names the
 * destination. The details give a ride-by-ride itinerary with diacritics removed.
 */
package app.util;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.SearchOptions;

public abstract class ShareText {

    public static String buildShareText(Journey journey, SearchOptions options) {
        // Departure and arrival are joined by an en dash and followed by the departure day and
        // date. The share_text resource receives the start name, end name, this interval and the
        // duration as its four arguments.
        String timeInterval = TimeUtils.formatTime(journey.getDepartureTime(), false)
                + "\u2013" + TimeUtils.formatTime(journey.getArrivalTime(), true) + ", "
                + TimeUtils.formatDayAndDate(journey.getDepartureTime());
        String duration = TimeUtils.formatDurationMinutes(journey.getDuration());
        String prefix = App.getInstance().getString(R.string.share_text,
                journey.getStart().getName(), journey.getEnd().getName(),
                timeInterval, duration);

        String s = prefix + "\n\n" + journey.toString();
        if (options != null) {
            // The link is absolute and carries no search index.
            s += "\n\n" + SearchUrlBuilder.buildUrl(options, true, false);
        }
        return s;
    }

    public static String buildShareSubject(Journey journey) {
        return App.getInstance().getString(R.string.share_subject, journey.getEnd().getName());
    }

    public static String buildShareDetails(Journey journey) {
        StringBuilder sb = new StringBuilder();
        // Each ride becomes three lines: its long name, then boarding stop and time, then
        // alighting stop and time. A blank line separates rides, with none after the last.
        for (int i = 0; i < journey.getRideCount(); i++) {
            JourneyPartRide ride = journey.getRide(i);
            sb.append(ride.getLongName());
            sb.append("\n");
            sb.append(ride.getStartStopName());
            sb.append(" ");
            sb.append(TimeUtils.formatTime(ride.getDepartureTime(), false));
            sb.append("\n");
            sb.append(ride.getEndStopName());
            sb.append(" ");
            sb.append(TimeUtils.formatTime(ride.getArrivalTime(), true));
            if (i != journey.getRideCount() - 1) {
                sb.append("\n\n");
            }
        }
        // Diacritics are stripped from the whole text at once, after all rides are appended.
        return AppUtils.removeDiacritics(sb.toString());
    }

}
