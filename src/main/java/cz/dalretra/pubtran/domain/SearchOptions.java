/*
 * Carries the parameters of a connection search: departure or arrival mode, a time in
 * milliseconds, start, end and optional via places, filter flags, disabled transport modes, a
 * search index and a list of hashes. Callers set fields directly or through setters.
 * prepareForDepartNow turns the options into a search starting now, while presetFromSavedOptions
 * and resetExtendedOptions change only the filters. The object is written to and read from a
 * Parcel behind a marker and version, so older parcels stay readable, and equals and hashCode
 * cover every field except hashesUsed.
 */
package cz.dalretra.pubtran.domain;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dalretra.pubtran.R;

import java.util.ArrayList;
import java.util.List;

public class SearchOptions implements Parcelable
{
	public static final Creator<SearchOptions> CREATOR = new Creator<SearchOptions>()
	{
		@Override
		public SearchOptions createFromParcel (Parcel source)
		{
			return new SearchOptions(source);
		}

		@Override
		public SearchOptions[] newArray (int size)
		{
			return new SearchOptions[size];
		}
	};
	public static int DOWNLOAD_LIMIT = 5;

	public boolean isDeparture;
	public boolean onlyAccessible;
	public boolean onlyDirect;
	public boolean onlyBabyCarriage;
	public boolean onlyBike;
	public Long time;
	public Place start;
	public Place end;
	public Place via;
	public List<TransportMode> disabledTransportModes;
	public int searchIndex;
	public List<Long> hashesUsed;

	/**
	 * The defaults are a departure search with no time, places or filters, and two empty lists.
	 */
	public SearchOptions ()
	{
		this.isDeparture = true;
		this.onlyAccessible = false;
		this.onlyDirect = false;
		this.onlyBabyCarriage = false;
		this.onlyBike = false;
		this.time = null;
		this.start = null;
		this.end = null;
		this.via = null;
		this.disabledTransportModes = new ArrayList<>();
		this.searchIndex = 0;
		this.hashesUsed = new ArrayList<>();
	}

	/**
	 * Sets the defaults first, then overrides the four given values; time may be null.
	 */
	public SearchOptions (Place start, Place end, Long time, boolean isDeparture)
	{
		this.isDeparture = true;
		this.onlyAccessible = false;
		this.onlyDirect = false;
		this.onlyBabyCarriage = false;
		this.onlyBike = false;
		this.time = null;
		this.start = null;
		this.end = null;
		this.via = null;
		this.disabledTransportModes = new ArrayList<>();
		this.searchIndex = 0;
		this.hashesUsed = new ArrayList<>();

		this.start = start;
		this.end = end;
		this.time = time;
		this.isDeparture = isDeparture;
	}

	/**
	 * Copies field by field, but the places and both lists are shared with o rather than copied,
	 * so editing one object's lists also changes the other's.
	 */
	public SearchOptions (SearchOptions o)
	{
		this.isDeparture = true;
		this.onlyAccessible = false;
		this.onlyDirect = false;
		this.onlyBabyCarriage = false;
		this.onlyBike = false;
		this.time = null;
		this.start = null;
		this.end = null;
		this.via = null;
		this.disabledTransportModes = new ArrayList<>();
		this.searchIndex = 0;
		this.hashesUsed = new ArrayList<>();

		isDeparture = o.isDeparture;
		onlyAccessible = o.onlyAccessible;
		onlyDirect = o.onlyDirect;
		onlyBabyCarriage = o.onlyBabyCarriage;
		onlyBike = o.onlyBike;
		time = o.time;
		start = o.start;
		end = o.end;
		via = o.via;
		disabledTransportModes = o.disabledTransportModes;
		searchIndex = o.searchIndex;
		hashesUsed = o.hashesUsed;
	}

	/**
	 * hashesUsed is left out, so options that differ only in their hashes count as equal; hashCode
	 * leaves it out as well, which keeps the two consistent.
	 */
	@Override
	public boolean equals (Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SearchOptions that = (SearchOptions) o;

		if (isDeparture != that.isDeparture) return false;
		if (onlyAccessible != that.onlyAccessible) return false;
		if (onlyDirect != that.onlyDirect) return false;
		if (onlyBabyCarriage != that.onlyBabyCarriage) return false;
		if (onlyBike != that.onlyBike) return false;
		if (searchIndex != that.searchIndex) return false;
		if (time != null ? !time.equals(that.time) : that.time != null) return false;
		if (start != null ? !start.equals(that.start) : that.start != null) return false;
		if (end != null ? !end.equals(that.end) : that.end != null) return false;
		if (via != null ? !via.equals(that.via) : that.via != null) return false;
		return disabledTransportModes != null
				? disabledTransportModes.equals(that.disabledTransportModes)
				: that.disabledTransportModes == null;
	}

