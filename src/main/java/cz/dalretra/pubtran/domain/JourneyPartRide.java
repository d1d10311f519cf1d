/*
 * Builds one ride leg of a journey from a native AnucStruct, working out its agency names, end
 * coordinates, stop sequence, delay, usual delay and disruption notices, and exposes them through
 * getters. The ride holds the whole trip's stop list in route. startStopIndex and endStopIndex
 * mark where the passenger boards and alights, and most stop-related getters read route at one of
 * those two indexes. The ride also round-trips through an Android Parcel with a versioned layout,
 * so parcels written in earlier layouts can still be read. Geometry is fetched on demand from
 * partDescription.
 */
package cz.dalretra.pubtran.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;

import app.exceptions.TripGeometry;

import app.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JourneyPartRide extends JourneyPart {

    /**
     * Index into route of the boarding stop; the struct constructor rejects values below 0 or not
     * below endStopIndex.
     */
    public final int startStopIndex;
    /**
     * Index into route of the alighting stop; it must be at most route.size() - 1 and strictly
     * greater than startStopIndex, so a ride always spans at least two route items.
     */
    public final int endStopIndex;
    /**
     * All four are -1 when the struct lacked either coordinate array; -1 is the absence value
     * checked by getStartPoint, getEndPoint and hasCoords.
     */
    public final double startLat, startLon, endLat, endLon;
    /**
     * Every stop of the trip, not only the ridden part; getHeading reads its last item and
     * getTravelledZones walks all of it.
     */
    public final List<RouteItem> route;
    /**
     *  Route name visible to the user.
     */
    public final String routeName;
    public final TransportType vehicleType;
    /**
     * The first entry is the operating agency from agencyIndex; later entries are origin names
     * that differ from that first one.
     */
    public final ArrayList<String> agencies;
    public final Delay delay;
    public final List<Disruption> disruptions;
    /**
     * Null when the struct gave no blockID, which is read as -1.
     */
    public final Integer blockId;
    /**
     * Cached result of hash(), filled on the first call.
     */
    private String hash;
    public final Long usualDelay;
    /**
     * Not set by the struct or copy constructors; only the Parcel constructor fills it, for
     * version 11 and up, and it turns an empty list into null.
     */
    public List<Point> fullGeometry;
    /**
     * Handed to TripGeometry by fetchGeom; null for parcels older than version 12.
     */
    public final String partDescription;

    /**
     * Lets Android rebuild a ride from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<JourneyPartRide> CREATOR = new Parcelable.Creator<JourneyPartRide>() {
        @Override
        public JourneyPartRide createFromParcel(Parcel source) {
            return new JourneyPartRide(source);
        }

        @Override
        public JourneyPartRide[] newArray(int size) {
            return new JourneyPartRide[size];
        }
    };

    /**
     * stopNames goes to each RouteItem, and agencyArray is indexed by agencyIndex. originArray
     * resolves originIndex entries and may be null, in which case originIndex is ignored. Throws
     * IllegalArgumentException when the boarding and alighting indexes are out of range or out of
     * order.
     */
    public JourneyPartRide(
            AnucStruct struct, AnucArray stopNames, AnucArray agencyArray,
            AnucArray originArray
    ) {
        super(struct);

        // The type is looked up from both the numeric vehicleType (-1 when missing) and the route
        // name.
        vehicleType = TransportType.find(
                struct.getInt("vehicleType", -1), struct.getString("routeName")
        );
        routeName = struct.getString("routeName", null);
        partDescription = struct.getString("partDescription", null);
        agencies = new ArrayList<>();
        agencies.add(agencyArray.getStruct(struct.getInt("agencyIndex")).getString("name"));
        // Further agencies operating this ride
        if (struct.containsKey("origins")) {
            AnucArray origins = struct.getArray("origins");
            for (int i = 0; i < origins.getLength(); i++) {
                String name = origins.getStruct(i).getString("name");
                // Names are compared only with the primary agency, so a name repeated among the
                // origins is added each time: primary A with origins A, B, B gives A, B, B.
                if (!name.equals(agencies.get(0))) {
                    agencies.add(name);
                }
            }
        } else if (struct.containsKey("originIndex") && originArray != null) {
            AnucArray origins = struct.getArray("originIndex");
            for (int i = 0; i < origins.getLength(); i++) {
                String name = originArray.getStruct(origins.getInt(i)).getString("name");
                if (!name.equals(agencies.get(0))) {
                    agencies.add(name);
                }
            }
        }

        // Both arrays are required, and each holds longitude at position 0 and latitude at
        // position 1.
        if (struct.containsKey("oznStartCoord") && struct.containsKey("oznEndCoord")) {
            AnucArray startCoord = struct.getArray("oznStartCoord");
            startLon = startCoord.getDouble(0);
            startLat = startCoord.getDouble(1);
            AnucArray endCoord = struct.getArray("oznEndCoord");
            endLon = endCoord.getDouble(0);
            endLat = endCoord.getDouble(1);
        } else {
            startLon = startLat = endLon = endLat = -1;
        }

        // Parse stop times array
        AnucArray tripDataArray = struct.getArray("tripData");
        route = new ArrayList<>();
        // One RouteItem per trip stop, in the native order that the start and end indexes refer
        // to.
        for (int i = 0; i < tripDataArray.getLength(); i++) {
            route.add(new RouteItem(tripDataArray.getStruct(i), stopNames));
        }

        startStopIndex = struct.getInt("startStopTripIndex");
        endStopIndex = struct.getInt("endStopTripIndex");

        // With 5 route items, start 1 and end 4 pass, while end 5, start -1, or start 3 with end 3
        // throw. This check has to come before the route.get calls below.
        if (startStopIndex < 0 || endStopIndex > route.size() - 1 || endStopIndex <= startStopIndex)
            throw new IllegalArgumentException();

        delay = parseDelay(struct);
        usualDelay = parseUsualDelay(struct);

        String startPlatform = struct.getString("startPlatform", null);
        String endPlatform = struct.getString("endPlatform", null);

        // Platforms come from the ride struct and are written into the boarding and alighting
        // RouteItems, so getStartPlatform and getEndPlatform later read them back from route.
        route.get(startStopIndex).setPlatform(startPlatform);
        route.get(endStopIndex).setPlatform(endPlatform);

        struct.getArray("payment", null);

        disruptions = parseWarnings(struct);

        // -1 is the default for a missing blockID and becomes null.
        int nativeBlock = struct.getInt("blockID", -1);
        blockId = nativeBlock == -1 ? null : nativeBlock;
    }

    /**
     * Returns the first info entry whose id is INFO_DELAY or INFO_NO_DELAY, or null when there is
     * no info array or no such entry.
     */
    private static AnucStruct findDelayStruct(AnucStruct struct) {
        if (!struct.containsKey("info")) return null;
        AnucArray infoArray = struct.getArray("info");
        for (int i = 0; i < infoArray.getLength(); i++) {
            if (infoArray.getStruct(i).getInt("id") == INFO_DELAY || infoArray.getStruct(i).getInt("id") == INFO_NO_DELAY) {
                return infoArray.getStruct(i);
            }
        }
        return null;
    }

    /**
     * Without a delay entry the Delay gets a null delay and a zero timestamp; with one, it gets
     * the entry's delay and its ISO timestamp parsed to milliseconds. Both cases pass the current
     * time as the second and third arguments.
     */
    private static Delay parseDelay(AnucStruct struct) {
        AnucStruct delayStruct = findDelayStruct(struct);
        long nowMillis = System.currentTimeMillis();
        if (delayStruct == null) {
            return new Delay(null, nowMillis, nowMillis, 0, false);
        } else {
            int delayInt = delayStruct.getInt("delay");
            long delayTimestampMillis = TimeUtils.parseIsoDateTime(delayStruct.getString("timestamp"));
            return new Delay(delayInt, nowMillis, nowMillis, delayTimestampMillis, false);
        }
    }

    /**
     * Uses the first INFO_USUAL_DELAY entry that has a "delay" key; later ones are ignored.
     */
    private static Long parseUsualDelay(AnucStruct struct) {
        // Returns null when there is no info array, and also when no entry matches.
        if (!struct.containsKey("info"))
            return null;
        AnucArray infoArray = struct.getArray("info");
        for (int i = 0; i < infoArray.getLength(); i++) {
            AnucStruct itemStruct = infoArray.getStruct(i);
            if (itemStruct.getInt("id") == INFO_USUAL_DELAY && itemStruct.containsKey("delay")) {
                return itemStruct.getLong("delay");
            }
        }
        return null;
    }

    /**
     * Collects every info entry whose id is in INFO_WARNINGS, in array order, with an optional
     * url. Returns an empty list, never null, when there is no info array.
     */
    private static List<Disruption> parseWarnings(AnucStruct struct) {
        List<Disruption> disruptions = new ArrayList<>();
        if (!struct.containsKey("info"))
            return disruptions;
        AnucArray infoArray = struct.getArray("info");
        for (int i = 0; i < infoArray.getLength(); i++) {
            AnucStruct item = infoArray.getStruct(i);
            if (JourneyPart.INFO_WARNINGS.contains(item.getInt("id"))) {
                String text = item.getString("text");
                String url = item.getString("url", null);
                disruptions.add(new Disruption(text, url));
            }
        }
        return disruptions;
    }

    /**
     * Compares only the first, primary agency with a fixed name; origin names added later are not
     * considered.
     */
    public boolean agencyIsPid() {
        return agencies.get(0).equals("Pražská integrovaná doprava");
    }

    @Override
    public List<Point> fetchGeom() throws IOException {
        // May throw IOException from the geometry request.
        return TripGeometry.fetchTripGeometry(partDescription).getGeom();
    }

    /**
     * Primary agency first, then the extra origins, joined with ", ".
     */
    public String getAgencies() {
        return TextUtils.join(", ", agencies);
    }

    public String getAgency() {
        return agencies.get(0);
    }

    @Override
    public int getColor(Context context) {
        return vehicleType.getColor(context);
    }

    public Delay getDelay() {
        return delay;
    }

    /**
     * A negative delay is clamped to 0 so an early ride never shows an earlier time, and a null
     * from delaySecondsIfNotExpired counts as 0. For example, arrival 60000 ms with delay 90 gives
     * 150000 ms.
     */
    public long getDelayedArrivalTime() {
        Integer delayInt = delay.delaySecondsIfNotExpired();
        if (delayInt == null) delayInt = 0;
        if (delayInt < 0) delayInt = 0;
        return getArrivalTime() + delayInt * 1000;
    }

    /**
     * Same rule as getDelayedArrivalTime, applied to the departure time.
     */
    public long getDelayedDepartureTime() {
        Integer delayInt = delay.delaySecondsIfNotExpired();
        if (delayInt == null) delayInt = 0;
        if (delayInt < 0) delayInt = 0;
        return getDepartureTime() + delayInt * 1000;
    }

    public List<Disruption> getDisruptions() {
        return disruptions;
    }

    public Map<Long, String> getEndNotes() {
        return route.get(endStopIndex).getNotes();
    }

    public String getEndPlatform() {
        return route.get(endStopIndex).getPlatform();
    }

    @Override
    public Point getEndPoint() {
        if (endLat == -1)
            return null;
        else
            return new Point(endLat, endLon);
    }

    public RouteItem getEndRouteItem() {
        return route.get(endStopIndex);
    }

    public int getEndStopIndex() {
        return endStopIndex;
    }

    public String getEndStopName() {
        return route.get(endStopIndex).getStopName();
    }

    /**
     * Last stop of the whole trip, which can lie beyond endStopIndex.
     */
    public String getHeading() {
        return route.get(route.size() - 1).getStopName();
    }

    /**
     * A view of route strictly between boarding and alighting, backed by route; it is empty when
     * endStopIndex is startStopIndex + 1.
     */
    public List<RouteItem> getIntermediateStops() {
        return route.subList(startStopIndex + 1, endStopIndex);
    }

    public String getLongName() {
        return getLongName(true);
    }

    /**
     * A train with includeKod true returns only routeName, and metro A, B and C return just the
     * type name. Every other case returns the type name, a space and routeName.
     */
    public String getLongName(boolean includeKod) {
        boolean isTrain = vehicleType == TransportType.TRAIN;
        if (!includeKod || !isTrain) {
            if (vehicleType == TransportType.METRO_A || vehicleType == TransportType.METRO_B || vehicleType == TransportType.METRO_C) {
                return vehicleType.getName();
            }
            return vehicleType.getName() + " " + routeName;
        } else {
            return routeName;
        }
    }

    public String getName() {
        return routeName;
    }

    /**
     * Priority is the journey-level INFO_NEEDS_BOOKING info, then the boarding stop's booking
     * note, then the alighting stop's; the result is null when none is present.
     */
    public String getNeedsBookingNote() {
        Map<Long, String> startNotes = getStartNotes();
        Map<Long, String> endNotes = getEndNotes();
        String res = startNotes.get(RouteItem.FLAG_NEEDS_BOOKING);

        String stopNote = endNotes.get(RouteItem.FLAG_NEEDS_BOOKING);
        String bookingWarning = getInfos().get(INFO_NEEDS_BOOKING);

        if (bookingWarning != null) {
            res = bookingWarning;
        } else if (res == null) {
            res = stopNote;
        }

        return res;
    }

    public List<RouteItem> getRoute() {
        return route;
    }

    public Map<Long, String> getStartNotes() {
        return route.get(startStopIndex).getNotes();
    }

    public String getStartPlatform() {
        return route.get(startStopIndex).getPlatform();
    }

    @Override
    public Point getStartPoint() {
        if (startLat == -1)
            return null;
        else
            return new Point(startLat, startLon);
    }

    public RouteItem getStartRouteItem() {
        return route.get(startStopIndex);
    }

    public int getStartStopIndex() {
        return startStopIndex;
    }

    public String getStartStopName() {
        return route.get(startStopIndex).getStopName();
    }

    /**
     * Collects zones from every route item, including stops before boarding and after alighting;
     * duplicates collapse in the set.
     */
    public Set<String> getTravelledZones() {
        Set<String> result = new HashSet<>();
        for (RouteItem item : route)
            result.add(item.getZone());
        return result;
    }


    public TransportType getVehicleType() {
        return vehicleType;
    }

    /**
     * For trains, a known prefix of routeName is replaced by a longer label and the rest is
     * appended unchanged. The substring offsets keep the separating space, so "R 12" becomes the
     * label followed by " 12". Train names that match no prefix get "Vlak " in front, and other
     * types fall back to getLongName().
     */
    public String getVerboseName() {
        if (vehicleType == TransportType.TRAIN) {
            if (routeName.startsWith("Os"))
                return "Osobní vlak" + routeName.substring(2);
            else if (routeName.startsWith("Sp "))
                return "Spěšný vlak" + routeName.substring(2);
            else if (routeName.startsWith("Ex "))
                return "Expres" + routeName.substring(2);
            else if (routeName.startsWith("R "))
                return "Rychlík" + routeName.substring(1);
            else if (routeName.startsWith("Rx "))
                return "Rychlík vyšší kvality" + routeName.substring(2);
            else if (routeName.startsWith("EC "))
                return "EuroCity" + routeName.substring(2);
            else if (routeName.startsWith("IC "))
                return "InterCity" + routeName.substring(2);
            else if (routeName.startsWith("SC "))
                return "SuperCity" + routeName.substring(2);
            else
                return "Vlak " + routeName;
        } else {
            return getLongName();
        }
    }

    @Override
    public boolean hasCoords() {
        return startLat != -1 || startLon != -1 || endLat != -1 || endLon != -1;
    }

    /**
     * Computed once and then reused. Name 9, stops A and B, departure 1000 and arrival 5000 give
     * "9.A.1000.B.5000.".
     */
    public String hash() {
        if (hash != null) return hash;
        return this.hash = getName() + "." + getStartStopName() + "." + getDepartureTime() + "." +
                getEndStopName() + "." + getArrivalTime() + ".";
    }

    /**
     * Inclusive at both ends, so the boarding and alighting stops count.
     */
    public boolean isBoardedAtStop(int stopIndex) {
        return stopIndex >= startStopIndex && stopIndex <= endStopIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the sentinel, then layout version 12. Each value after it must match, in order, a
        // read in the Parcel constructor. The constant zeros, empty strings, nulls and the empty
        // GeomParams array fill slots that the reader consumes and discards, which keeps later
        // fields at their expected positions.
        dest.writeInt(123456789);
        dest.writeInt(12);
        dest.writeInt(startStopIndex);
        dest.writeInt(endStopIndex);
        dest.writeTypedList(route);
        dest.writeString(routeName);
        // -1 encodes a null vehicle type, otherwise the ordinal is written, so the enum order must
        // stay the same between write and read.
        dest.writeInt(vehicleType == null ? -1 : vehicleType.ordinal());
        dest.writeInt(0);
        dest.writeDouble(startLat);
        dest.writeDouble(startLon);
        dest.writeDouble(endLat);
        dest.writeDouble(endLon);
        dest.writeString("");
        dest.writeString("");
        dest.writeParcelable(delay, 0);
        dest.writeInt(0);
        dest.writeString(null);
        dest.writeString(null);
        dest.writeParcelable(null, 0);
        dest.writeTypedList(disruptions);
        dest.writeValue(blockId);
        dest.writeTypedArray(new GeomParams[0], 0);
        dest.writeString("");
        dest.writeStringList(agencies);
        dest.writeSerializable(usualDelay);
        dest.writeTypedList(fullGeometry);
        dest.writeString(partDescription);
    }

    /**
     * Reads the layout written by writeToParcel and gates each newer field on the version number.
     */
    private JourneyPartRide(Parcel in) {
        super(in);
        int version = 0;
        // If the first int is the sentinel, the next int is the version. Otherwise the parcel uses
        // the unversioned layout (version 0), and the position steps back 4 bytes so that int is
        // reread as startStopIndex.
        if (in.readInt() == 123456789) {
            version = in.readInt();
        } else {
            // For previous version compatibility
            in.setDataPosition(in.dataPosition() - 4);
        }
        startStopIndex = in.readInt();
        endStopIndex = in.readInt();
        route = new ArrayList<>();
        in.readTypedList(route, RouteItem.CREATOR);
        routeName = in.readString();
        int vehicleTypeInt = in.readInt();
        // Maps the ordinal back through TransportType.values(), with -1 giving null.
        vehicleType = vehicleTypeInt == -1 ? null : TransportType.values()[vehicleTypeInt];
        in.readInt();
        startLat = in.readDouble();
        startLon = in.readDouble();
        endLat = in.readDouble();
        endLon = in.readDouble();
        // The single string read here becomes the only agency; for version 9 and up the list is
        // later cleared and replaced by the full string list.
        agencies = new ArrayList<>();
        agencies.add(in.readString());
        in.readString();
        if (version >= 2) {
            delay = (Delay) in.readParcelable(Delay.class.getClassLoader());
        } else {
            // Parcels before version 2 carried no delay, so a Delay with a null delay and zero
            // times is used.
            delay = new Delay(null, 0, 0, 0, false);
        }
        if (version >= 3) {
            in.readInt();
        }
        if (version >= 4) {
            in.readString();
            in.readString();
        }
        if (version >= 5) {
            // The fare parcelable is read only to move past it.
            in.readParcelable(FareInfo.class.getClassLoader());
            disruptions = new ArrayList<>();
            in.readTypedList(disruptions, Disruption.CREATOR);
        } else {
            disruptions = new ArrayList<>();
        }
        if (version >= 6) {
            blockId = (Integer) in.readValue(Integer.class.getClassLoader());
            // The GeomParams array is read and dropped only to keep the position.
            in.createTypedArray(GeomParams.CREATOR);
        } else {
            blockId = null;
        }
        if (version >= 8) {
            in.readString();
        }
        if (version >= 9) {
            agencies.clear();
            // Replaces the single agency read earlier; in version 12 data that earlier value is
            // the empty string written by writeToParcel.
            in.readStringList(agencies);
        }
        if (version >= 10) {
            usualDelay = (Long) in.readSerializable();
        } else {
            usualDelay = null;
        }
        if (version >= 11) {
            fullGeometry = new ArrayList<>();
            in.readTypedList(fullGeometry, Point.CREATOR);
            // An empty list is stored as null, the same as when no geometry was read.
            if (fullGeometry.isEmpty()) {
                fullGeometry = null;
            }
        }
        if (version >= 12) {
            partDescription = in.readString();
        } else {
            partDescription = null;
        }
    }

    /**
     * Copies field values, but route, agencies and disruptions are the same list objects as the
     * source's, so changes through one ride show in the other. hash and fullGeometry are not
     * copied, so both start as null in the copy.
     */
    public JourneyPartRide(JourneyPartRide ride) {
        super(ride);
        startStopIndex = ride.startStopIndex;
        endStopIndex = ride.endStopIndex;
        startLat = ride.startLat;
        startLon = ride.startLon;
        endLat = ride.endLat;
        endLon = ride.endLon;
        route = ride.route;
        routeName = ride.routeName;
        agencies = ride.agencies;
        vehicleType = ride.vehicleType;
        delay = ride.delay;
        usualDelay = ride.usualDelay;
        disruptions = ride.disruptions;
        blockId = ride.blockId;
        partDescription = ride.partDescription;
    }
}
