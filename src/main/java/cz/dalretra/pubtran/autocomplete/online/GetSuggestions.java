/*
 * Fetches place suggestions for a typed query and classifies each one as a Place.Type.
 * getSuggestions puts the request parameters in a map and passes it to Backend.call under the name
 * "suggest". parse then turns the returned structure into Suggestion objects, and it rejects the
 * whole response when any item lacks coordinates. suggestionType classifies a parsed suggestion in
 * three stages: first by its numeric POI type id through the static POI_TYPES table, then by its
 * category string, and for transit stops by phrases in the textual type.
 */
package cz.dalretra.pubtran.autocomplete.online;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dalretra.pubtran.autocomplete.online.BackendTypes.Suggestion;
import cz.dalretra.pubtran.autocomplete.online.BackendTypes.UserData;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.task.Backend;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GetSuggestions {

    /**
     * Maps the backend's numeric POI type id to a place type. It is filled once in the static
     * block and only read after that. Several ids share a type; for example, 6001, 6507, 6009 and
     * 6513 all give BUS.
     */
    private static final Map<Integer, Place.Type> POI_TYPES = new HashMap<>();
    static {
        POI_TYPES.put(5310, Place.Type.POI_CAR_SERVICE);
        POI_TYPES.put(5311, Place.Type.POI_ATM);
        POI_TYPES.put(5210, Place.Type.POI_BOTANIC_GARDEN);
        POI_TYPES.put(5313, Place.Type.POI_GAS_STATION);
        POI_TYPES.put(5211, Place.Type.POI_THEATRE);
        POI_TYPES.put(1211, Place.Type.POI_HISTORICAL_BUILDING);
        POI_TYPES.put(5610, Place.Type.POI_MOUNTAIN_SERVICE);
        POI_TYPES.put(5511, Place.Type.POI_HOTEL);
        POI_TYPES.put(1212, Place.Type.POI_CASTLE);
        POI_TYPES.put(1012, Place.Type.POI_BORDER_CROSSING);
        POI_TYPES.put(1013, Place.Type.POI_BORDER_CROSSING);
        POI_TYPES.put(1414, Place.Type.POI_CAVE);
        POI_TYPES.put(1214, Place.Type.POI_CHAPEL);
        POI_TYPES.put(5512, Place.Type.POI_CAMP);
        POI_TYPES.put(5515, Place.Type.POI_LIBRARY);
        POI_TYPES.put(5319, Place.Type.POI_BICICLE);
        POI_TYPES.put(1217, Place.Type.POI_CHURCH);
        POI_TYPES.put(5415, Place.Type.POI_POOL);
        POI_TYPES.put(5611, Place.Type.POI_PHARMACY);
        POI_TYPES.put(5216, Place.Type.POI_MUSEUM);
        POI_TYPES.put(5315, Place.Type.POI_SHOPPING);
        POI_TYPES.put(5613, Place.Type.POI_HOSPITAL);
        POI_TYPES.put(5112, Place.Type.POI_POLICE);
        POI_TYPES.put(1411, Place.Type.POI_TOP);
        POI_TYPES.put(5330, Place.Type.POI_WC);
        POI_TYPES.put(1230, Place.Type.POI_JEWISH_MONUMENT);
        POI_TYPES.put(1231, Place.Type.POI_RUIN);

        // Transit stop ids are also in this table, so a stop with one of these ids gets its type
        // here and never reaches the text matching in suggestionType.
        POI_TYPES.put(1022, Place.Type.METRO_A);
        POI_TYPES.put(6000, Place.Type.TRAM);
        POI_TYPES.put(6506, Place.Type.TRAM);
        POI_TYPES.put(6001, Place.Type.BUS);
        POI_TYPES.put(6507, Place.Type.BUS);
        POI_TYPES.put(6009, Place.Type.BUS);
        POI_TYPES.put(6513, Place.Type.BUS);
        POI_TYPES.put(6002, Place.Type.TROLLEY);
        POI_TYPES.put(6508, Place.Type.TROLLEY);
        POI_TYPES.put(6006, Place.Type.BOAT);
        POI_TYPES.put(6510, Place.Type.BOAT);
        POI_TYPES.put(6008, Place.Type.TRAIN);
        POI_TYPES.put(6512, Place.Type.TRAIN);
        POI_TYPES.put(6007, Place.Type.TRAIN);
        POI_TYPES.put(6511, Place.Type.TRAIN);
        POI_TYPES.put(6020, Place.Type.FUNICULAR);
    }

    /**
     * Returns the parsed suggestions for the query. The request holds the query text, the
     * requested count and the language, plus lat and lon only when a location is given. Errors
     * from the call or from parsing propagate to the caller.
     */
    public static Suggestion[] getSuggestions(@NonNull String address, @Nullable Location location, int count) throws IOException, JSONException {
        Map<String, Object> data = new HashMap<>();
        data.put("query", address);
        data.put("count", count);
        // Only the language code of the default locale is sent, for example "cs", and not the
        // country.
        data.put("lang", Locale.getDefault().getLanguage());
        if (location != null) {
            data.put("lat", location.getLatitude());
            data.put("lon", location.getLongitude());
        }
        return parse(Backend.call("suggest", data));
    }

    /**
     * Builds one Suggestion per element of the "result" array, in the same order. category, id,
     * source and both suggest rows are read without a default. district, municipality and poiType
     * fall back to null when absent.
     */
    private static Suggestion[] parse(MapAnucStruct parsed) throws JSONException {
        AnucArray array = parsed.getArray("result");
        Suggestion[] results = new Suggestion[array.getLength()];
        for (int i = 0; i < results.length; i++) {
            Suggestion item = new Suggestion();
            results[i] = item;

            AnucStruct resultItem = array.getStruct(i);
            item.category = resultItem.getString("category");

            AnucStruct userData = resultItem.getStruct("userData");
            item.userData = new UserData();
            item.userData.id = userData.getInt("id");
            item.userData.district = userData.getString("district", null);
            item.userData.municipality = userData.getString("municipality", null);
            item.userData.poiType = userData.getString("poiType", null);
            item.userData.source = userData.getString("source");
            item.userData.suggestFirstRow = userData.getString("suggestFirstRow");
            item.userData.suggestSecondRow = userData.getString("suggestSecondRow");

            // A poiTypeId of 0, whether sent or defaulted, is stored as null. The POI_TYPES lookup
            // in suggestionType then finds nothing for it.
            item.userData.poiTypeId = userData.getInt("poiTypeId", 0);
            if (item.userData.poiTypeId == 0)
                item.userData.poiTypeId = null;

            // NaN marks a missing coordinate. If either coordinate is missing, the whole parse
            // fails with JSONException; the item is not skipped.
            item.userData.latitude = userData.getDouble("latitude", Double.NaN);
            if (Double.isNaN(item.userData.latitude)) throw new JSONException("Couldn't parse latitude");
            item.userData.longitude = userData.getDouble("longitude", Double.NaN);
            if (Double.isNaN(item.userData.longitude)) throw new JSONException("Couldn't parse longitude");
        }
        return results;
    }

    /**
     * Classifies a suggestion. The id table wins first, so poiTypeId 6008 returns TRAIN whatever
     * the category is. Otherwise the category decides, and it must be non-null because equals is
     * called on it. For "traffic_cz" the text checks run in a fixed order, so a type containing
     * both a train phrase and a tram phrase yields TRAIN.
     */
    @NonNull
    public static Place.Type suggestionType(Suggestion suggestion) {
        String category = suggestion.category;
        String rawType = suggestion.userData.poiType;
        Integer id = suggestion.userData.poiTypeId;

        if (POI_TYPES.containsKey(id))
            return POI_TYPES.get(id);

        if (category.equals("traffic_cz")) {
            // A transit suggestion without a textual type cannot be narrowed further.
            if (rawType == null) return Place.Type.UNKNOWN;
            if (rawType.contains("Vlaková stanice") || rawType.contains("Vlaková zastávka")) return Place.Type.TRAIN;
            if (rawType.contains("Stanice metra A")) return Place.Type.METRO_A;
            if (rawType.contains("Stanice metra B")) return Place.Type.METRO_B;
            if (rawType.contains("Stanice metra C")) return Place.Type.METRO_C;
            if (rawType.contains("Zastávka tramvaje")) return Place.Type.TRAM;
            if (rawType.contains("Zastávka trolejbusu")) return Place.Type.TROLLEY;
            if (rawType.contains("Stanice lanovky")) return Place.Type.FUNICULAR;
            if (rawType.contains("Autobusové nádraží") || rawType.contains("Zastávka autobusu")) return Place.Type.BUS;
            if (rawType.contains("Přívoz")) return Place.Type.BOAT;
            return Place.Type.UNKNOWN;
        }
        else if (category.equals("address_cz"))
            return Place.Type.ADDRESS;
        else if (category.equals("street_cz"))
            return Place.Type.STREET;
        else if (category.equals("premise"))
            return Place.Type.BUSINESS;
        else if (category.equals("municipality_cz"))
            return Place.Type.MUNICIPALITY;
        else if (category.equals("ward_cz"))
            return Place.Type.MUNICIPALITY_PART;
        else if (category.equals("basepoi") || category.equals("poi_cz"))
            return Place.Type.POI_UNKNOWN;

        // Any category not matched above is printed to standard output, and the suggestion falls
        // back to UNKNOWN.
        System.out.println(category);
        return Place.Type.UNKNOWN;
    }

}