	@Override
	public int hashCode ()
	{
		// Combines the fields with the usual multiplier of 31, over the same fields that equals
		// compares; a field added to one must be added to the other.
		int result = (isDeparture ? 1 : 0);
		result = 31 * result + (onlyAccessible ? 1 : 0);
		result = 31 * result + (onlyDirect ? 1 : 0);
		result = 31 * result + (onlyBabyCarriage ? 1 : 0);
		result = 31 * result + (onlyBike ? 1 : 0);
		result = 31 * result + (time != null ? time.hashCode() : 0);
		result = 31 * result + (start != null ? start.hashCode() : 0);
		result = 31 * result + (end != null ? end.hashCode() : 0);
		result = 31 * result + (via != null ? via.hashCode() : 0);
		result = 31 * result + (disabledTransportModes != null ? disabledTransportModes.hashCode() : 0);
		result = 31 * result + searchIndex;
		return result;
	}

	public List<TransportMode> getDisabledTransportModes ()
	{
		return this.disabledTransportModes;
	}

	public Place getEnd ()
	{
		return this.end;
	}

	public List<Long> getHashesUsed ()
	{
		return this.hashesUsed;
	}

	public int getSearchIndex ()
	{
		return this.searchIndex;
	}

	public Place getStart ()
	{
		return this.start;
	}

	public Long getTimeMillis ()
	{
		return this.time;
	}

	public Place getVia ()
	{
		return this.via;
	}

	public boolean hasExtendedOptions ()
	{
		// True as soon as any filter differs from its reset value; disabledTransportModes must not
		// be null here, or the size call throws.
		return via != null || onlyAccessible || onlyDirect || onlyBabyCarriage || onlyBike || disabledTransportModes.size() > 0;
	}

	public boolean isDeparture ()
	{
		return this.isDeparture;
	}

	public boolean onlyAccessible ()
	{
		return this.onlyAccessible;
	}

	public boolean onlyBabyCarriage ()
	{
		return this.onlyBabyCarriage;
	}

	public boolean onlyBike ()
	{
		return this.onlyBike;
	}

	public boolean onlyDirect ()
	{
		return this.onlyDirect;
	}

	/**
	 * Only places of type MY_LOCATION receive the given location; the search then restarts at
	 * index 0, at the current time, as a departure search.
	 */
	public void prepareForDepartNow (Location my)
	{
		if (getStart() != null && getStart().getType() == Place.Type.MY_LOCATION)
			getStart().setMyLocation(my);
		if (getEnd() != null && getEnd().getType() == Place.Type.MY_LOCATION)
			getEnd().setMyLocation(my);

		setSearchIndex(0);
		setTimeMillis(System.currentTimeMillis());
		setIsDeparture(true);
	}

	/**
	 * Copies only the four filter flags and the disabled modes, leaving places, via, time and mode
	 * untouched; the modes list is shared with presetOptions.
	 */
	public void presetFromSavedOptions (SearchOptions presetOptions)
	{
		onlyAccessible = presetOptions.onlyAccessible;
		onlyDirect = presetOptions.onlyDirect;
		onlyBabyCarriage = presetOptions.onlyBabyCarriage;
		onlyBike = presetOptions.onlyBike;
		disabledTransportModes = presetOptions.disabledTransportModes;
	}

	public void resetExtendedOptions ()
	{
		// A new list is assigned rather than clearing the old one, so a list shared with another
		// object through presetFromSavedOptions or the copy constructor stays intact.
		disabledTransportModes = new ArrayList<>();
		onlyAccessible = false;
		onlyDirect = false;
		onlyBabyCarriage = false;
		onlyBike = false;
		via = null;
	}

	public void setDisabledTransportModes (List<TransportMode> disabledTransportModes)
	{
		this.disabledTransportModes = disabledTransportModes;
	}

	public void setEnd (Place end)
	{
		this.end = end;
	}

	public void setHashesUsed (List<Long> hashesUsed)
	{
		this.hashesUsed = hashesUsed;
	}

	public void setIsDeparture (boolean departure)
	{
		this.isDeparture = departure;
	}

	public void setOnlyAccessible (boolean onlyAccessible)
	{
		this.onlyAccessible = onlyAccessible;
	}

	public void setOnlyBabyCarriage (boolean onlyBabyCarriage)
	{
		this.onlyBabyCarriage = onlyBabyCarriage;
	}

	public void setOnlyBike (boolean onlyBike)
	{
		this.onlyBike = onlyBike;
	}

	public void setOnlyDirect (boolean onlyDirect)
	{
		this.onlyDirect = onlyDirect;
	}

	public void setSearchIndex (int searchIndex)
	{
		this.searchIndex = searchIndex;
	}

