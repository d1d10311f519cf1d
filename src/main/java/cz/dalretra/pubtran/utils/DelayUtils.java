/*
 * Helpers for live ride delays: parsing delay text, choosing which rides need fresh delay data,
 * and turning a ride's cached delay into a label and color.
 */
package cz.dalretra.pubtran.utils;

import android.content.res.Resources;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelayUtils {

	private static final Pattern REGEX_DELAY = Pattern.compile("(\\d+) min");
	/**
	 * Delay data older than ten minutes is not shown, and rides departing more than ten minutes
	 * from now are not reloaded.
	 */
	private static long MAX_DELAY_AGE = 10 * 60 * 1000;

	// "opožděn" -> positive delay, "bez zpoždění" -> zero delay, anything else is unexpected
	public static Integer parseDelay(String str) {
		// The number before " min" is returned. If the text has the marker but no such number,
		// matcher.group throws IllegalStateException.
		if (str.contains("opožděn")) {
			final Matcher matcher = REGEX_DELAY.matcher(str);
		    matcher.find();
		    return Integer.parseInt(matcher.group(1));
		}
		else if (str.contains("bez zpoždění")) {
			return 0;
		}
		else {
			System.out.println(str);
			throw new RuntimeException();
		}
	}

	public static List<JourneyPartRide> ridesToReload(List<Journey> journeys) {
		final long now = System.currentTimeMillis();
		final List<JourneyPartRide> ridesToReload = new ArrayList<>();
		for (Journey journey : journeys) {
			for (int i = 0; i < journey.getRideCount(); i++) {
				final JourneyPartRide ride = journey.getRide(i);
				final Delay delay = ride.getDelay();
				// A ride qualifies when all of these hold: no reload is in progress, the last
				// reload is over a minute old, its first route item departs within ten minutes or
				// has already left, and delay info is possible for it.
				if (!delay.reloading && (now - delay.reloadTime > 60 * 1000)) {
					final long departureTime = ((RouteItem) ride.getRoute().get(0)).getDepartureTime();
					if (departureTime - now <= MAX_DELAY_AGE && ride.isDelayInfoPossible()) {
						ridesToReload.add(ride);
					}
				}
			}
		}
		return ridesToReload;
	}

	public static String[] label(JourneyPartRide ride) {
		final Delay delay = ride.getDelay();
		final long now = System.currentTimeMillis();
		final long dataAge = now - delay.time;
		if (delay.delay == null || dataAge > MAX_DELAY_AGE) {
			return null;
		}
		final int delayM;
		// Values under 45 count as on time. Larger values are divided by 60 and rounded, so 89
		// gives 1 and 150 gives 3.
		if (delay.delay < 45) {
			delayM = 0;
		}
		else {
			delayM = (int) Math.round(delay.delay / 60.0);
		}
		final String color = delayM > 0 ? "red" : "green";
		final Resources res = App.get().getResources();
		if (delayM > 0) {
			return new String[] {res.getString(R.string.delay, delayM), color};
		}
		else {
			return new String[] {res.getString(R.string.on_time), color};
		}
	}

}
