/*
 * Uploads one fixed string as the request body. The constructor rejects null data,
 * fillRequestHeaders declares the content type and the byte length, prepareConnection refuses
 * calls that send no output, and flush writes those same bytes. The inherited query handling still
 * appends any params to the URL.
 */
package cz.obrirel.anuc.connectionwrapper;

import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class StringDataUploadConnectionWrapper extends BasicHttpConnectionWrapper {

    private static final String LOGTAG = "StringDataUploadConnectionWrapper";

    private String mData;
    private String mContentType;

    public StringDataUploadConnectionWrapper(String data, String contentType)
            throws AnucDataException {
        if (data == null) {
            throw new AnucDataException("Data can't be null. " +
                    "Maybe you want to send empty string?", null);
        }

        this.mData = data;
        this.mContentType = contentType;
    }

    @Override
    public void fillRequestHeaders(Map<String, String> initHeaders,
                                   Map<String, String> usingHeaders) {
        super.fillRequestHeaders(initHeaders, usingHeaders);
        // The length counts bytes in the platform default charset, the same encoding flush writes,
        // so the two match; with UTF-8 as default, "é" gives 2, not 1.
        initHeaders.put("Content-Length", Integer.toString(this.mData.getBytes().length));
        initHeaders.put("Content-Type", this.mContentType);
    }

    @Override
    public void flush(OutputStream outputStream) throws IOException {
        if (this.mData != null) {
            outputStream.write(this.mData.getBytes());
        }
    }

    @Override
    public HttpURLConnection prepareConnection(String urlString, String method, boolean hasOutput)
            throws AnucConnectionException {
        // A call with hasOutput false fails here before any URL is opened, whatever the method
        // name is.
        if (!hasOutput) {
            throw new AnucConnectionException(
                    "Unsupported method type, "
                            + "StringDataUploadConnectionWrapper supports only POST and PUT "
                            + "or method that send data given method is "
                            + method, null);
        } else {
            return super.prepareConnection(urlString, method, hasOutput);
        }
    }
}
