/*
 * Builds material for user feedback: a Czech plain-text report of the search, the found journey
 * and device details, a screenshot file, and a shareable search path. createSearchUrl and
 * encodePlaceInUrl produce the path format that ExternalIntents parses back into a search. The
 * version comes from the App singleton, and times are shown in TimeUtils' Czech time zone.
 */
package cz.dalretra.pubtran.utils;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.SearchOptions.TransportMode;
import cz.obrirel.libmapy.MapView;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class FeedbackUtils {

	/**
	 * search, journey and exceptionText may each be null, and their section is then left out. The
	 * closing section with screenshot name, app and Android versions and device always appears.
	 */
	public static String createText(String label, SearchOptions search, Journey journey, String screenshotFilename, String exceptionText) {
		String text = label + "\n\n";
		if (search != null) {
			final DateFormat df = new SimpleDateFormat("d. MMMM H:mm", new Locale("cs"));
			df.setTimeZone(TimeUtils.CZECH_TIMEZONE);
			final String time = df.format(new Date(search.getTimeMillis()));
			text += "HLEDÁNÍ\n";
			text += "-------\n";
			text += "Odkud: " + placeToText(search.getStart()) + "\n";
			text += "Kam: " + placeToText(search.getEnd()) + "\n";
			text += search.isDeparture() ? "Odjezd" : "Příjezd";
			text += ": " + time + "\n";
			text += "Rozšířené možnosti: ";
			// Multi-line option summaries are flattened to one line with "; " separators.
			text += Utils.extendedOptionsSummary(search).replaceAll("\\n", "; ");
			text += "\n\n";
		}
		if (journey != null) {
			text += "VYHLEDANÉ SPOJENÍ\n";
			text += "-----------------\n";
			text += journey.toString();
		}
		text += "\n";
		text += "DALŠÍ INFORMACE\n";
		text += "-------------------\n";
		text += "Nahlášeno z obrazovky: " + screenshotFilename + "\n";
		text += "Verze aplikace: " + getVersionName() + "\n";
		text += "Verze Androidu: " + Build.VERSION.RELEASE + "\n";
		text += "Zařízení: " + Build.MANUFACTURER + " " + Build.MODEL + "\n\n";
		if (exceptionText != null) {
			text += "Aplikace nedokázala zpracovat odpověď serveru. Stack trace:\n\n";
			text += exceptionText;
		}
		return text;
	}

	private static String placeToText(Place place) {
		String text = "";
		// The municipality is prefixed only for non-municipality places whose name doesn't already
		// start with it, which avoids repeats. Places with an id also get a map link built from
		// source and id.
		if (place.getType() != Place.Type.MUNICIPALITY && place.getMunicipality() != null &&
				!place.getName().startsWith(place.getMunicipality())) {
			text += place.getMunicipality() + ", ";
		}
		text += place.getName();
		if (place.getType() == Place.Type.MY_LOCATION) {
			text += " (" + place.getLat() + ", " + place.getLon() + ", ±" + place.getAccuracy() + "m)";
		}
		if (place.getId() != null) {
			text += " https://mapy.cz/?source=" + place.getSource() + "&id=" + place.getId();
		}
		return text;
	}

	public static String journeyNotFoundMessage(SearchOptions search) {
		final String startName = search.getStart().getName();
		final String endName = search.getEnd().getName();
		return "Aplikace nenaplánuje trasu z " + startName + " do " + endName + ". Prověřte to, prosím.";
	}

	/**
	 * Produces "/from->to/time:d?options", with time as Czech-zone ISO 8601 and "a" for arrival
	 * searches. Each place is "source:id:geometry", with an empty id when none is set.
	 */
	public static String createSearchUrl(SearchOptions search) {
		final StringBuilder sb = new StringBuilder();
		sb.append("/");
		encodePlaceInUrl(search.getStart(), sb);
		sb.append("->");
		encodePlaceInUrl(search.getEnd(), sb);
		sb.append("/");
		sb.append(TimeUtils.iso8601CzechZone(search.getTimeMillis()));
		sb.append(":");
		sb.append(search.isDeparture() ? "d" : "a");
		sb.append("?");
		if (search.getVia() != null) {
			sb.append("v=");
			encodePlaceInUrl(search.getVia(), sb);
			sb.append("&");
		}
		if (search.onlyDirect()) {
			sb.append("t=0&");
		}
		int bitmask = 0b0000_0000;
		final List<TransportMode> disabledModes = search.getDisabledTransportModes();
		if (!disabledModes.contains(TransportMode.BUS)) bitmask |= (1 << 0);
		if (!disabledModes.contains(TransportMode.FUNICULAR)) bitmask |= (1 << 1);
		if (!disabledModes.contains(TransportMode.BOAT)) bitmask |= (1 << 2);
		if (!disabledModes.contains(TransportMode.METRO)) bitmask |= (1 << 3);
		if (!disabledModes.contains(TransportMode.TRAIN)) bitmask |= (1 << 4);
		if (!disabledModes.contains(TransportMode.TRAM)) bitmask |= (1 << 5);
		if (!disabledModes.contains(TransportMode.TROLLEY)) bitmask |= (1 << 6);
		if (search.onlyAccessible()) bitmask |= (1 << 7);
		if (search.onlyBabyCarriage()) bitmask |= (1 << 8);
		// Bits 0–6 mark enabled modes, bit 7 accessible-only and bit 8 baby carriage. 127 means
		// all modes and no flags, so it is omitted. Disabling trams alone gives 127 − 32 = 95 and
		// "o=95".
		if (bitmask != 127) {
			sb.append("o=");
			sb.append(bitmask);
			sb.append("&");
		}
		final int endChar = sb.charAt(sb.length() - 1);
		// Drops the separator left by the last option, or the bare "?" when no option was written.
		if (endChar == '&' || endChar == '?') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	private static void encodePlaceInUrl(Place place, StringBuilder sb) {
		final List<Point> points = new ArrayList<>();
		points.add(new Point(place.getLat(), place.getLon()));
		sb.append(place.getSource()).append(":");
		sb.append(place.getId() == null ? "" : place.getId());
		sb.append(":");
		sb.append(GeometryCodec.encode(points));
	}

	private static String getVersionName() {
		try {
			final String packageName = App.get().getPackageName();
			return App.get().getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the running app's own package is treated as impossible and
			// becomes an AssertionError.
			throw new AssertionError();
		}
	}

	public static String takeScreenshot(View view) {
		final Bitmap bitmap;
		// MapView renders its own bitmap; any other view is drawn into a new ARGB bitmap of its
		// current size.
		if (view instanceof MapView) {
			bitmap = ((MapView) view).takeScreenshot();
		}
		else {
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
		}
		OutputStream out = null;
		try {
			// One fixed cache file is reused, so each screenshot overwrites the previous one. The
			// JPEG is written at quality 30 and its path returned, or null on an I/O error.
			final File file = new File(view.getContext().getCacheDir(), "screenshot.jpg");
			out = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
			out.flush();
			return file.getAbsolutePath();
		}
		catch (IOException e) {
			return null;
		}
		finally {
			// closeQuietly tolerates the null stream left when opening the file failed.
			IOUtils.closeQuietly(out);
		}
	}

}
