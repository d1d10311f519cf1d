/*
 * Carries the response header map that failed a check; the message embeds the map's toString, so
 * the map must not be null.
 */
package cz.obrirel.anuc.exceptions;

import java.util.List;
import java.util.Map;

public class AnucHttpHeadersException extends AnucHttpException {

    private Map<String, List<String>> mHttpHeaders;

    public AnucHttpHeadersException(Map<String, List<String>> headers) {
        super("Bad http headers: " + headers.toString());

        this.mHttpHeaders = headers;
    }

    public Map<String, List<String>> getHttpHeaders() {
        return mHttpHeaders;
    }
}
