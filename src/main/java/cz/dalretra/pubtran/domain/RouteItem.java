/*
 * Describes one stop of a ride: arrival and departure times in milliseconds, stop name, id and
 * coordinates, coded notes and a platform. It is built from plain values, from a station record
 * plus the shared stops array, or from a Parcel. The Parcel reader mirrors writeToParcel field for
 * field, behind a marker and a version number. The format methods render the two times, and the
 * notes map backs the zone, entrance or exit and platform values.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

import app.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class RouteItem implements Parcelable
{
	/**
	 * Keys into the notes map; getZone and getEntranceOrExit each read one of them.
	 */
	public static final long FLAG_ZONE = 7;
	public static final long FLAG_ACCESSIBLE = 24;
	public static final long FLAG_REQUEST = 28;
	public static final long FLAG_NEEDS_BOOKING = 44;
	public static final long FLAG_ONLY_GET_OFF = 37;
	public static final long FLAG_ONLY_GET_ON = 38;
	public static final long FLAG_ENTRANCE_EXIT = 443;

	private final boolean in;
	private final long arrivalTime;
	private final long departureTime;
	private final String stopName;
	private final double lat;
	private final double lon;
	private final long stopId;
	private final Map<Long, String> notes;
	/**
	 * Not final so setPlatform can change it; it stays null unless a note under key 400 exists or
	 * setPlatform is called.
	 */
	private String platform;

	public RouteItem (long stopId, String stopName, long arrivalTime, long departureTime)
	{
		in = false;
		// Inputs are seconds, and the times are kept in milliseconds.
		this.arrivalTime = arrivalTime * 1000;
		this.departureTime = departureTime * 1000;
		lat = -1;
		lon = -1;
		this.stopId = stopId;
		this.stopName = stopName;
		notes = new HashMap<>();
	}

	public String formatTime ()
	{
		// A stop shorter than a minute shows one time, the midpoint rounded to the minute: arrival
		// 600000 and departure 630000 give 615000, which is 10.25 minutes and rounds to 600000.
		// Otherwise both times are shown, joined by a dash.
		if (departureTime - arrivalTime < 60 * 1000)
			return TimeUtils.formatTime(Math.round((arrivalTime + departureTime) / 2 / 60000d) * 60000, false);
		else
			return TimeUtils.formatTime(arrivalTime, false) + "–" + TimeUtils.formatTime(departureTime, false);
	}

	public String formatTimeWithSeconds ()
	{
		if (arrivalTime == departureTime)
			return TimeUtils.formatTimeWithSeconds(arrivalTime);

		return TimeUtils.formatTimeWithSeconds(arrivalTime)
				+ "–" + TimeUtils.formatTimeWithSeconds(departureTime);
	}

	public long getArrivalTime ()
	{
		return arrivalTime;
	}

	public long getDelayedArrivalTime (JourneyPartRide ride)
	{
		// A missing or expired delay counts as zero, so the result falls back to the scheduled
		// arrival.
		Integer delay = ride.getDelay().delaySecondsIfNotExpired();
		if (delay == null)
			delay = 0;

		return arrivalTime + delay * 1000;
	}

	public long getDepartureTime ()
	{
		return departureTime;
	}

	public String getEntranceOrExit ()
	{
		return notes.get(FLAG_ENTRANCE_EXIT);
	}

	public double getLat ()
	{
		return lat;
	}

	public double getLon ()
	{
		return lon;
	}

	public Map<Long, String> getNotes ()
	{
		return notes;
	}

	public String getPlatform ()
	{
		return platform;
	}

	public long getStopId ()
	{
		return stopId;
	}

	public String getStopName ()
	{
		return stopName;
	}

	public String getZone ()
	{
		return notes.get(FLAG_ZONE);
	}

	public void setPlatform (String platform)
	{
		this.platform = platform;
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	public RouteItem (AnucStruct station, AnucArray stations)
	{
		// stopIndex selects this stop's entry in the shared stations array.
		AnucStruct stop = stations.getStruct(station.getInt("stopIndex"));

		arrivalTime = TimeUtils.parseIsoDateTime(station.getString("arrivalISO"));
		departureTime = TimeUtils.parseIsoDateTime(station.getString("departureISO"));
		// coord holds longitude at index 0 and latitude at index 1.
		lat = stop.getArray("coord").getDouble(1);
		lon = stop.getArray("coord").getDouble(0);
		stopName = stop.getString("name");
		stopId = stop.getLong("id");
		in = station.getBoolean("in", false);
		platform = null;
		notes = new HashMap<>();

		AnucArray stCodes = station.getArray("stCodes");
		// Each stCode becomes one note keyed by its id; a repeated id keeps the last text.
		for (int i = 0; i < stCodes.getLength(); i++)
		{
			AnucStruct stCode = stCodes.getStruct(i);

			long id = stCode.getLong("id");
			String text = stCode.getString("text");
			notes.put(id, text);
		}

		if (notes.containsKey(400L))
			platform = notes.get(400L);
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		final int PARCEL_MARKER = 123456789;
		final int VERSION = 5;
		// Without this marker the reader treats the data as version 0. Raise VERSION whenever a
		// field is appended, together with a matching check in the reader.
		dest.writeInt(PARCEL_MARKER);
		dest.writeInt(VERSION);

		dest.writeByte((byte)(in ? 1 : 0));
		dest.writeLong(arrivalTime);
		dest.writeLong(departureTime);
		dest.writeString(stopName);
		dest.writeInt(0); /* legacy list of longs, always written empty */
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeInt(notes.size());
		for (Long id : notes.keySet())
		{
			dest.writeLong(id);
			dest.writeString(notes.get(id));
		}
		dest.writeLong(stopId);
		dest.writeString(platform);
	}

	protected RouteItem (Parcel in)
	{
		int parcelVersion = 0;

		/* Version support */
		int firstParcelInt = in.readInt();
		// Without the marker, the int just read was already field data, so the position steps back
		// four bytes and the parcel is read as version 0.
		if (firstParcelInt == 123456789)
			parcelVersion = in.readInt();
		else
			in.setDataPosition(in.dataPosition() - 4);

		this.in = in.readByte() != 0;
		arrivalTime = in.readLong();
		departureTime = in.readLong();
		stopName = in.readString();

		{ /* legacy list of longs, read and discarded */
			int notesLongLength = in.readInt();
			for (int i = 0; i < notesLongLength; i++)
				in.readLong();
		}

		// Later fields are read only if the writer's version had them, and get defaults otherwise,
		// so new fields belong at the end.
		if (parcelVersion >= 2)
		{
			lat = in.readDouble();
			lon = in.readDouble();
		}
		else
		{
			lat = 0;
			lon = 0;
		}

		notes = new HashMap<>();

		if (parcelVersion >= 3)
		{
			int notesLength = in.readInt();
			for (int i = 0; i < notesLength; i++)
				notes.put(in.readLong(), in.readString());
		}

		if (parcelVersion >= 4)
			stopId = in.readLong();
		else
			stopId = 0;

		if (parcelVersion >= 5)
			platform = in.readString();
		else
			platform = null;
	}

	public static final Creator<RouteItem> CREATOR = new Creator<RouteItem>()
	{
		@Override
		public RouteItem createFromParcel (Parcel in)
		{
			return new RouteItem(in);
		}

		@Override
		public RouteItem[] newArray (int size)
		{
			return new RouteItem[size];
		}
	};
}
