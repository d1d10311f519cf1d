/*
 * Builds a bug report from an email, free text, an optional screenshot and the current search
 * options, and posts it through ApiClient to the bugreport endpoint. sendReport runs the
 * background method on the calling thread and rethrows the IOException that method returns as its
 * result.
 */
package app.exceptions;

import android.os.AsyncTask;

import org.apache.commons.io.IOUtils;
import app.util.SearchUrlBuilder;

import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BugReportTask extends AsyncTask {
	private final String email;
	private final String screenshotPath;
	private final SearchOptions options;
	private final String text;

	public BugReportTask(String description, String email, String text, String screenshotPath, SearchOptions options) {
		this.email = email;
		this.text = text;
		this.screenshotPath = screenshotPath;
		this.options = options;
	}

	/**
	 * Reads the whole file into memory. closeQuietly runs in finally, so the stream is closed
	 * whether reading succeeds or throws, and the null left when the FileInputStream constructor
	 * fails is tolerated.
	 */
	private static byte[] readFile(String path) throws IOException {
		BufferedInputStream inputStream = null;

		try {
			inputStream = new BufferedInputStream(new FileInputStream(path));
			return IOUtils.toByteArray(inputStream);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	private MapAnucStruct buildReport() throws IOException {
		Map<String, Object> data = new HashMap<>();
		data.put("email", email);
		data.put("project", "pubtran");
		data.put("host", "transit.example/timetables");
		// With no search options, the url entry is an empty string rather than absent.
		data.put("url", options != null ? SearchUrlBuilder.buildUrl(options, false, false) : "");

		// Without a screenshot, the data map has no attachments key. A screenshot that cannot be
		// read aborts the whole report with an IOException.
		if (screenshotPath != null) {
			Map<String, Object> attachment = new HashMap<>();
			attachment.put("filename", "screenshot.jpg");
			attachment.put("content", readFile(screenshotPath));
			data.put("attachments", new Object[] { attachment });
		}

		Map<String, Object> request = new HashMap<>();
		request.put("text", text);
		request.put("data", data);
		return ApiClient.post("bugreport", request);
	}

	public void sendReport() throws Exception {
		Object result = doInBackground();

		if (result instanceof Exception)
			throw (Exception) result;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		try {
			buildReport();
		} catch (IOException e) {
			e.printStackTrace();
			return e;
		}

		return new Object();
	}
}
