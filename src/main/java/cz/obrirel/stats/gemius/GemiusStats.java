/*
 * Forwards analytics events to a statistics service by starting it with an Intent that carries the
 * identifier, a fixed server prefix and the event encoded as one string. onStart must run first to
 * store the context and identifier. After onStop clears the context, logEvent silently drops
 * events.
 */
package cz.obrirel.stats.gemius;

import android.content.Context;
import android.content.Intent;

import com.gemius.sdk.MobilePlugin;

import cz.obrirel.stats.utils.Data;
import cz.obrirel.stats.utils.Log;

import java.util.Iterator;
import java.util.Map;

public class GemiusStats {

    private static Context sContext;
    public static String IDENTIFIER = null;

    public static void onStart(Context context, String identifier) {
        sContext = context;
        GemiusStats.IDENTIFIER = identifier;
    }

    public static void onStop() {
        sContext = null;
    }

    public static void logEvent(String eventName, Data eventParameters) {
        // Events logged before onStart or after onStop are discarded without error.
        if (IDENTIFIER == null || sContext == null) {
            return;
        }
        Intent gesmiusStatisticService = new Intent(sContext, MobilePlugin.class);
        gesmiusStatisticService.putExtra(MobilePlugin.IDENTIFIER, IDENTIFIER);
        gesmiusStatisticService.putExtra(MobilePlugin.SERVERPREFIX, "scz");
        gesmiusStatisticService.putExtra(MobilePlugin.EXTRAPARAMS, convertMap(eventName, eventParameters));

        sContext.startService(gesmiusStatisticService);
    }

    private static String convertMap(String eventName, Map<String, ?> eventParameters) {
        StringBuilder dataBuilder = new StringBuilder();
        Iterator<?> it = eventParameters.entrySet().iterator();

        final char equals = '=';
        final char delimiter = '|';

        // Builds key=value pairs joined by '|', event first. Entries with null values are skipped
        // but still logged, so event open with {a=1, b=null} gives EVENT=open|a=1 after the trim
        // below.
        dataBuilder.append("EVENT").append(equals).append(eventName).append(delimiter);

        while (it.hasNext()) {
            @SuppressWarnings("unchecked") Map.Entry<String, ?> pairs = (Map.Entry<String, ?>) it.next();
            String valueAsString = null;
            if (pairs.getValue() != null) {
                valueAsString = pairs.getValue().toString();
                dataBuilder.append(pairs.getKey()).append(equals).append(valueAsString).append(delimiter);
            }
            Log.d("GemiusParams", String.format("%s:%s", pairs.getKey(), valueAsString));
        }

        String data = dataBuilder.toString();
        // Drops the trailing delimiter; the EVENT prefix means the string is never empty here.
        if (data.length() > 0) {
            data = data.substring(0, data.length() - 1);
        }
        return data;
    }

}
