/*
 * Sends a user feedback report through the "bugreport" backend call. It carries the text, the
 * email, a fixed project and host, a search URL built from the search options, and optionally a
 * screenshot read from disk as an attachment. doInBackground returns an IOException as its result
 * and a plain Object on success. hackDoInBackground runs it on the caller's thread and rethrows
 * the failure.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;

import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.FeedbackUtils;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class SendFeedbackTask extends AsyncTask<Void, Void, Object> {
    private final String email;
    private final String text;
    private final String screenshotPath;
    private final SearchOptions options;

    public SendFeedbackTask(String subject, String email, String text, String screenshotPath, SearchOptions options) {
        this.email = email;
        this.text = text;
        this.screenshotPath = screenshotPath;
        this.options = options;
    }

    public void hackDoInBackground() throws Exception {
        Object o = this.doInBackground();
        if (o instanceof Exception)
            throw (Exception)o;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            this.send();
        } catch (IOException e) {
            e.printStackTrace();
            return e;
        }
        // Any non-exception object marks success; the backend reply is discarded.
        return new Object();
    }

    private MapAnucStruct send() throws IOException {
        Map<String, Object> data = new HashMap<>();
        Object[] attach;

        data.put("email", this.email);
        data.put("project", "pubtran");
        data.put("host", "pubtran.example/jizdnirady");
        // Without search options, an empty URL is sent.
        data.put("url", this.options != null ? FeedbackUtils.createSearchUrl(this.options) : "");

        // With a screenshot path, a single attachment named screenshot.jpg carries the raw file
        // bytes; without one, the attachments key is left out.
        if (this.screenshotPath != null) {
            Map<String, Object> file;
            attach = new Object[1];
            data.put("attachments", attach);

            file = new HashMap<>();
            attach[0] = file;
            file.put("filename", "screenshot.jpg");
            file.put("content", readFileBytes(this.screenshotPath));
        }

        Map<String, Object> req = new HashMap<>();
        req.put("text", this.text);
        req.put("data", data);
        return Backend.call("bugreport", req);
    }

    /**
     * Reads the whole file into memory, and the finally block closes the stream whether reading
     * succeeds or fails.
     */
    private static byte[] readFileBytes(String filePath) throws IOException {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(filePath));
            return IOUtils.toByteArray(stream);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
}
