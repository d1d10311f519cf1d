/*
 * Turns an incoming Intent into SearchFragment arguments, or null if it matches neither supported
 * form. parse first tries the extras form (start, end, departure_time), then a web link whose path
 * carries origin, destination and time, with options in the query string. Place and option
 * encodings mirror FeedbackUtils.createSearchUrl, which produces such paths.
 */
package cz.dalretra.pubtran.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.autocomplete.AutocompleteJni;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.SearchOptions.TransportMode;
import cz.dalretra.pubtran.fragment.SearchFragment;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExternalIntents {

	public static Bundle parse(Intent intent) {
		final Bundle apiBundle = parseApiIntent(intent);
		if (apiBundle != null) {
			return apiBundle;
		}
		final Bundle linkBundle = parseWebLink(intent);
		if (linkBundle != null) {
			return linkBundle;
		}
		return null;
	}

	private static Bundle parseWebLink(Intent intent) {
		if (!isWebLink(intent)) {
			return null;
		}
		// Any parse failure, including a path with no "->" segment (where i reaches the list size
		// and get throws), is logged to Crashlytics with the URL and turns into null.
		try {
			return parseWebLink2(intent);
		}
		catch (Exception e) {
			Crashlytics.log("url: " + intent.getData());
			Crashlytics.logException(e);
			return null;
		}
	}

	private static Bundle parseWebLink2(Intent intent) {
		final Uri uri = intent.getData();
		final String locator = uri.getLastPathSegment();
		if (locator == null) {
			return null;
		}
		final List<String> segments = uri.getPathSegments();
		int i = 0;
		while (i < segments.size() && !segments.get(i).contains("->")) {
			i++;
		}
		// Each side is "source:id:geometry", parsed by parseWebPlace.
		final String[] fromTo = segments.get(i).split("->");
		final Place from = parseWebPlace(fromTo[0]);
		final Place to = parseWebPlace(fromTo[1]);
		final Long time;
		final boolean departure;
		// The next segment is an ISO time followed by ":d" or ":a" (see createSearchUrl). The
		// two-character suffix is stripped, seconds are added to a 16-character
		// "yyyy-MM-ddTHH:mm", and the Czech offset in effect at that time is appended.
		if (i + 1 < segments.size()) {
			String segment = segments.get(i + 1);
			segment = segment.substring(0, segment.length() - 2);
			if (segment.length() == 16) {
				segment += ":00";
			}
			SimpleDateFormat czechFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			czechFormat.setTimeZone(TimeUtils.CZECH_TIMEZONE);
			int offsetMinutes = TimeUtils.CZECH_TIMEZONE.getOffset(czechFormat.parse(segment, new ParsePosition(0)).getTime()) / 60000;
			// The offset is in whole minutes: an offset of 7,200,000 ms gives 120 minutes and the
			// suffix "+02:00".
			segment += String.format(Locale.US, "+%02d:%02d", offsetMinutes / 60, offsetMinutes % 60);
			time = TimeUtils.parseIsoTime(segment);
			// The last character of the raw segment picks departure ("d") or arrival. Without a
			// time segment, time stays null and departure is assumed.
			departure = segments.get(i + 1).charAt(segments.get(i + 1).length() - 1) == 'd';
		}
		else {
			time = null;
			departure = true;
		}
		final Set<String> api = uri.getQueryParameterNames();
		final Place via = api.contains("v") ? parseWebPlace(uri.getQueryParameter("v")) : null;
		// Only "t=0" means direct connections only. A non-numeric value throws, and the whole link
		// is rejected.
		final boolean onlyDirectConnections = api.contains("t") ? Integer.parseInt(uri.getQueryParameter("t")) == 0 : false;
		boolean onlyAccessibleConnections = false;
		final List<TransportMode> disabledTransportModes = new ArrayList<>();
		// Each set bit among 0–6 keeps that mode enabled, and bit 7 requests accessible
		// connections, so o=126 disables only buses. Without "o", no mode is disabled.
		if (api.contains("o")) {
			final int bitmask = Integer.parseInt(uri.getQueryParameter("o"));
			if ((bitmask & (1 << 0)) == 0) disabledTransportModes.add(TransportMode.BUS);
			if ((bitmask & (1 << 1)) == 0) disabledTransportModes.add(TransportMode.FUNICULAR);
			if ((bitmask & (1 << 2)) == 0) disabledTransportModes.add(TransportMode.BOAT);
			if ((bitmask & (1 << 3)) == 0) disabledTransportModes.add(TransportMode.METRO);
			if ((bitmask & (1 << 4)) == 0) disabledTransportModes.add(TransportMode.TRAIN);
			if ((bitmask & (1 << 5)) == 0) disabledTransportModes.add(TransportMode.TRAM);
			if ((bitmask & (1 << 6)) == 0) disabledTransportModes.add(TransportMode.TROLLEY);
			if ((bitmask & (1 << 7)) != 0) onlyAccessibleConnections = true;
		}
		final SearchOptions search = new SearchOptions(from, to, time, departure);
		search.setVia(via);
		search.setOnlyDirect(onlyDirectConnections);
		search.setOnlyAccessible(onlyAccessibleConnections);
		search.setDisabledTransportModes(disabledTransportModes);
		return SearchFragment.Arguments.create(search, true);
	}

	private static boolean isWebLink(Intent intent) {
		if (intent.getData() == null) {
			return false;
		}
		return intent.getData().toString().startsWith("https://www.obrirel.cz/jizdnirady/");
	}

	private static Place parseWebPlace(String str) {
		final String[] parts = str.split(":");
		final String source = parts[0];
		final String locationId = parts[1];
		// An empty id yields a coordinate-only place with the fixed fallback name. Otherwise the
		// name comes from the autocomplete index, and the fallback is used if that returns null.
		// The first decoded point supplies the coordinates.
		final Integer id = locationId.isEmpty() ? null : new Integer(parts[1]);
		final String name = id == null ? null : AutocompleteJni.get(App.get()).placeName(id);
		final List<?> coordinates = GeometryCodec.decode(parts[2]);
		final Point coor = (Point) coordinates.get(0);
		return new Place(null, coor.lat, coor.lon, id, name == null ? "Poloha na mapě" : name, null, null, Place.Type.LOCATION, source);
	}

	/**
	 * Missing extras make parseApiPlace throw, through split on null or an unknown format, and
	 * every such exception yields null so parse falls back to web links. A departure_time of −1,
	 * also the default when absent, means no time.
	 */
	private static Bundle parseApiIntent(Intent intent) {
		try {
			final Place from = parseApiPlace(intent.getStringExtra("start"));
			final Place to = parseApiPlace(intent.getStringExtra("end"));
			final long time = intent.getLongExtra("departure_time", -1L);
			final Long timeBoxed = time == -1 ? null : Long.valueOf(time);
			return SearchFragment.Arguments.create(new SearchOptions(from, to, timeBoxed, true), false);
		}
		catch (Exception e) {
			return null;
		}
	}

	private static Place parseApiPlace(String str) {
		final String[] parts = str.split("\\|");
		// Accepted forms are "mylocation" or "location|name|lat|lon" with an optional fifth stop
		// id. A stop id makes the place a BUS stop with source "pubt"; otherwise it is a "coor"
		// LOCATION.
		if (parts.length == 1 && parts[0].equals("mylocation")) {
			return Place.newMyLocationPlace();
		}
		else if (parts.length >= 4 && parts[0].equals("location")) {
			final String name = parts[1];
			final double lat = Double.parseDouble(parts[2]);
			final double lon = Double.parseDouble(parts[3]);
			final Integer stopId = parts.length >= 5 ? Integer.parseInt(parts[4]) : null;
			final Place.Type type = stopId != null ? Place.Type.BUS : Place.Type.LOCATION;
			final String source = stopId != null ? "pubt" : "coor";
			return new Place(null, lat, lon, stopId, name, null, null, type, source);
		}
		else {
			throw new RuntimeException();
		}
	}

}
