package app.util;

import p7.b0_2;

/**
 * Wraps a body and reports the cumulative bytes read through its source to a listener.
 */
public class ProgressResponseBody extends b7.e0_2 {

    private final b7.e0_2 body;
    private final ProgressListener listener;
    private p7.g_2 bufferedSource;

    public ProgressResponseBody(b7.e0_2 body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public b7.x_2 h() {
        return body.h();
    }

    @Override
    public long f() {
        return body.f();
    }

    @Override
    public p7.g_2 L() {
        // Created once and cached, so every reader goes through the same counting wrapper and the
        // running total is never reset.
        if (bufferedSource == null) {
            bufferedSource = p7.o_2.b(source(body.L()));
        }
        return bufferedSource;
    }

    private b0_2 source(b0_2 delegate) {
        return new p7.j_2(delegate) {
            long totalBytesRead = 0L;
            @Override
            public long j0(p7.e_2 sink, long byteCount) {
                long bytesRead = super.j0(sink, byteCount);
                // -1 means this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Called on the reading thread for every read, including the final one with done
                // true. Reads of 8192, 8192 and 100 bytes, then -1, report 8192, 16384, 16484, and
                // then 16484 with done.
                listener.onProgress(totalBytesRead, body.f(), bytesRead == -1);
                return bytesRead;
            }
        };
    }

    public interface ProgressListener {
        void onProgress(long progress, long total, boolean done);
    }
}
