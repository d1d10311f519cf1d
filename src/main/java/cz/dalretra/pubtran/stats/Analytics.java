/*
 * Sends app usage events through the stats library. Each public log method passes a category and
 * alternating key and value strings, and logEvent turns them into one event. The static config is
 * built from the STATS_HIT_URL preference when the class loads, with fake mode and connectivity
 * logging switched off before any event is sent. Search events pack places, options and the device
 * location into comma-separated values.
 */
package cz.dalretra.pubtran.stats;

import android.location.Location;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.stats.ActionEvent;
import cz.obrirel.stats.SznEvent;
import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.webanalytics.WAConfig;

import app.util.AppPrefs;
import app.util.InstallationId;
import app.util.TimeUtils;

import java.util.List;

public final class Analytics {

	public static final WAConfig WEB_ANALYTICS_CONFIG =
			new WAConfig(AppPrefs.getString("STATS_HIT_URL"), "pubtran");

	static {
		WEB_ANALYTICS_CONFIG.setFake(false);
		WEB_ANALYTICS_CONFIG.setLogConnectivity(false);
	}

	/**
	 * Times are sent as Unix seconds, a missing via point as an empty string, and the installation
	 * id goes with every search.
	 */
	public static void logSearch(SearchOptions searchOptions, String fromDepartureTag, String toArrivalTag,
			Location myLocation) {
		logEvent(
				"hledani",
				"odkud", encodePlace(searchOptions.getStart(), fromDepartureTag),
				"kam", encodePlace(searchOptions.getEnd(), toArrivalTag),
				"pres", searchOptions.getVia() == null ? "" : encodePlace(searchOptions.getVia(), ""),
				"kdy", String.valueOf(searchOptions.getTimeMillis() / 1000),
				"odjezd_prijezd", searchOptions.isDeparture() ? "odjezd" : "prijezd",
				"zakazane_prostredky", encodeDisabledTransportModes(searchOptions),
				"pouze_prima", String.valueOf(searchOptions.onlyDirect()),
				"cas_hledani", String.valueOf(System.currentTimeMillis() / 1000),
				"aktualni_poloha", encodeMyLocation(myLocation),
				"id_instalace", InstallationId.get());
	}

	/**
	 * Builds six comma-separated fields: name, id, lat, lon, whether the place is MY_LOCATION, and
	 * the tag; a null id or coordinate becomes empty. Example: a MY_LOCATION place with no id at
	 * 50.1, 14.4 gives "Name,,50.1,14.4,true,tag".
	 */
	private static String encodePlace(Place place, String tag) {
		String s = place.getName() + ",";
		s += place.getId() == null ? "" : place.getId();
		s += ",";
		s += place.getLat() == null ? "" : place.getLat();
		s += ",";
		s += place.getLon() == null ? "" : place.getLon();
		s += ",";
		s += place.getType() == Place.Type.MY_LOCATION;
		s += ",";
		s += tag;
		return s;
	}

	/**
	 * Joins mode ids with commas and no trailing comma; an empty list gives an empty string.
	 */
	private static String encodeDisabledTransportModes(SearchOptions searchOptions) {
		String result = "";
		List<SearchOptions.TransportMode> modes = searchOptions.getDisabledTransportModes();
		for (int i = 0; i < modes.size(); i++) {
			result += modes.get(i).id;
			if (i != modes.size() - 1) {
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Gives lat, lon, accuracy, and age in whole seconds since the fix; a null location gives an
	 * empty string.
	 */
	private static String encodeMyLocation(Location myLocation) {
		if (myLocation == null) {
			return "";
		}
		long ageSeconds = (System.currentTimeMillis() - myLocation.getTime()) / 1000;
		return myLocation.getLatitude() + "," + myLocation.getLongitude() + ","
				+ myLocation.getAccuracy() + "," + ageSeconds;
	}

	public static void logSearchSuccess(long elapsedMillis) {
		logEvent("hledani/uspech", "jak_dlouho", String.valueOf(elapsedMillis));
	}

	public static void logSearchFailure(long elapsedMillis) {
		logEvent("hledani/chyba", "jak_dlouho", String.valueOf(elapsedMillis));
	}

	public static void logShareJourney(boolean sms, int journeysCount) {
		logEvent("sdileni_spojeni", "zpusob_sdileni", sms ? "sms" : "normalne",
				"pocet_spojeni", String.valueOf(journeysCount));
	}

	public static void logNotificationConfirmed(int minutesBeforeDeparture, int minutesBeforeTransfer) {
		logEvent("sledovani_spojeni",
				"minut_pred_odjezdem", String.valueOf(minutesBeforeDeparture),
				"minut_pred_prestupem", String.valueOf(minutesBeforeTransfer));
	}

	public static void logDataUpdate(boolean success) {
		logEvent("update_dat_naseptavace",
				"uspech", success ? "ano" : "ne");
	}

	public static void logPin(boolean fromJourneyPage) {
		logEvent("pripnout",
				"z_detailu", fromJourneyPage ? "ano" : "ne");
	}

	/**
	 * journeyCompleted has three states; null maps to "n/a".
	 */
	public static void logReturnToApp(Boolean journeyCompleted, int elapsedSeconds) {
		String durationTag = TimeUtils.formatDurationMinutes(elapsedSeconds);
		String journeyCompletedTag = "n/a";
		if (Boolean.TRUE.equals(journeyCompleted)) {
			journeyCompletedTag = "ano";
		} else if (Boolean.FALSE.equals(journeyCompleted)) {
			journeyCompletedTag = "ne";
		}
		logEvent("navrat_do_aplikace_po_delsi_dobe",
				"posledni_spojeni_dojelo", journeyCompletedTag,
				"doba_od_opusteni_aplikace", durationTag);
	}


	/**
	 * Reads params as key and value pairs; the loop runs length/2 times, so with an odd count the
	 * last key is ignored (for example, 5 params give 2 pairs).
	 */
	public static void logEvent(String category, String... params) {
		ActionEvent event = SznEvent.createEvent(category);
		for (int i = 0; i < params.length / 2; i++) {
			event.addParam(params[2 * i], params[2 * i + 1]);
		}
		SznStats.logEvent(event);
	}
}
