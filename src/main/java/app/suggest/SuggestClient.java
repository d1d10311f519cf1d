/*
 * Queries a remote suggest endpoint for place autocompletion and turns the reply into SuggestItem
 * objects, which toPlaceType then classifies as Place.Type values. suggest builds the request
 * parameters, posts them through ApiClient and hands the returned structure to parseResults.
 * parseResults fills one item per result entry and rejects any entry without coordinates.
 * toPlaceType first looks up the numeric POI type id in a static table filled once at class load,
 * then falls back to the category string and, for transit entries, to substrings of the POI type
 * text.
 */
package app.suggest;

import android.location.Location;

import app.exceptions.ApiClient;
import app.util.AppUtils;

import cz.dalretra.pubtran.domain.Place;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class SuggestClient {
    /**
     * Raw map from boxed Integer ids to Place.Type, read by toPlaceType; a null poiTypeId finds no
     * entry because no null key is ever put.
     */
    private static final Map typeByPoiCode = new HashMap();

    public SuggestClient() {
        super();
    }

    /**
     * Network failures surface as IOException and malformed replies as JSONException; limit is
     * sent as the requested count.
     */
    public static SuggestItem[] suggest(String query, Location userLoc, int limit) throws IOException, JSONException {
        Map params = new HashMap<>();
        params.put("query", query);
        params.put("count", limit);
        // All wanted categories go in a single value, separated by '|'.
        params.put("category", "municipality|street|address|poi|area|firm|pubt");
        params.put("lang", AppUtils.getLanguage());
        // Coordinates are sent only when a location is known, so a null userLoc gives a query
        // without position.
        if (userLoc != null) {
            params.put("lat", userLoc.getLatitude());
            params.put("lon", userLoc.getLongitude());
        }

        MapAnucStruct result = ApiClient.post("suggest", params);
        return parseResults(result);
    }

    /**
     * Each element of the "result" array becomes one SuggestItem in the same order, and an empty
     * array yields a zero-length result. One bad entry throws and discards the whole batch, since
     * nothing is returned early.
     */
    private static SuggestItem[] parseResults(MapAnucStruct root) throws JSONException {
        AnucArray itemArray = root.getArray("result");
        int count = itemArray.getLength();
        SuggestItem[] items = new SuggestItem[count];
        for (int i = 0; i < count; ++i) {
            SuggestItem item = new SuggestItem();
            items[i] = item;
            AnucStruct json = itemArray.getStruct(i);

            item.category = json.getString("category");
            AnucStruct map = json.getStruct("userData");
            item.userData = new SuggestUserData();
            item.userData.id = map.getInt("id");
            // Optional text fields default to null, while fields read without a default are
            // treated as required.
            item.userData.district = map.getString("district", null);
            item.userData.municipality = map.getString("municipality", null);
            item.userData.poiType = map.getString("poiType", null);
            item.userData.source = map.getString("source");
            item.userData.suggestFirstRow = map.getString("suggestFirstRow");
            item.userData.suggestSecondRow = map.getString("suggestSecondRow");
            // A missing id and an id of 0 both end up null, so such items never match the type
            // table.
            item.userData.poiTypeId = map.getInt("poiTypeId", 0);
            if (item.userData.poiTypeId == 0) {
                item.userData.poiTypeId = null;
            }

            // NaN serves as the missing marker, so an absent or unparsable latitude fails the
            // whole parse rather than leaving a bogus coordinate.
            item.userData.latitude = map.getDouble("latitude", Double.NaN);
            if (Double.isNaN(item.userData.latitude)) {
                throw new JSONException("Couldn't parse latitude");
            }

            item.userData.longitude = map.getDouble("longitude", Double.NaN);
            if (Double.isNaN(item.userData.longitude)) {
                throw new JSONException("Couldn't parse longitude");
            }
        }

        return items;
    }

    /**
     * category must be non-null because equals is called on it. A table hit wins over everything
     * else: id 6001 gives BUS whatever the category says. Otherwise the category decides, and
     * "traffic_cz" entries are classified by substrings of poiType tested in a fixed order, so the
     * first match wins.
     */
    public static Place.Type toPlaceType(SuggestItem suggest) {
        String category = suggest.category;
        String poiType = suggest.userData.poiType;
        Integer poiTypeId = suggest.userData.poiTypeId;
        if (typeByPoiCode.containsKey(poiTypeId)) {
            return (Place.Type)typeByPoiCode.get(poiTypeId);
        } else {
            if (category.equals("traffic_cz")) {
                if (poiType == null) {
                    return Place.Type.UNKNOWN;
                }

                // Train text is tested first, so a poiType naming both a train stop and a metro
                // station yields TRAIN.
                if (!poiType.contains("Vlaková stanice") && !poiType.contains("Vlaková zastávka")) {
                    if (poiType.contains("Stanice metra A")) {
                        return Place.Type.METRO_A;
                    }

                    if (poiType.contains("Stanice metra B")) {
                        return Place.Type.METRO_B;
                    }

                    if (poiType.contains("Stanice metra C")) {
                        return Place.Type.METRO_C;
                    }

                    if (poiType.contains("Zastávka tramvaje")) {
                        return Place.Type.TRAM;
                    }

                    if (poiType.contains("Zastávka trolejbusu")) {
                        return Place.Type.TROLLEY;
                    }

                    if (poiType.contains("Stanice lanovky")) {
                        return Place.Type.FUNICULAR;
                    }

                    // Bus text is tested before ferry text, so a poiType naming both yields BUS.
                    if (!poiType.contains("Autobusové nádraží") && !poiType.contains("Zastávka autobusu")) {
                        if (poiType.contains("Přívoz")) {
                            return Place.Type.BOAT;
                        } else {
                            return Place.Type.UNKNOWN;
                        }
                    } else {
                        return Place.Type.BUS;
                    }
                } else {
                    return Place.Type.TRAIN;
                }
            } else if (category.equals("address_cz")) {
                return Place.Type.ADDRESS;
            } else if (category.equals("street_cz")) {
                return Place.Type.STREET;
            } else if (category.equals("premise")) {
                return Place.Type.BUSINESS;
            } else if (category.equals("municipality_cz")) {
                return Place.Type.MUNICIPALITY;
            } else if (category.equals("ward_cz")) {
                return Place.Type.MUNICIPALITY_PART;
            } else if (!category.equals("basepoi") && !category.equals("poi_cz")) {
                System.out.println(category);
                return Place.Type.UNKNOWN;
            } else {
                return Place.Type.POI_UNKNOWN;
            }
        }
    }

    static {
        // Several ids share one type (6000 and 6506 both map to TRAM), so the table is many-to-one
        // and cannot be inverted.
        typeByPoiCode.put(5310, Place.Type.POI_CAR_SERVICE);
        typeByPoiCode.put(5311, Place.Type.POI_ATM);
        typeByPoiCode.put(5210, Place.Type.POI_BOTANIC_GARDEN);
        typeByPoiCode.put(5313, Place.Type.POI_GAS_STATION);
        typeByPoiCode.put(5211, Place.Type.POI_THEATRE);
        typeByPoiCode.put(1211, Place.Type.POI_HISTORICAL_BUILDING);
        typeByPoiCode.put(5610, Place.Type.POI_MOUNTAIN_SERVICE);
        typeByPoiCode.put(5511, Place.Type.POI_HOTEL);
        typeByPoiCode.put(1212, Place.Type.POI_CASTLE);
        typeByPoiCode.put(1012, Place.Type.POI_BORDER_CROSSING);
        typeByPoiCode.put(1013, Place.Type.POI_BORDER_CROSSING);
        typeByPoiCode.put(1414, Place.Type.POI_CAVE);
        typeByPoiCode.put(1214, Place.Type.POI_CHAPEL);
        typeByPoiCode.put(5512, Place.Type.POI_CAMP);
        typeByPoiCode.put(5515, Place.Type.POI_LIBRARY);
        typeByPoiCode.put(5319, Place.Type.POI_BICICLE);
        typeByPoiCode.put(1217, Place.Type.POI_CHURCH);
        typeByPoiCode.put(5415, Place.Type.POI_POOL);
        typeByPoiCode.put(5611, Place.Type.POI_PHARMACY);
        typeByPoiCode.put(5216, Place.Type.POI_MUSEUM);
        typeByPoiCode.put(5315, Place.Type.POI_SHOPPING);
        typeByPoiCode.put(5613, Place.Type.POI_HOSPITAL);
        typeByPoiCode.put(5112, Place.Type.POI_POLICE);
        typeByPoiCode.put(1411, Place.Type.POI_TOP);
        typeByPoiCode.put(5330, Place.Type.POI_WC);
        typeByPoiCode.put(1230, Place.Type.POI_JEWISH_MONUMENT);
        typeByPoiCode.put(1231, Place.Type.POI_RUIN);
        typeByPoiCode.put(1022, Place.Type.METRO_A);
        typeByPoiCode.put(6000, Place.Type.TRAM);
        typeByPoiCode.put(6506, Place.Type.TRAM);
        typeByPoiCode.put(6001, Place.Type.BUS);
        typeByPoiCode.put(6507, Place.Type.BUS);
        typeByPoiCode.put(6009, Place.Type.BUS);
        typeByPoiCode.put(6513, Place.Type.BUS);
        typeByPoiCode.put(6002, Place.Type.TROLLEY);
        typeByPoiCode.put(6508, Place.Type.TROLLEY);
        typeByPoiCode.put(6006, Place.Type.BOAT);
        typeByPoiCode.put(6510, Place.Type.BOAT);
        typeByPoiCode.put(6008, Place.Type.TRAIN);
        typeByPoiCode.put(6512, Place.Type.TRAIN);
        typeByPoiCode.put(6007, Place.Type.TRAIN);
        typeByPoiCode.put(6511, Place.Type.TRAIN);
        typeByPoiCode.put(6020, Place.Type.FUNICULAR);
    }
}
