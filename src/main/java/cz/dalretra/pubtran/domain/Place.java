/*
 * Models a place a user can pick or be shown: coordinates, identity, naming, one or more Type
 * values and a source tag, plus a device-position variant whose coordinates come from android
 * Location fixes. Places are built from single values with one Type, from numeric transport codes
 * mapped to Type values, or from a Parcel. getType, getSource and getMyLocationAccuracyText all
 * read the first entry of the types list, so every place needs at least one type. equals and
 * hashCode cover the same fields and leave out subtitle and fromOnline. The Parcel layout is
 * versioned, and parcels in earlier layouts are read with the later fields left unset.
 */
package cz.dalretra.pubtran.domain;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Place implements Parcelable {

    /**
     * Largest age, 5 × 60 × 1000 = 300000 ms, of a Location fix that setMyLocation still accepts;
     * older fixes are ignored.
     */
    public static final int MAX_MY_LOCATION_AGE_MILLIS = 5 * 60 * 1000;   // 5 min

    /**
     * Coordinates stay null until known; hasLocation tests only lat, and setMyLocation sets and
     * clears lat and lon together.
     */
    public Double lat;
    public Double lon;
    public Integer id;
    public String name;
    public String municipality;
    public String district;
    /**
     * Ordered list of types; the first entry is the primary type, and order counts in equals
     * because List.equals compares position by position.
     */
    public List<Type> types;
    /**
     * Explicit source tag; when null, getSource derives one from the primary type.
     */
    public String source;
    public String subtitle;

    /**
     * Kept through parcels from version 4 on, but not part of equals or hashCode.
     */
    public boolean fromOnline;

    /**
     * Accuracy radius for the device position, filled by setMyLocation from Location.getAccuracy,
     * which is in metres, and rounded for display.
     */
    public Double accuracy;

    /**
     * Place kinds, each with the icon shown in autocomplete and two flags: isStop is true only for
     * TRAIN through BOAT, and isArea only for MUNICIPALITY and MUNICIPALITY_PART.
     */
    public enum Type {
        LOCATION(-1, false, false),
        MY_LOCATION(R.drawable.autocomplete_my_location, false, false),
        MUNICIPALITY(R.drawable.place_municipality, false, true),
        MUNICIPALITY_PART(R.drawable.place_municipality_part, false, true),
        TRAIN(R.drawable.train, true, false),
        TRAM(R.drawable.tram, true, false),
        METRO_A(R.drawable.metro_a, true, false),
        METRO_B(R.drawable.metro_b, true, false),
        METRO_C(R.drawable.metro_c, true, false),
        BUS(R.drawable.bus, true, false),
        TROLLEY(R.drawable.trolley, true, false),
        FUNICULAR(R.drawable.ropeway, true, false),
        BOAT(R.drawable.boat, true, false),
        STREET(R.drawable.place_street, false, false),
        ADDRESS(R.drawable.place_address, false, false),
        BUSINESS(R.drawable.place_business, false, false),
        POI_CAR_SERVICE(R.drawable.place_car_service, false, false),
        POI_ATM(R.drawable.place_atm, false, false),
        POI_BOTANIC_GARDEN(R.drawable.place_botanic_garden, false, false),
        POI_BUNKER(R.drawable.place_bunker, false, false),
        POI_GAS_STATION(R.drawable.place_gas_station, false, false),
        POI_COTTAGE(R.drawable.place_cottage, false, false),
        POI_HISTORICAL_BUILDING(R.drawable.place_historical_building, false, false),
        POI_MOUNTAIN_SERVICE(R.drawable.place_mountain_service, false, false),
        POI_HOTEL(R.drawable.place_hotel, false, false),
        POI_CASTLE(R.drawable.place_castle, false, false),
        POI_BORDER_CROSSING(R.drawable.place_border_crossing, false, false),
        POI_CAVE(R.drawable.place_cave, false, false),
        POI_CHAPEL(R.drawable.place_chapel, false, false),
        POI_CAMP(R.drawable.place_camp, false, false),
        POI_CINEMA(R.drawable.place_cinema, false, false),
        POI_MONASTERY(R.drawable.place_monastery, false, false),
        POI_LIBRARY(R.drawable.place_library, false, false),
        POI_BICICLE(R.drawable.place_bicicle, false, false),
        POI_CHURCH(R.drawable.place_church, false, false),
        POI_POOL(R.drawable.place_pool, false, false),
        POI_PHARMACY(R.drawable.place_pharmacy, false, false),
        POI_SKIING(R.drawable.place_skiing, false, false),
        POI_MOSQUE(R.drawable.place_mosque, false, false),
        POI_MUSEUM(R.drawable.place_museum, false, false),
        POI_SHOPPING(R.drawable.place_shopping, false, false),
        POI_HOSPITAL(R.drawable.place_hospital, false, false),
        POI_PARKING(R.drawable.place_parking, false, false),
        POI_PARKING_SERVICE(R.drawable.place_parking_service, false, false),
        POI_POLICE(R.drawable.place_police, false, false),
        POI_MEMORIAL(R.drawable.place_memorial, false, false),
        POI_POST(R.drawable.place_post, false, false),
        POI_NATURE(R.drawable.place_nature, false, false),
        POI_HARBOR(R.drawable.place_harbor, false, false),
        POI_RECREATIONAL(R.drawable.place_recreational, false, false),
        POI_RESTAURANT(R.drawable.place_restaurant, false, false),
        POI_TOWER(R.drawable.place_tower, false, false),
        POI_ROCK(R.drawable.place_rock, false, false),
        POI_SKANZEN(R.drawable.place_skanzen, false, false),
        POI_SPORT(R.drawable.place_sport, false, false),
        POI_TECHNICAL_MONUMENT(R.drawable.place_technical_monument, false, false),
        POI_TOURIST(R.drawable.place_tourist, false, false),
        POI_TOURIST_INFO(R.drawable.place_tourist_info, false, false),
        POI_VALLEY(R.drawable.place_valley, false, false),
        POI_OFFICE(R.drawable.place_office, false, false),
        POI_MILITARY_MONUMENT(R.drawable.place_military_monument, false, false),
        POI_TOP(R.drawable.place_peak, false, false),
        POI_WC(R.drawable.place_wc, false, false),
        POI_JEWISH_MONUMENT(R.drawable.place_jewish_monument, false, false),
        POI_ZOO(R.drawable.place_zoo, false, false),
        POI_RUIN(R.drawable.place_ruin, false, false),
        POI_THEATRE(R.drawable.place_theatre, false, false),
        POI_UNKNOWN(R.drawable.place_general, false, false),
        /**
         * The numeric-code constructor gives UNKNOWN for any code outside 0 to 9.
         */
        UNKNOWN(R.drawable.place_general, false, false);

        /** Resource id of icon representing this place type in autocomplete. */
        public final int autocompleteIcon;
        /** Meaning this is a specific public transport stop, not a general address. */
        public final boolean isStop;
        /** Meaning this is an area (municipality). */
        public final boolean isArea;

        Type(int autocompleteIcon, boolean isStop, boolean isArea) {
            this.autocompleteIcon = autocompleteIcon;
            this.isStop = isStop;
            this.isArea = isArea;
        }
    }

    /**
     * Builds the device-position place with no coordinates, accuracy or id, a name from the app's
     * string resources, type MY_LOCATION and source "coor"; setMyLocation fills in the position
     * later.
     */
    public static Place newMyLocationPlace() {
        String name = App.getInstance().getString(R.string.my_position);
        List<Type> types = new ArrayList<>();
        types.add(Type.MY_LOCATION);
        return new Place(null, null, null, null, name, null, null, Type.MY_LOCATION, "coor");
    }

    /**
     * Builds a place with exactly one type; a null lat leaves hasLocation false.
     */
    public Place(Double accuracy, Double lat, Double lon, Integer id, String name, String municipality, String district, Type type, String source) {
        this.accuracy = accuracy;
        this.lat = lat;
        this.lon = lon;
        this.id = id;
        this.name = name;
        this.municipality = municipality;
        this.district = district;
        types = new ArrayList<>();
        types.add(type);
        this.source = source;
    }

    /**
     * Builds a place from primitive values and an array of numeric transport codes, adding one
     * Type per code in array order; callers must pass at least one code, because getType reads the
     * first entry.
     */
    public Place(boolean fromOnline, double lat, double lon, int id, String name, String municipality, String district, int[] pubtranTypes) {
        this.fromOnline = fromOnline;
        this.lat = lat;
        this.lon = lon;
        this.id = id;
        this.name = name;
        // An empty municipality string is stored as null, so it equals a place that has no
        // municipality.
        this.municipality = municipality.equals("") ? null : municipality;
        this.district = district;
        this.types = new ArrayList<>();
        for (int type : pubtranTypes) {
            Type ourType;
            // Codes 0 to 9 map to fixed types, for example 6 becomes BUS; any other value, such as
            // 12, becomes UNKNOWN instead of failing.
            switch (type) {
                case 0: ourType = Type.MUNICIPALITY; break;
                case 1: ourType = Type.TRAIN; break;
                case 2: ourType = Type.TRAM; break;
                case 3: ourType = Type.METRO_A; break;
                case 4: ourType = Type.METRO_B; break;
                case 5: ourType = Type.METRO_C; break;
                case 6: ourType = Type.BUS; break;
                case 7: ourType = Type.TROLLEY; break;
                case 8: ourType = Type.FUNICULAR; break;
                case 9: ourType = Type.BOAT; break;
                default: ourType = Type.UNKNOWN;
            }
            this.types.add(ourType);
        }
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMunicipality() {
        return municipality;
    }

    public String getDistrict() {
        return district;
    }

    /**
     * The primary type is the first entry; List.get throws IndexOutOfBoundsException when types is
     * empty.
     */
    public Type getType() {
        return types.get(0);
    }

    public List<Type> getTypes() {
        return types;
    }

    /**
     * An explicit source wins; otherwise MUNICIPALITY yields "muni", any stop type yields "pubt",
     * and every other type, MUNICIPALITY_PART included, yields an empty string.
     */
    public String getSource() {
        if (source != null) {
            return source;
        }
        if (getType() == Type.MUNICIPALITY) {
            return "muni";
        }
        if (getType().isStop) {
            return "pubt";
        }
        return "";
    }

    /**
     * Only lat is checked, which relies on lon being set alongside it.
     */
    public boolean hasLocation() {
        return getLat() != null;
    }

    public boolean isFromOnline() {
        return fromOnline;
    }

    /**
     * Valid only for MY_LOCATION places and throws RuntimeException for any other type; with no
     * position it returns the localized obtaining text, otherwise the rounded accuracy, so 12.6
     * becomes "±13m".
     */
    public String getMyLocationAccuracyText() {
        if (getType() != Type.MY_LOCATION) throw new RuntimeException();
        if (! hasLocation()) {
            return App.getInstance().getString(R.string.location_obtaining);
        }
        return "±" + Math.round(accuracy) + "m";
    }

    public void setFromOnline(boolean fromOnline) {
        this.fromOnline = fromOnline;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    /**
     * A null location clears coordinates and accuracy together; a stale fix is ignored and the
     * previous values stay, so a fix taken 360000 ms ago exceeds 300000 and returns early.
     */
    public void setMyLocation(Location location) {
        if (location == null) {
            lat = null;
            lon = null;
            accuracy = null;
        } else {
            // Age is measured against the wall clock, since Location.getTime is a UTC time in
            // milliseconds.
            if (System.currentTimeMillis() - location.getTime() > MAX_MY_LOCATION_AGE_MILLIS) {
                return;
            }
            lat = location.getLatitude();
            lon = location.getLongitude();
            accuracy = (double) location.getAccuracy();
        }
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    /**
     * Compares accuracy, coordinates, id, names, source and the ordered types list; subtitle and
     * fromOnline are ignored, so places that differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Place place = (Place) o;

        if (accuracy != null ? !accuracy.equals(place.accuracy) : place.accuracy != null)
            return false;
        if (lat != null ? !lat.equals(place.lat) : place.lat != null) return false;
        if (lon != null ? !lon.equals(place.lon) : place.lon != null) return false;
        if (id != null ? !id.equals(place.id) : place.id != null) return false;
        if (name != null ? !name.equals(place.name) : place.name != null) return false;
        if (municipality != null ? !municipality.equals(place.municipality) : place.municipality != null)
            return false;
        if (district != null ? !district.equals(place.district) : place.district != null)
            return false;
        if (source != null ? !source.equals(place.source) : place.source != null)
            return false;
        return types != null ? types.equals(place.types) : place.types == null;
    }

    /**
     * Combines exactly the fields equals compares, with the 31 multiplier, so equal places hash
     * alike; null fields add 0.
     */
    @Override
    public int hashCode() {
        int result = (accuracy != null ? accuracy.hashCode() : 0);
        result = 31 * result + (lat != null ? lat.hashCode() : 0);
        result = 31 * result + (lon != null ? lon.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (municipality != null ? municipality.hashCode() : 0);
        result = 31 * result + (district != null ? district.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (types != null ? types.hashCode() : 0);
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A marker int and a version number go first so the reading constructor can tell this layout
     * from older ones. Field order must match the reads in Place(Parcel), and a new field needs a
     * higher version plus a guarded read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int FORMAT_MAGIC = 123456789;
        final int VERSION_CURRENT = 4;
        dest.writeInt(FORMAT_MAGIC);
        dest.writeInt(VERSION_CURRENT);
        // A single zero byte that the reading constructor reads and discards, keeping the later
        // fields at the positions it expects.
        dest.writeByte((byte) 0);
        dest.writeValue(this.accuracy);
        dest.writeValue(this.lat);
        dest.writeValue(this.lon);
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.municipality);
        dest.writeString(this.district);
        dest.writeList(this.types);
        dest.writeString(this.source);
        dest.writeString(this.subtitle);
        dest.writeByte((byte) (this.fromOnline ? 1 : 0));
    }

    /**
     * Reads the layout written by writeToParcel; when the first int is not the marker, the parcel
     * is treated as version 1 and the position moves back four bytes so that int is read again as
     * field data.
     */
    protected Place(Parcel in) {
        final int FORMAT_MAGIC = 123456789;

        int parcelVersion;
        int first = in.readInt();
        if (first == FORMAT_MAGIC) {
            parcelVersion = in.readInt();
        } else {
            parcelVersion = 1;
            in.setDataPosition(in.dataPosition() - 4);
        }
        // Discards the zero byte written by writeToParcel.
        in.readByte();
        this.accuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.lat = (Double) in.readValue(Double.class.getClassLoader());
        this.lon = (Double) in.readValue(Double.class.getClassLoader());
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.municipality = in.readString();
        this.district = in.readString();
        // readList appends into the given list, so the list must exist first.
        this.types = new ArrayList<>();
        in.readList(this.types, Type.class.getClassLoader());
        // Later fields are read only when the stored version includes them; otherwise source and
        // subtitle stay null and fromOnline stays false, and getSource then derives the source
        // from the type.
        if (parcelVersion >= 2) {
            this.source = in.readString();
        }
        if (parcelVersion >= 3) {
            this.subtitle = in.readString();
        }
        if (parcelVersion >= 4) {
            this.fromOnline = in.readByte() == 1;
        }
    }

    /**
     * Required by Parcelable; each parcel is decoded through the protected constructor.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
