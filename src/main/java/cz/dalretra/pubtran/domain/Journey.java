/*
 * Holds one travel connection from a start place to an end place as an ordered list of parts. Walk
 * and wait segments are stored directly, and each ride is wrapped in a RideGroup whose current
 * ride may differ from its original one. Every constructor fills parts and then calls initRides,
 * which collects the RideGroups into rides and registers a listener that clears the cached hash
 * whenever a group reports a change. Time, geometry, agency and warning queries read each group's
 * current ride through getPart and getRide. Instances are passed around as a versioned Parcelable.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;

import app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Journey implements Parcelable {

	private Place start;
	private Place end;
	private List<Object> parts; // JourneyPart or RideGroup
	private List<RideGroup> rides;
	private List<Fare> fares;
	/**
	 * Cached result of hash(); null means it was never computed or was cleared by
	 * rideChangedListener.
	 */
	private Integer hash;
	/**
	 * Hash read from the backend journey structure; null when the structure had no hash key or the
	 * parcel was written before version 4.
	 */
	private Long backendHash;

	/**
	 * Shared by every RideGroup of this journey so that a change to any ride forces hash() to
	 * rebuild from the new current rides.
	 */
	private Runnable rideChangedListener = new Runnable() {
		@Override
		public void run() {
			hash = null;
		}
	};

	/**
	 * Start and end become bare location places that carry only a name; walks are kept as given,
	 * each ride gets its own RideGroup, and parts that are neither are dropped.
	 */
	public Journey(JourneyPart rides[], String startName, String endName) {
		start = new Place(null, null, null, null, startName, null, null, Place.Type.LOCATION, "coor");
		end = new Place(null, null, null, null, endName, null, null, Place.Type.LOCATION, "coor");
		fares = new ArrayList<>();
		parts = new ArrayList<>();
		for (JourneyPart ride : rides) {
			if (ride instanceof JourneyPartWalk) {
				parts.add(ride);
			} else if (ride instanceof JourneyPartRide) {
				JourneyPartRide ride2 = (JourneyPartRide) ride;
				parts.add(new RideGroup(ride2));
			}
		}
		// Must run after parts is filled, since rides is derived from it.
		initRides();
	}

	/**
	 * Rebuilds rides in the order the groups appear in parts, so ride index i is the i-th
	 * RideGroup.
	 */
	private void initRides() {
		rides = new ArrayList<>();
		for (Object part : parts) {
			if (part instanceof RideGroup) {
				RideGroup ride = (RideGroup) part;
				rides.add(ride);
				ride.setRideChangedListener(rideChangedListener);
			}
		}
	}

	/**
	 * Returns a copy in which each group is reduced to a new single-ride group, built from the
	 * current or the original ride depending on current; walks, waits and the fares list are
	 * shared with the source rather than copied, so trimming their geometry also clears it in the
	 * source journey.
	 */
	public static Journey trimmed(Journey journey, boolean trimGeometry, boolean current) {
		List<Object> parts = new ArrayList<>();
		for (Object part : journey.parts) {
			if (part instanceof RideGroup) {
				RideGroup group = (RideGroup) part;
				JourneyPartRide ride = new JourneyPartRide(current ? group.getCurrentRide() : group.getOriginalRide());
				parts.add(new RideGroup(ride));
				// Points part at the new copy so the geometry trim below touches the copy and not
				// the group's ride.
				part = ride;
			} else {
				parts.add(part);
			}
			if (trimGeometry) {
				((JourneyPart) part).setGeometry(null);
			}
		}
		return new Journey(journey.start, journey.end, parts, journey.fares);
	}

    /**
     * Parses a backend journey: item type 0 becomes a ride resolved against the rides, stops and
     * lines arrays, type 1 a walk kept only if its duration is positive, type 2 a wait, and other
     * types are skipped. Start and end come from the search options, not from the response.
     */
    public Journey(AnucStruct journey, AnucArray rides, AnucArray stops, AnucArray lines, SearchOptions options) {
	    start = options.getStart();
	    end = options.getEnd();
        AnucArray parts = journey.getArray("items");

        this.parts = new ArrayList<>();
	    for (int i = 0; i < parts.getLength(); i++) {
		    AnucStruct item = parts.getStruct(i);
		    int type = item.getInt("type");
		    if (type == 0) {
			    JourneyPartRide ride = new JourneyPartRide(item, rides, stops, lines);
			    this.parts.add(new RideGroup(ride));
		    } else if (type == 1) {
			    JourneyPart part = new JourneyPartWalk(item);
			    if (part.getDuration() > 0) this.parts.add(part);
		    } else if (type == 2) {
			    this.parts.add(new JourneyPartWait(item));
		    }
	    }
	    initRides();

	    fares = new ArrayList<>();
	    // Each partialprice entry is added; a price entry is used only when no partial price
	    // exists, and the last one wins if several appear. Example: [price A, partialprice B,
	    // partialprice C] gives [B, C], while [price A] gives [A].
	    AnucArray payments = journey.getArray("payment", null);
	    if (payments != null) {
		    Fare fare = null;
		    for (int i = 0; i < payments.getLength(); i++) {
			    AnucStruct payment = payments.getStruct(i);
			    String type = payment.getString("type", "");
			    if (type.equals("partialprice")) {
				    fares.add(new Fare(payment));
			    } else if (type.equals("price")) {
				    fare = new Fare(payment);
			    }
		    }
		    if (fares.isEmpty() && fare != null) fares.add(fare);
	    }
        // Keeping null for a missing key lets callers tell an absent backend hash from a present
        // one.
        if (journey.containsKey("hash")) {
            backendHash = journey.getLong("hash", -1L);
        } else {
            backendHash = null;
        }
    }

	/**
	 * Uses the given lists directly without copying, so later changes by the caller show up in
	 * this journey.
	 */
	public Journey(Place start, Place end, List<Object> parts, List<Fare> fares) {
		this.start = start;
		this.end = end;
		this.parts = parts;
		this.fares = fares;
		initRides();
	}

	/**
	 * One entry per distinct agency of the current rides; empty for a journey with no rides.
	 */
	public Set<String> getAgencies() {
		Set<String> agencies = new HashSet<>();
		for (int i = 0; i < getRideCount(); i++) {
			agencies.add(getRide(i).getAgency());
		}
		return agencies;
	}

    /**
     * When a walk ends a journey of more than one part, arrival is the last ride's arrival plus
     * the walk duration converted from seconds to milliseconds, e.g. a ride arriving at T followed
     * by a 300 s walk gives T + 300000. Otherwise the last part's own arrival time is used.
     */
    public long getArrivalTime() {
	    JourneyPart p = getPart(parts.size() - 1);
	    if (p instanceof JourneyPartWalk && parts.size() > 1) {
		    return getRide(rides.size()-1).getArrivalTime() + p.getDuration() * 1000;
	    } else {
	        return getPart(parts.size() - 1).getArrivalTime();
	    }
    }

	/**
	 * Same rule as getArrivalTime but based on the last ride's delayed arrival; a final ride uses
	 * its delayed time, and any other last part, such as a lone walk, uses its scheduled arrival.
	 */
	public long getDelayedArrivalTime() {
		int rideCount = getRideCount() - 1;
		int partCount = getPartCount() - 1;
		JourneyPart p = getPart(partCount);
		if (p instanceof JourneyPartWalk && parts.size() > 1) {
			return getRide(rideCount).getDelayedArrivalTime() + p.getDuration() * 1000;
		} else if (p instanceof JourneyPartRide) {
			return getRide(rideCount).getDelayedArrivalTime();
		} else {
			return getPart(partCount).getArrivalTime();
		}
	}

    /**
     * Mirror of getDelayedArrivalTime at the start: a leading walk is subtracted from the first
     * ride's delayed departure.
     */
    public long getDelayedDepartureTime() {
        JourneyPart p = getPart(0);
        if (p instanceof JourneyPartWalk && parts.size() > 1) {
            return getRide(0).getDelayedDepartureTime() - p.getDuration() * 1000;
        } else if (p instanceof JourneyPartRide) {
            return getRide(0).getDelayedDepartureTime();
        } else {
            return getPart(0).getDepartureTime();
        }
    }

    public long getDepartureTime() {
        JourneyPart p = getPart(0);
        if (p instanceof JourneyPartWalk && parts.size() > 1) {
            return getRide(0).getDepartureTime() - p.getDuration() * 1000;
        } else {
            return getPart(0).getDepartureTime();
        }
    }

    /**
     * Rounded to whole seconds, e.g. a span of 1234567 ms gives 1235.
     */
    public int getDuration() {
		return (int) Math.round((getArrivalTime() - getDepartureTime()) / 1000.);
	}

	public Place getEnd() {
		return end;
	}

	public String getEndStopName() {
		return end.getName();
	}

	public List<Fare> getFares() {
		return fares;
	}

	/**
	 * Concatenates the part geometries in order and returns null as soon as any part lacks
	 * geometry, so the result is either complete or absent.
	 */
	public List<Point> getGeometry() {
		List<Point> result = new ArrayList<>();
		for (int i = 0; i < getPartCount(); i++) {
			JourneyPart part = getPart(i);
			List<Point> partGeom = part.getGeometry();
			if (partGeom == null) return null;
			result.addAll(partGeom);
		}
		return result;
	}

	/**
	 * A stored JourneyPart is returned as is and a RideGroup as its current ride; any other object
	 * in parts raises AssertionError.
	 */
	public JourneyPart getPart(int index) {
		Object part = parts.get(index);
		if (part instanceof JourneyPart) {
			return (JourneyPart) part;
		} else if (part instanceof RideGroup) {
			return ((RideGroup) part).getCurrentRide();
		} else {
			throw new AssertionError();
		}
	}

	public int getPartCount() {
		return parts.size();
	}

	public List<Object> getParts() {
		return parts;
	}

	/**
	 * index counts rides only, not parts: in [walk, ride, walk, ride], getRide(1) is the fourth
	 * part.
	 */
	public JourneyPartRide getRide(int index) {
		return rides.get(index).getCurrentRide();
	}

	public int getRideCount() {
		return rides.size();
	}

	public List<RideGroup> getRides() {
		return rides;
	}

	public Place getStart() {
		return start;
	}

	public String getStartStopName() {
		return start.getName();
	}

    public List<Disruption> getWarnings() {
	    List<Disruption> warnings = new ArrayList<>();
	    for (int i = 0; i < getRideCount(); i++) {
		    JourneyPartRide jr = getRide(i);
			    warnings.addAll(jr.getDisruptions());
	    }
	    return warnings;
    }

	public boolean hasMetro() {
        for (int i = 0; i < getRideCount(); i++) {
            JourneyPartRide jr = getRide(i);
            if (jr.getVehicleType().isPragueMetro()) return true;
        }
        return false;
	}

	/** Lazily calculates the hash for the first time, then stores the value. */
	public int hash() {
		// The key combines the start name, each ride's name, end stop names and scheduled times in
		// part order, and the end name; walks and waits add nothing, so journeys differing only in
		// walks hash alike.
		if (hash != null) return hash;
		StringBuilder str = new StringBuilder();
		str.append("start");
		str.append(start.getName());
		for (int i = 0; i < getPartCount(); i++) {
			if (getPart(i) instanceof JourneyPartRide) {
				JourneyPartRide ride = (JourneyPartRide) getPart(i);
				str.append("ride.");
				str.append(ride.getName());
				str.append(".");
				str.append(ride.getStartStopName());
				str.append(".");
				str.append(ride.getDepartureTime());
				str.append(".");
				str.append(ride.getEndStopName());
				str.append(".");
				str.append(ride.getArrivalTime());
				str.append(".");
			}
		}
		str.append("end");
		str.append(end.getName());

		hash = str.toString().hashCode();
		return hash;
	}

	public boolean isWalk() {
		return getPartCount() == 1 && getPart(0) instanceof JourneyPartWalk;
	}

	/**
	 * Returns a list of all the parts of this journey up until and including the ride with rideIndex index.
	 * @param rideIndex 0 based
	 */
	public List<Object> partsUpToRide(int rideIndex) {
		// Copies entries while counting RideGroups, e.g. [walk, ride, walk, ride] with rideIndex 0
		// gives [walk, ride]. A negative index gives an empty list, and an index at or past the
		// ride count throws AssertionError.
		List<Object> part = new ArrayList<Object>();
		if (rideIndex < 0) return part;
		int rideCount = 0;
		for (Object ride : parts) {
			part.add(ride);
			if (ride instanceof RideGroup) rideCount++;
			if (rideCount > rideIndex) return part;
		}
		throw new AssertionError();
	}

	@Override
	public String toString() {
		// Lists each ride's long name, an optional delay label (marked with * when measured from
		// the user's location) with the time since load and since measurement, then its boarding
		// and alighting stops and times; walks and waits are omitted and a blank line follows each
		// ride that is not the last part.
		String s = "";
		for (int i = 0; i < getPartCount(); i++) {
			JourneyPart part = getPart(i);
			if (part instanceof JourneyPartRide) {
				JourneyPartRide ride = (JourneyPartRide) part;
				s += ride.getLongName(false) + " ";
                Delay.DelayLabel dl = ride.getDelay().label();
				if (dl != null) {
					s += " (" + dl.text;
					if (ride.getDelay().fromUserLocation) s += "*";
					s += ", aktualizace před ";
					s += TimeUtils.formatDurationMinutes((int) ((System.currentTimeMillis() - ride.getDelay().loadTime) / 1000));
					s += ", ";
					s += TimeUtils.formatDurationMinutes((int) ((System.currentTimeMillis() - ride.getDelay().measurementTime) / 1000));
					s += ")";
				}
				s += "\n";
				s += "- " + ride.getStartStopName() + " " + TimeUtils.formatTime(ride.getDepartureTime(), false) + "\n";
				s += "- " + ride.getEndStopName() + " " + TimeUtils.formatTime(ride.getArrivalTime(), true) + "\n";
				if (i != parts.size() - 1) s += "\n";
			}
		}
		return s;
	}

    public Long getBackendHash () {
        return backendHash;
    }

    /** Returns the duration of the last walk JourneyPart before ride with rideIndex index. */
	public long walkDurationBeforeRide(int rideIndex) {
		// Remembers the latest walk seen and returns it once the ride count reaches rideIndex + 1,
		// so an earlier walk is returned when none sits directly before the ride: [walk 120 s,
		// ride, ride] gives 120 for rideIndex 1. Gives 0 when no walk came before, and an index
		// past the rides throws AssertionError.
		long walkDuration = 0;
		int rideCount = 0;
		for (int i = 0; i < parts.size(); i++) {
			JourneyPart part = getPart(i);
			if (part instanceof JourneyPartWalk) {
				walkDuration = part.getDuration();
			} else if (part instanceof JourneyPartRide) {
				rideCount++;
			}
			if (rideIndex == rideCount - 1) return walkDuration;
		}
		throw new AssertionError();
	}

	// Parcelable interface implementation ↓ ↓ ↓

	protected Journey(Parcel in) {
		// A leading marker int means a version number follows; otherwise version 0 is assumed and
		// the position steps back 4 bytes, the size of the int, so that int is read again as the
		// start of the payload.
		int v = 0;
		if (in.readInt() == 123456789) {
			v = in.readInt();
		} else {
			// Unversioned data: rewind the int just read
			in.setDataPosition(in.dataPosition() - 4);
		}
		start = in.readParcelable(Place.class.getClassLoader());
		end = in.readParcelable(Place.class.getClassLoader());
		parts = new ArrayList<>();
		in.readList(parts, Journey.class.getClassLoader());
		initRides();
		if (v >= 2) { // Placeholder FareInfo, ignored
			in.readParcelable(FareInfo.class.getClassLoader());
		}
		// Parcels older than version 3 carry no fares and get an empty list.
		if (v >= 3) {
			Fare[] fares1 = in.createTypedArray(Fare.CREATOR);
			fares = new ArrayList<>(Arrays.asList(fares1));
		} else {
			fares = new ArrayList<>();
		}
        // Older parcels leave backendHash null.
        if (v >= 4) {
            backendHash = (Long) in.readSerializable();
        }
	}

	/**
	 * Each read in the Parcel constructor is gated on this number, so any change to writeToParcel
	 * needs a higher version and a matching branch there.
	 */
	private static final int CURRENT_VERSION = 4;

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Field order must match the reads in the Parcel constructor exactly.
		parcel.writeInt(123456789);
		parcel.writeInt(CURRENT_VERSION);
		parcel.writeParcelable(start, i);
		parcel.writeParcelable(end, i);
		parcel.writeList(parts);
		// Written so that readers of version 2 or later find the slot they skip.
		parcel.writeParcelable(new FareInfo(), i);
		parcel.writeTypedArray(fares.toArray(new Fare[fares.size()]), i);
		parcel.writeSerializable(backendHash);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Journey> CREATOR = new Creator<Journey>() {
		@Override
		public Journey createFromParcel(Parcel in) {
			return new Journey(in);
		}

		@Override
		public Journey[] newArray(int size) {
			return new Journey[size];
		}
	};

}
