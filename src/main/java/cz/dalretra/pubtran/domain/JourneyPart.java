/*
 * Holds the departure and arrival times, route geometry and id-keyed info texts of one journey
 * segment, with placeholder defaults for color, endpoints and fetched geometry. A segment is built
 * from explicit times, a backend structure, another segment or a parcel; the backend path also
 * derives metro car positions from two info entries. Parceling writes a marker and version ahead
 * of the fields so unversioned data can still be read.
 */
package cz.dalretra.pubtran.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;

import app.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JourneyPart implements Parcelable {

	/**
	 * Keys into infos, matching the id field of backend info entries.
	 */
	public static final long INFO_AC = 46;
	public static final long INFO_ACCESSIBLE = 15;
	public static final long INFO_BICYCLE = 20;
	public static final long INFO_DELAY = 302;
	public static final long INFO_NEEDS_BOOKING = 43;
	public static final long INFO_NO_DELAY = 300;
	public static final long INFO_PLATFORM = 400;
	public static final long INFO_USUAL_DELAY = 500;
	public static final long INFO_WIFI = 45;
	public static final long INFO_VAGONS = 123;
	public static final long INFO_VAGONS_ACCESSIBLE = 124;

	/**
	 * Mutable set filled once by the static block below and shared by every caller.
	 */
	public static final Set<Integer> INFO_WARNINGS = new HashSet<>();

	static {
		int[] warnings = new int[] {14,101,102,103,104,105,106,107,108,201,202,203,204,205};
		for (int i : warnings) INFO_WARNINGS.add(i);
	}

	private long departureTime;
	private long arrivalTime;

	private List<Point> geometry; // Nullable
	private Map<Long, String> infos;
	private MetroCars metroCars;

	public JourneyPart(long departureTime, long arrivalTime) {
		this.departureTime = departureTime;
		this.arrivalTime = arrivalTime;
		geometry = new ArrayList<>();
		infos = new HashMap<>();
		metroCars = null;
	}

	/**
	 * Shares the geometry list, info map and metroCars with the source instead of copying them.
	 */
	public JourneyPart(JourneyPart jp) {
		departureTime = jp.departureTime;
		arrivalTime = jp.arrivalTime;
		geometry = jp.geometry;
		infos = jp.infos;
		metroCars = jp.metroCars;
	}

	/**
	 * Spans from departure's start to arrival's end and takes infos and metro cars from departure;
	 * geometry is left null.
	 */
	public JourneyPart(JourneyPart departure, JourneyPart arrival) {
		departureTime = departure.departureTime;
		arrivalTime = arrival.arrivalTime;
		infos = departure.infos;
		metroCars = departure.metroCars;
	}

	/**
	 * Each info entry is keyed by its id, and a repeated id keeps the last text.
	 */
	public JourneyPart(AnucStruct wasi) {
		departureTime = TimeUtils.parseIsoDateTime(wasi.getString("departureISO"));
		arrivalTime = TimeUtils.parseIsoDateTime(wasi.getString("arrivalISO"));
		infos = new HashMap<>();

		if (wasi.containsKey("info")) {
			AnucArray anucInfos = wasi.getArray("info");
			for (int i = 0; i < anucInfos.getLength(); i++) {
				long id = anucInfos.getStruct(i).getLong("id");
				String text = anucInfos.getStruct(i).getString("text");
				infos.put(id, text);
			}
		}

		// Metro cars are built when either entry exists; the missing one becomes an empty array.
		String vagons = infos.get(INFO_VAGONS);
		String vagonsA  = infos.get(INFO_VAGONS_ACCESSIBLE);
		if (vagons != null || vagonsA != null) {
			metroCars = new MetroCars(parseMetroCars(vagons), parseMetroCars(vagonsA));
		}

		// An inverted interval is not rejected: the raw strings and parsed values are logged to
		// Crashlytics with a recorded exception, and the part is kept.
		if (departureTime > arrivalTime) {
			FirebaseCrashlytics.getInstance().log("odjezd: " + wasi.getString("departureISO") + " / " + departureTime);
			FirebaseCrashlytics.getInstance().log("prijezd: " + wasi.getString("arrivalISO") + " / " + arrivalTime);
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException());
		}
	}

	/**
	 * Turns a comma-separated list of 1-based numbers into 0-based ints, e.g. "1,3" becomes {0,
	 * 2}; null gives an empty array, and any non-numeric piece, including one with spaces, throws
	 * NumberFormatException.
	 */
	private static int[] parseMetroCars(String str) {
		if (str == null) return new int[0];
		String[] numbers = str.split(",");
		int[] result = new int[numbers.length];
		for (int i = 0; i < numbers.length; i++) result[i] = Integer.parseInt(numbers[i]) - 1;
		return result;
	}

	public List<Point> fetchGeom() throws IOException {
		return new ArrayList<>();
	}

	public long getArrivalTime() {
		return arrivalTime;
	}

	public int getColor(Context ctx) {
		return 0;
	}

	public long getDepartureTime() {
		return departureTime;
	}

	/**
	 * Whole seconds truncated toward zero, e.g. 90999 ms gives 90.
	 */
	public int getDuration() {
		return (int) ((arrivalTime - departureTime) / 1000);
	}

	public Point getEndPoint() {
		return null;
	}

	public List<Point> getGeometry() {
		return geometry;
	}

	public Map<Long, String> getInfos() {
		return infos;
	}

	public MetroCars getMetroCars() {
		return metroCars;
	}

	public Point getStartPoint() {
		return null;
	}

	public boolean hasCoords() {
		return false;
	}

	public boolean isAccessible() {
		return infos.containsKey(INFO_ACCESSIBLE);
	}

	public void setGeometry(List<Point> geometry) {
		this.geometry = geometry;
	}

	public void setMetroCars(MetroCars metroCars) {
		this.metroCars = metroCars;
	}

	// Parcelable interface implementation ↓ ↓ ↓

	protected JourneyPart(Parcel in) {
		int v = 0;
		if (in.readInt() == 123456789) {
			v = in.readInt();
		} else {
			// Unversioned data: rewind the int just read
			in.setDataPosition(in.dataPosition() - 4);
		}
		departureTime = in.readLong();
		arrivalTime = in.readLong();
		// Skip unused placeholder fields
		in.readInt();
		in.readByte();
		in.readInt();
		in.readInt();
		geometry = new ArrayList<>();
		in.readTypedList(geometry, Point.CREATOR);
		// An empty list reads back as null, so a part written with no points comes back without
		// geometry.
		if (geometry.isEmpty()) geometry = null;
		infos = new HashMap<>();
		int infosCount = in.readInt();
		for (int i = 0; i < infosCount; i++) {
			infos.put(in.readLong(), in.readString());
		}
		// Only version 2 carries metro cars; older data leaves the field null.
		if (v == 2) {
			metroCars = in.readParcelable(MetroCars.class.getClassLoader());
		}
	}

	private static final int CURRENT_VERSION = 2;

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(123456789);
		parcel.writeInt(CURRENT_VERSION);
		parcel.writeLong(departureTime);
		parcel.writeLong(arrivalTime);
		// Unused placeholder fields
		parcel.writeInt(0);
		parcel.writeByte((byte) 0);
		parcel.writeInt(0);
		parcel.writeInt(-1);
		parcel.writeTypedList(geometry);
		// Count first, then key/value pairs, matching the loop in the Parcel constructor.
		parcel.writeInt(infos.size());
		for (Long key : infos.keySet()) {
			parcel.writeLong(key);
			parcel.writeString(infos.get(key));
		}
		parcel.writeParcelable(metroCars, i);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<JourneyPart> CREATOR = new Creator<JourneyPart>() {
		@Override
		public JourneyPart createFromParcel(Parcel in) {
			return new JourneyPart(in);
		}

		@Override
		public JourneyPart[] newArray(int size) {
			return new JourneyPart[size];
		}
	};

	/** Apply alpha value to color and return the color. */
	public int getColor(Context ctx, double alpha) {
		// Replaces the top byte of the color with alpha scaled to 0..255, e.g. alpha 0.5 gives 127
		// (0x7F), so color 0x123456 becomes 0x7F123456.
		int color = getColor(ctx);
		int intAlpha = (int) (alpha * 255);
		return (intAlpha << 24) | (color & 0xffffff);
	}

}
