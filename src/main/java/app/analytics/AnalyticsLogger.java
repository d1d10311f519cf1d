/*
 * Builds analytics events for searches, connection sharing, pinning, dark mode changes and ticket
 * purchases, and sends them through the stats library. Each public log method flattens its inputs
 * into alternating key and value strings and hands them to logEvent. logEvent creates a named
 * event, attaches the pairs as parameters and logs it. Helper formatters turn search options,
 * places and locations into comma-separated strings with fixed field positions, and timestamps are
 * sent as whole seconds. The class keeps no state of its own.
 */
package app.analytics;

import android.location.Location;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.stats.SznBaseEvent;
import cz.obrirel.stats.SznEvent;
import cz.obrirel.stats.SznStats;

import app.util.AppPrefs;
import app.util.InstallationId;

import java.util.List;

public abstract class AnalyticsLogger {

    /**
     * Joins the ids of the disabled transport modes with commas and no trailing separator, so ids
     * a and b give "a,b"; an empty list yields an empty string.
     */
    private static String formatDisabledModes(SearchOptions searchOptions) {
        List<SearchOptions.TransportMode> disabledModes = searchOptions.getDisabledTransportModes();
        String id = "";
        for (int i = 0; i < disabledModes.size(); i++) {
            id += disabledModes.get(i).id;
            if (i != disabledModes.size() - 1) { // Pokud toto není poslední prvek
                id += ",";
            }
        }
        return id;
    }

    /**
     * Encodes latitude, longitude, accuracy and age as four comma-separated fields, or returns an
     * empty string when no location is known.
     */
    private static String formatLocation(Location location) {
        if (location == null) {
            return "";
        }
        // Integer division truncates the age, so a fix taken 5,500 ms ago is reported as 5
        // seconds.
        long locationAge = (System.currentTimeMillis() - location.getTime()) / 1000; // Věk polohy v sekundách

        // Řetězec obsahující údaje o poloze
        // Formát polí: Zeměpisná šířka (°), Zeměpisná délka (°), Přesnost (m), Stáří polohy (s)
        return location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + "," + locationAge;
    }

    /**
     * Always emits six comma-separated fields: name, id, latitude, longitude, whether the place is
     * the user's own location ("true" or "false"), and the address. A null id, latitude or
     * longitude leaves its field empty rather than dropping it, so the field positions stay fixed.
     */
    private static String formatPlace(Place place, String address) {
        String s = "";
        s += place.getName() + ",";

        if (place.getId() != null) s += place.getId();
        s += ",";

        if (place.getLat() != null) s += place.getLat();
        s += ",";

        if (place.getLon() != null) s += place.getLon();
        s += ",";

        s += place.getType() == Place.Type.MY_LOCATION;
        s += ",";

        s += address;

        return s;
    }


    /**
     * Logs one search with the start, end and optional via place, the requested time and the send
     * time in seconds, the disabled modes, the current location and the installation id. The via
     * place gets an empty address, and a missing via becomes an empty field.
     */
    public static void logSearch(SearchOptions searchOptions, String startAddress, String endAddress, Location myLocation) {
        String disabledModes = formatDisabledModes(searchOptions);
        String locationStr = formatLocation(myLocation);

        logEvent("hledani",
                "odkud", formatPlace(searchOptions.getStart(), startAddress),
                "kam", formatPlace(searchOptions.getEnd(), endAddress),
                "pres", (searchOptions.getVia() == null ? "" : formatPlace(searchOptions.getVia(), "")),
                "kdy", searchOptions.getTimeMillis() / 1000 + "",
                "odjezd_prijezd", searchOptions.isDeparture() ? "odjezd" : "prijezd",
                "zakazane_prostredky", disabledModes,
                "pouze_prima", searchOptions.onlyDirect() + "",
                "cas_hledani", System.currentTimeMillis() / 1000 + "",
                "aktualni_poloha", locationStr,
                "id_instalace", InstallationId.get()
        );
    }


    public static void logSearchSuccess(long searchTime) {
        logEvent("hledani/uspech",
                "jak_dlouho", searchTime + ""
        );
    }

    /**
     * Success and failure are logged under separate event names with the same duration parameter.
     */
    public static void logSearchFailure(long searchTime) {
        logEvent("hledani/chyba",
                "jak_dlouho", searchTime + ""
        );
    }

    public static void logConnectionShare(boolean viaSms, int linesShared) {
        logEvent("sdileni_spojeni",
                "zpusob_sdileni", viaSms ? "sms" : "normalne",
                "pocet_spojeni", linesShared + ""
        );
    }

    public static void logPinConnection(boolean isFromDetail) {
        logEvent("pripnout",
                "z_detailu", isFromDetail ? "ano" : "ne"
        );
    }

    public static void logDarkModeChange(int selectedMode) {
        // Night mode values: -1 follow system, 0 automatic, 1 off, 2 on
        String selectedModeText = "";
        // Any value outside -1 to 2 leaves the text empty, and the event is still sent with an
        // empty new value.
        switch (selectedMode) {
            case 0:
                selectedModeText = "automaticky";
                break;
            case 1:
                selectedModeText = "vypnout";
                break;
            case 2:
                selectedModeText = "zapnout";
                break;
            case -1:
                selectedModeText = "podle_systemu";
                break;
        }

        int abVariant = AppPrefs.getInt("NIGHT_MODE_AB_VARIANT");
        String defaultMode;
        // The reported default depends on the stored A/B variant: 0 maps to the off text, and any
        // other value maps to the automatic text.
        if (abVariant == 0) {
            defaultMode = "vypnout";
        } else {
            defaultMode = "automaticky";
        }

        logEvent("zmena_tmaveho_rezimu",
                "nova_hodnota", selectedModeText,
                "defaultni_hodnota", defaultMode,
                "id_instalace", InstallationId.get()
        );
    }

    public static void logTicketPurchase(String operator) {
        logEvent("nakup_jizdenky",
                "dopravce", operator
        );
    }

    /**
     * Treats args as key, value, key, value. The loop runs args.length / 2 times, so with five
     * args two pairs are added and the unpaired last key is ignored. With no args the event is
     * logged without parameters.
     */
    public static void logEvent(String name, String... args) {
        SznBaseEvent event = SznEvent.INSTANCE.createEvent(name);

        for (int i = 0; i < args.length / 2; i++) {
            String key = args[i * 2];
            String value = args[i * 2 + 1];
            event.addParam(key, value);
        }

        SznStats.INSTANCE.logEvent(event);
    }

}
