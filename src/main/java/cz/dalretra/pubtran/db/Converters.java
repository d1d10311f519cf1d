/*
 * Room type converters that store SearchOptions, Journey lists, single Journeys and Places as byte
 * blobs through ParcelableSerializer. Reading rebuilds each value with its type's CREATOR. Each
 * pair turns null into null in both directions, except the journey-list reader.
 */
package cz.dalretra.pubtran.db;

import androidx.room.TypeConverter;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.ParcelableSerializer;

import java.util.List;

public class Converters {

    /**
     * Room chooses a converter by its parameter and return types. Each writer and its reader must
     * therefore stay exact inverses, or stored rows will not round-trip.
     */
    @TypeConverter
    public static byte[] searchOptionsToBytes(SearchOptions searchOptions) {
        if (searchOptions == null) return null;
        return ParcelableSerializer.serialize(searchOptions);
    }

    @TypeConverter
    public static SearchOptions bytesToSearchOptions(byte[] blob) {
        if (blob == null) return null;
        return ParcelableSerializer.deserialize(blob, SearchOptions.CREATOR);
    }

    @TypeConverter
    public static byte[] journeysToBytes(List<Journey> journeys) {
        if (journeys == null) return null;
        return ParcelableSerializer.serializeList(journeys);
    }

    @TypeConverter
    public static List<Journey> bytesToJourneys(byte[] blob) {
        // This reader has no null check, unlike the others, so a null column reaches
        // deserializeList unchanged.
        return ParcelableSerializer.deserializeList(blob, Journey.CREATOR);
    }

    @TypeConverter
    public static byte[] journeyToBytes(Journey journey) {
        if (journey == null) return null;
        return ParcelableSerializer.serialize(journey);
    }

    @TypeConverter
    public static Journey bytesToJourney(byte[] blob) {
        if (blob == null) return null;
        return ParcelableSerializer.deserialize(blob, Journey.CREATOR);
    }

    @TypeConverter
    public static byte[] placeToBytes(Place place) {
        if (place == null) return null;
        return ParcelableSerializer.serialize(place);
    }

    @TypeConverter
    public static Place bytesToPlace(byte[] blob) {
        if (blob == null) return null;
        return ParcelableSerializer.deserialize(blob, Place.CREATOR);
    }

}
