/*
 * Serializes SearchOptions into the search URL that IntentParser reads back. The path holds the
 * two places as source:id:encoded point joined by "->", then the time with a :d or :a suffix.
 * Optional via, direct and transport-mode parameters follow as a query. With fullUrl, the fixed
 * site prefix is prepended and the result goes through URL and URI for percent-encoding.
 */
package app.util;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class SearchUrlBuilder {

    public static String buildUrl(SearchOptions options, boolean fullUrl, boolean includeSearchIndex) {
        StringBuilder url = new StringBuilder();

        // Without fullUrl the text has no protocol, so new URL below throws and the unencoded path
        // is returned as it is.
        if (fullUrl) url.append("https://www.obrirel.cz/jizdnirady");

        // includeSearchIndex inserts /detail/ followed by the index before the places.
        if (includeSearchIndex) {
            url.append("/detail/");
            url.append(options.searchIndex);
        }

        url.append("/");

        appendPlace(options.getStart(), url);

        url.append("->");

        appendPlace(options.getEnd(), url);

        url.append("/");

        url.append(TimeUtils.formatIsoDateTime(options.getTimeMillis()));

        url.append(":");
        url.append(options.isDeparture() ? "d" : "a");
        url.append("?");

        if (options.getVia() != null) {
            url.append("v=");
            appendPlace(options.getVia(), url);
            url.append("&");
        }

        if (options.onlyDirect()) {
            url.append("t=0&");
        }

        List<SearchOptions.TransportMode> types = options.getDisabledTransportModes();
        // Bits 1–64 are set for each enabled mode, and 128, 256 and 512 for the accessible,
        // baby-carriage and bike filters. The value 127 means all modes are on with no filter, and
        // it is left out. For example, METRO disabled alone gives o=119.
        int o = 0;
        if (!types.contains(SearchOptions.TransportMode.BUS)) o |= 1;
        if (!types.contains(SearchOptions.TransportMode.FUNICULAR)) o |= 2;
        if (!types.contains(SearchOptions.TransportMode.BOAT)) o |= 4;
        if (!types.contains(SearchOptions.TransportMode.METRO)) o |= 8;
        if (!types.contains(SearchOptions.TransportMode.TRAIN)) o |= 16;
        if (!types.contains(SearchOptions.TransportMode.TRAM)) o |= 32;
        if (!types.contains(SearchOptions.TransportMode.TROLLEY)) o |= 64;
        if (options.onlyAccessible()) o |= 128;
        if (options.onlyBabyCarriage()) o |= 256;
        if (options.onlyBike()) o |= 512;

        if (o != 127) {
            url.append("o=");
            url.append(o);
            url.append("&");
        }

        // Drops a trailing separator, e.g. "…:d?" becomes "…:d" when no parameter was added, and
        // "…?t=0&" becomes "…?t=0".
        char lastChar = url.charAt(url.length() - 1);
        if (lastChar == '&' || lastChar == '?') {
            url.deleteCharAt(url.length() - 1);
        }

        URL rawUrl = null;
        try {
            rawUrl = new URL(url.toString());
            // The multi-argument URI constructor quotes characters not allowed in each component,
            // such as spaces or the ">" of the place separator.
            return new URI(rawUrl.getProtocol(), rawUrl.getUserInfo(), rawUrl.getHost(),
                    rawUrl.getPort(), rawUrl.getPath(), rawUrl.getQuery(), rawUrl.getRef()).toString();
        } catch (MalformedURLException | URISyntaxException e) {
            return url.toString();
        }
    }

    /**
     * Writes source:id:point, with an empty id when the place has none. The coordinates are
     * GeoCodec-encoded as a one-point list, which matches what parseUrlPlace decodes.
     */
    private static void appendPlace(Place place, StringBuilder url) {
        List<Point> points = new ArrayList<>();
        points.add(new Point(place.getLat(), place.getLon()));
        url.append(place.getSource());
        url.append(":");
        url.append(place.getId() == null ? "" : place.getId());
        url.append(":");
        url.append(GeoCodec.encode(points));
    }
}
