/*
 * Wraps an OkHttp ResponseBody to report download progress: source() builds, once, a buffered
 * source over a counting ForwardingSource, so every read by the consumer passes through the
 * counter and calls the listener.
 */
package app.util;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // Cached so that repeated source() calls share one buffer and one running total.
            bufferedSource = Okio.buffer(source(body.source()));
        }
        return bufferedSource;
    }

    private Source source(Source delegate) {
        return new ForwardingSource(delegate) {
            long totalBytesRead = 0L;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // -1 means this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Runs on the reading thread after each read; total is -1 when the length is
                // unknown. Example: reads of 8192 and 100 bytes and then -1 report 8192, 8292, and
                // 8292 with done true.
                listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                return bytesRead;
            }
        };
    }

    public interface ProgressListener {
        void onProgress(long progress, long total, boolean done);
    }
}
