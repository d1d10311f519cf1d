/*
 * Sends request parameters as a URL query string, not as a body: setParams packs the pairs once
 * into a cached query, and prepareUrl appends it after a "?" when the connection is prepared.
 * setParams must therefore run before prepareConnection, and flush writes no body.
 */
package cz.obrirel.anuc.connectionwrapper;

import cz.obrirel.anuc.AnucPair;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BasicHttpConnectionWrapper extends AbstractConnectionWrapper {

    private String mQuery;

    private String packPairs(AnucPair[] pairs) throws AnucDataException {
        return AnucPair.buildQuery(pairs);
    }

    private String packParams() throws AnucDataException {
        // An empty array gives a null query, so prepareUrl leaves the URL with no "?".
        if (this.mParams.length > 0) {
            return this.packPairs(this.mParams);
        } else {
            return null;
        }
    }

    public String getQuery() {
        return mQuery;
    }

    @Override
    public void flush(OutputStream outputStream) throws IOException, AnucDataException {

    }

    @Override
    public URL prepareUrl(String urlString) throws MalformedURLException {
        if (this.mQuery != null) {
            urlString += "?" + this.mQuery;
        }
        return super.prepareUrl(urlString);
    }

    @Override
    public void setParams(AnucPair[] params) throws AnucDataException {
        super.setParams(params);
        this.mQuery = this.packParams();
    }

}