	public void setStart (Place start)
	{
		this.start = start;
	}

	public void setTimeMillis (Long timeMillis)
	{
		this.time = timeMillis;
	}

	public void setVia (Place via)
	{
		this.via = via;
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@SuppressWarnings("unchecked")
	protected SearchOptions (Parcel in)
	{
		// Defaults first, so fields absent from older parcel versions keep them.
		this.isDeparture = true;
		this.onlyAccessible = false;
		this.onlyDirect = false;
		this.onlyBabyCarriage = false;
		this.onlyBike = false;
		this.time = null;
		this.start = null;
		this.end = null;
		this.via = null;
		this.disabledTransportModes = new ArrayList<>();
		this.searchIndex = 0;
		this.hashesUsed = new ArrayList<>();

		int parcelVersion = 0;

		/* Version support */
		int firstParcelInt = in.readInt();
		// Without the marker, the int just read is stepped back over and the parcel is read as
		// version 0.
		if (firstParcelInt == 123456789)
			parcelVersion = in.readInt();
		else
			in.setDataPosition(in.dataPosition() - 4);

		this.isDeparture = in.readByte() != 0;
		this.onlyDirect = in.readByte() != 0;
		// readValue paired with writeValue keeps a null time as null.
		this.time = (Long) in.readValue(Long.class.getClassLoader());
		this.start = (Place) in.readParcelable(Place.class.getClassLoader());
		this.end = (Place) in.readParcelable(Place.class.getClassLoader());
		this.via = (Place) in.readParcelable(Place.class.getClassLoader());
		this.disabledTransportModes = new ArrayList<>();
		// readList appends into the list just created, mirroring writeList in writeToParcel.
		in.readList(disabledTransportModes, TransportMode.class.getClassLoader());
		this.searchIndex = in.readInt();
		// Fields appended in later versions are read only when the writer's version included them:
		// onlyAccessible from 1, onlyBabyCarriage from 2, onlyBike from 3 and hashesUsed from 4.
		if (parcelVersion >= 1)
			this.onlyAccessible = in.readByte() != 0;
		if (parcelVersion >= 2)
			this.onlyBabyCarriage = in.readByte() != 0;
		if (parcelVersion >= 3)
			this.onlyBike = in.readByte() != 0;
		if (parcelVersion >= 4)
		{
			this.hashesUsed = new ArrayList<>();
			in.readList(this.hashesUsed, Long.class.getClassLoader());
		}
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		final int PARCEL_MARKER = 123456789;
		// Raise VERSION only together with a new check in the reader, and append fields after the
		// last one so older parcels keep parsing.
		final int VERSION = 4;
		dest.writeInt(PARCEL_MARKER);
		dest.writeInt(VERSION);

		// The order here must match the Parcel constructor field for field.
		dest.writeByte(this.isDeparture ? (byte) 1 : (byte) 0);
		dest.writeByte(this.onlyDirect ? (byte) 1 : (byte) 0);
		dest.writeValue(this.time);
		dest.writeParcelable(this.start, 0);
		dest.writeParcelable(this.end, 0);
		dest.writeParcelable(this.via, 0);
		dest.writeList(this.disabledTransportModes);
		dest.writeInt(this.searchIndex);
		dest.writeByte(this.onlyAccessible ? (byte) 1 : (byte) 0);
		dest.writeByte(this.onlyBabyCarriage ? (byte) 1 : (byte) 0);
		dest.writeByte(this.onlyBike ? (byte) 1 : (byte) 0);
		dest.writeList(this.hashesUsed);
	}

	/**
	 * Each mode pairs a string resource and a text id with a normal drawable and a disabled
	 * drawable.
	 */
	public enum TransportMode
	{
		BUS(R.string.bus, "autobus", R.drawable.bus, R.drawable.bus_disabled),
		TRAIN(R.string.train, "vlak", R.drawable.train, R.drawable.train_disabled),
		METRO(R.string.metro, "metro", R.drawable.metro, R.drawable.metro_disabled),
		TRAM(R.string.tram, "tramvaj", R.drawable.tram, R.drawable.tram_disabled),
		TROLLEY(R.string.trolley, "trolejbus", R.drawable.trolley, R.drawable.trolley_disabled),
		BOAT(R.string.boat, "privoz", R.drawable.boat, R.drawable.boat_disabled),
		FUNICULAR(R.string.ropeway, "lanovka", R.drawable.ropeway, R.drawable.ropeway_disabled);
		public final int name;
		public final String id;
		public final int icon;
		public final int disabledIcon;

		TransportMode (int name, String id, int icon, int disabledIcon)
		{
			this.name = name;
			this.id = id;
			this.icon = icon;
			this.disabledIcon = disabledIcon;
		}
	}
}
