package cz.dalretra.pubtran.domain;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;

/**
 * Current delay of the transportation means.
 */
public class Delay implements Parcelable {

	/**
	 * Age of a measurement in milliseconds after which its label
	 * is shown gray.
	 */
	static private final long FIRST_TIMEOUT_MILLIS = 2 * 60 * 1000L;

	/**
	 * Age of a measurement in milliseconds after which the delay
	 * is considered expired.
	 */
	static private long SECOND_TIMEOUT_MILLIS = 10 * 60 * 1000L;

	static public enum DelayColor {GREEN, RED, GRAY}

	public transient boolean reloading;

	/**
	 * Delay in seconds or <code>null</code> if unknown.
	 */
	public Integer delay;
	/**
	 * Milliseconds since epoch when the delay was loaded.
	 */
	public long loadTime;
	/**
	 * Milliseconds since epoch when loading the delay was attempted.
	 */
	public long loadAttemptTime;
	public boolean fromUserLocation;
	/**
	 * Time in milliseconds since epoch when the delay was measured.
	 */
	public long measurementTime;

	public Delay(Integer delay, long loadTime, long loadAttemptTime, long measurementTime, boolean fromUserLocation) {
		this.delay = delay;
		this.loadTime = loadTime;
		this.loadAttemptTime = loadAttemptTime;
		this.measurementTime = measurementTime;
		this.fromUserLocation = fromUserLocation;
	}

	/**
	 * Rounded delay in minutes or <code>null</code> if none is known.
	 * Based on {@link #delaySecondsIfNotExpired()}.
	 */
	public Integer delayMinutesIfNotExpired() {
		Integer seconds = delaySecondsIfNotExpired();
		if (seconds == null) return null;

		// Rounds half up: 90 s gives 2, 89 s gives 1, and -30 s gives 0.
		return (int) Math.round(seconds / 60.0);
	}

	/**
	 * Delay in seconds with {@link #SECOND_TIMEOUT_MILLIS} timeout or
	 * <code>null</code> when none is known or it has timed out.
	 */
	public Integer delaySecondsIfNotExpired() {
		if (delay == null) return null;

		// The comparison is strict, so a measurement exactly ten minutes old still counts.
		if (System.currentTimeMillis() - measurementTime > SECOND_TIMEOUT_MILLIS) {
			return null;
		}

		return delay;
	}

	/**
	 * Return label of transportation delay, based on {@link #delay}.
	 */
	public DelayLabel label() {
		// Null when the delay is unknown or older than SECOND_TIMEOUT_MILLIS, so callers must
		// handle a missing label.
		Integer minutes = delayMinutesIfNotExpired();
		if (minutes == null) return null;

		String text;
		DelayColor color;
		Resources res = App.getInstance().getResources();

		// Zero and negative minutes both produce the on-time label.
		if (minutes <= 0) {
			text = res.getString(R.string.on_time);
			color = DelayColor.GREEN;
		} else {
			text = res.getString(R.string.delay, minutes);
			color = DelayColor.RED;
		}

		// Measurements older than FIRST_TIMEOUT_MILLIS are shown gray.
		if (System.currentTimeMillis() - measurementTime > FIRST_TIMEOUT_MILLIS) {
			// Overrides both green and red, so an old late reading shows gray, not red.
			color = DelayColor.GRAY;
		}

		return new DelayLabel(text, color);
	}

	public class DelayLabel {
		public DelayLabel(String text, DelayColor color) {
			this.text = text;
			this.color = color;
		}

		public String text;
		public DelayColor color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A marker followed by the format version. The reader uses it to tell this layout from
		// older unmarked data. The field order below must match the parcel constructor.
		out.writeInt(123456789);
		out.writeInt(3);

		// writeValue and readValue keep a null delay as null.
		out.writeValue(delay);
		out.writeLong(loadTime);
		out.writeLong(loadAttemptTime);
		out.writeInt(fromUserLocation ? 1 : 0);
		out.writeLong(measurementTime);
	}

	protected Delay(Parcel in) {
		int version;
		if (in.readInt() == 123456789) {
			version = in.readInt();
		} else {
			// Unmarked data: steps back over the 4-byte int just read so it is read again as the
			// first version 1 field.
			in.setDataPosition(in.dataPosition() - 4);
			version = 1;
		}

		delay = (Integer) in.readValue(Integer.class.getClassLoader());
		loadTime = in.readLong();
		loadAttemptTime = in.readLong();
		if (version >= 2) {
			fromUserLocation = (in.readInt() == 1);
		} else {
			fromUserLocation = false;
		}
		if (version >= 3) {
			measurementTime = in.readLong();
		} else {
			// Version 1 had no measurement time, so the load time is used instead.
			measurementTime = loadTime;
		}
	}

	public static final Parcelable.Creator<Delay> CREATOR
			= new Parcelable.Creator<Delay>() {
		public Delay createFromParcel(Parcel in) {
			return new Delay(in);
		}

		public Delay[] newArray(int size) {
			return new Delay[size];
		}
	};
}
