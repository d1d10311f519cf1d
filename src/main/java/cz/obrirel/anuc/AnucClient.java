package cz.obrirel.anuc;

import android.annotation.SuppressLint;
import android.util.Log;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.exceptions.AnucHttpException;
import cz.obrirel.anuc.exceptions.AnucHttpHeadersException;
import cz.obrirel.anuc.exceptions.AnucHttpStatusException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class AnucClient {

	static String LOGTAG = "AnucClient";

	private Map<String, List<String>> mResponseHeaders;
	private HashMap<String, String> mResponseCookies;

	private HashMap<String, String> mRequestCookies = new HashMap<String, String>();
	private HashMap<String, String> mRequestProperties = new HashMap<String, String>();

	private boolean mCanceled;
	private AnucConfig mConfiguration;
	private AbstractConnectionWrapper mConnectionWrapper;
	private AbstractDataUnmarschaller mDataUnmarschaller;

	/**
	 * Creates new HTTP Client with specified ConnectionWrapper and DataUnmarschaller.
	 *
	 * @param connectionWrapper custom connection wrapper
	 * @param dataUnmarschaller  Custom data parser
	 */
	public AnucClient(AbstractConnectionWrapper connectionWrapper,
		AbstractDataUnmarschaller dataUnmarschaller) {
		this(null, connectionWrapper, dataUnmarschaller);
	}

	/**
	 * Creates new HTTP Client with specified configuration, ConnectionWrapper and DataUnmarschaller.
	 *
	 * @param config            Configuration
	 * @param connectionWrapper custom connection wrapper
	 * @param dataUnmarschaller Custom data parser
	 */
	public AnucClient(AnucConfig config, AbstractConnectionWrapper connectionWrapper,
		AbstractDataUnmarschaller dataUnmarschaller) {
		mConfiguration = config;
		mConnectionWrapper = connectionWrapper;
		mDataUnmarschaller = dataUnmarschaller;
	}

	/**
	 * Close http response cache.
	 */
	public static void closeHttpCache() {
		// Reflection lets this load where HttpResponseCache is absent. Any failure only logs a
		// warning.
		try {
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("close").invoke(null);
		} catch (Exception e) {
			Log.w(LOGTAG, "Http response cache not available");
		}
	}

	/**
	 * Get string representation of cookies map.
	 *
	 * @param cookies cookies map
	 * @return string value of cookies
	 */
	public static String cookiesToString(HashMap<String, String> cookies) {
		// Example: {a=1, b=2} gives "a=1;b=2;", with a trailing semicolon and no spaces. Order
		// follows HashMap iteration.
		StringBuilder cookieStr = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			cookieStr.append(cookie.getKey());
			cookieStr.append("=");
			cookieStr.append(cookie.getValue());
			cookieStr.append(";");
		}
		return cookieStr.toString();
	}

	/**
	 * Delete http cache.
	 */
	public static void deleteHttpCache() {
		try {
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("delete").invoke(null);
		} catch (Exception e) {
			Log.w(LOGTAG, "Http response cache not available");
		}
	}

	/**
	 * Enable http response cache.
	 */
	public static void enableHttpCache(String cacheDir, long maxSize) {
		try {
			File httpCacheDir = new File(cacheDir);
			Class
				.forName("android.net.http.HttpResponseCache")
				.getMethod("install", File.class, long.class)
				.invoke(null, httpCacheDir, maxSize);
		} catch (Exception e) {
			Log.w(LOGTAG, "Http response cache not available");
		}
	}

	/**
	 * Parse cookies from connection response header.
	 *
	 * @param connection connection
	 * @return map of cookies
	 */

	public static HashMap<String, String> getCookiesFromConnection(URLConnection connection) {
		// Only the part before the first ';' is used, so attributes like Path are dropped. "id=5;
		// Path=/" gives id to "5", "flag" gives flag to "", and "t=a=b" splits into three parts
		// and is skipped. A later cookie with the same name overwrites an earlier one.
		Map<String, List<String>> header = connection.getHeaderFields();
		HashMap<String, String> cookies = new HashMap<String, String>();

		List<String> cookiesHeader = header.get("Set-Cookie");
		if (cookiesHeader != null && !cookiesHeader.isEmpty()) {
			for (String cookie : cookiesHeader) {
				String split[] = cookie.split(";");
				if (split.length > 0) {
					String cookieAndValue[] = split[0].split("=");
					if (cookieAndValue.length == 2) {
						cookies.put(cookieAndValue[0], cookieAndValue[1]);
					} else if (cookieAndValue.length == 1) {
						cookies.put(cookieAndValue[0], "");
					} else {
						Log.w(LOGTAG, "Bad cookie: " + cookieAndValue);
					}
				}
			}
		}

		return cookies;
	}

	/**
	 * Set cookies and request properties in connection.
	 *
	 * @param connection connection
	 * @return ready to use connection
	 */
	private HttpURLConnection prepareConnection(HttpURLConnection connection) {

		// The wrapper fills first, so the unmarschaller wins on a shared key. Both maps persist
		// across attempts and calls. mConfiguration must be set, which call() ensures.
		mConnectionWrapper.fillRequestHeaders(mRequestProperties, mRequestCookies);
		mDataUnmarschaller.fillRequestHeaders(mRequestProperties, mRequestCookies);

		if (mRequestCookies != null && !mRequestCookies.isEmpty()) {
			String cookies = cookiesToString(mRequestCookies);
			// Replaces any "Cookie" property added through addRequestProperty(), but only when
			// cookies exist.
			mRequestProperties.put("Cookie", cookies);
		}

		for (Map.Entry<String, String> requestProperty : mRequestProperties.entrySet()) {
			connection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
		}

        /* set instance FollowRedirect */
		connection.setInstanceFollowRedirects(mConfiguration.getFollowRedirects());
		return connection;
	}

	/**
	 * Add cookie to request.
	 *
	 * @param name  name of cookie
	 * @param value value of cookie
	 */
	public void addRequestCookie(String name, String value) {
		// Recreated here after clearRequestCookies() has set the map to null.
		if (mRequestCookies == null) {
			mRequestCookies = new HashMap<String, String>();
		}
		mRequestCookies.put(name, value);
	}

	/**
	 * Add request property (do not use this method for the Cookie property).
	 *
	 * @param name  name of property
	 * @param value value of property
	 */
	public void addRequestProperty(String name, String value) {
		mRequestProperties.put(name, value);
	}

	/**
	 * Make and execute http request and return unmarschalled data from response.
	 * <p/>
	 * Most of possible errors are automatically solved by reattempting request (see {@link
	 * AnucConfig})
	 * <p/>
	 * When all attempts fail, an {@link AnucException} is thrown.
	 *
	 * @param url      url path
	 * @param method   HTTP method {GET, POST, PUT, DELETE}
	 * @param doOutput set to true if you want to send data (applicable only on POST, PUT)
	 * @param params   Pairs of parameters to send
	 * @return Result contain data from HTTP response and connection status.
	 * @throws AnucException
	 */
	public CallResponse call(
		String url,
		String method,
		boolean doOutput,
		AnucPair[] params) throws AnucException {
		// mCanceled is never reset, so a cancelled client refuses all later calls.
		if (isCanceled()) {
			throw new AnucException("Request was cancelled before AnucClient.call()");
		}

		// Keeps a failing call from exposing the previous call's cookies.
		clearResponseCookies();

		int attemptCnt = 0;

		if (mConfiguration == null) {
			mConfiguration = new AnucConfig();
		}

		mConnectionWrapper.setConfiguration(mConfiguration);
		mConnectionWrapper.setParams(params);

		// These stay in the result only when no attempt succeeds without throwing. With mAttempts
		// below 1 the loop runs once, and a caught failure falls through to a response with null
		// data.
		int responseCode = 0;
		String responseMessage = "";
		ResponseData responseData = null;
		boolean success = false;

		// Failures before the last attempt disconnect and retry at once, with no delay. On the
		// last attempt they are rethrown.
		do {
			attemptCnt++;
			HttpURLConnection connection = null;
			try {
				/* open connection + set HTTP method */
				connection = mConnectionWrapper.prepareConnection(url, method, doOutput);

				/* add headres and cookies to connection */
				prepareConnection(connection);

				/* flush data */
				if (doOutput) {
					OutputStream os = null;
					// A size of 0 or less uses BufferedOutputStream's default buffer.
					if (mConfiguration.mBufferSize > 0) {
						os = new BufferedOutputStream(
							connection.getOutputStream(),
							mConfiguration.mBufferSize);
					} else {
						os = new BufferedOutputStream(connection.getOutputStream());
					}
					// Checked after the output stream opens, so no body is written once cancelled.
					if (isCanceled()) {
						throw new AnucCancelException(
							"Request was called before ConnectionWrapper.flush()");
					}
					mConnectionWrapper.doFlush(os);
					// Pushes the buffered body out before getResponseCode() reads the reply. The
					// stream is left open.
					os.flush();
				}

				/* Get status and headers */
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				String contentType = connection.getContentType();
				// Stored before the checks, so the getters show them even when this attempt then
				// fails.
				mResponseCookies = getCookiesFromConnection(connection);
				mResponseHeaders = connection.getHeaderFields();

				/* check HTTP status and unmarschall data */
				if (mConnectionWrapper.checkHttpStatus(responseCode, responseMessage) &&
					mConnectionWrapper.checkContentType(contentType)) {

					// Check order: wrapper status and type, wrapper headers, unmarschaller status
					// and type, unmarschaller headers. Forcing attemptCnt to the maximum makes the
					// catch rethrow instead of retry.
					if (!mConnectionWrapper
						.checkResponseHeaders(mResponseHeaders, mResponseCookies)) {
						if (!mConfiguration.mKeepAlive) {
							connection.disconnect();
						}
						attemptCnt = mConfiguration.mAttempts;
						throw new AnucHttpHeadersException(mResponseHeaders);
					}

					if (mDataUnmarschaller.checkHttpStatus(responseCode, responseMessage) &&
						mDataUnmarschaller.checkContentType(contentType)) {

						if (!mDataUnmarschaller
							.checkResponseHeaders(mResponseHeaders, mResponseCookies)) {
							if (!mConfiguration.mKeepAlive) {
								connection.disconnect();
							}
							attemptCnt = mConfiguration.mAttempts;
							throw new AnucHttpHeadersException(mResponseHeaders);
						}

						String contentEncoding = connection.getHeaderField("Content-encoding");
						InputStream in = null;
						BufferedInputStream bin = null;

						// getInputStream() throws for codes of 400 and above, so their body is
						// read from the error stream.
						if (responseCode >= 400) {
							in = connection.getErrorStream();
						} else {
							in = connection.getInputStream();
						}

						if (mConfiguration.mBufferSize > 0) {
							bin = new BufferedInputStream(in, mConfiguration.mBufferSize);
						} else {
							bin = new BufferedInputStream(in);
						}

						// This is the last cancel checkpoint. A cancel during parsing depends on
						// the unmarschaller's own cancel().
						if (isCanceled()) {
							throw new AnucCancelException(
								"Request was cancelled before DataUnmarschaller.unmarschallData()");
						}

						responseData = mDataUnmarschaller.doUnmarschallData(bin, contentEncoding);
						// With keep-alive the connection stays open for reuse.
						if (!mConfiguration.mKeepAlive) {
							connection.disconnect();
						}
						success = true;
					} else { // data unmarschaller error (http status code, content type), reattempted
						throw new AnucHttpStatusException(
							responseCode,
							responseMessage,
							contentType);
					}
				} else { // connection wrapper error (http status code, content type)
					if (!mConfiguration.mKeepAlive) {
						connection.disconnect();
					}
					// Rejection by the connection wrapper is final and is not retried.
					attemptCnt = mConfiguration.mAttempts;
					throw new AnucHttpStatusException(responseCode, responseMessage, contentType);
				}
			} catch (IOException e) {
				/* close connection */
				if (connection != null) {
					// Error paths always disconnect, even with keep-alive.
					connection.disconnect();
				}

				if (attemptCnt == mConfiguration.mAttempts) {
					String message = String
						.format("AnucConnectionException after all attempts (%d): %s", attemptCnt,
							e.toString());
					Log.w(LOGTAG, message);
					throw new AnucConnectionException(message, e);
				}
			} catch (AnucConnectionException e) {
				/* close connection */
				if (connection != null) {
					connection.disconnect();
				}
				// Rewrapped so the message carries the attempt count.
				if (attemptCnt == mConfiguration.mAttempts) {
					String message = String.format("AnucConnectionException after all attempts (%d): %s",
						attemptCnt, e.toString());
					Log.w(LOGTAG, message);
					throw new AnucConnectionException(message, e);
				}
			} catch (AnucDataException e) {
				/* close connection */
				if (connection != null) {
					connection.disconnect();
				}
				if (attemptCnt == mConfiguration.mAttempts) {
					String message = String
						.format("AnucDataException after all attempts (%d): %s", attemptCnt,
							e.toString());
					Log.w(LOGTAG, message);
					throw new AnucDataException(message, e);
				}
			} catch (AnucHttpException e) {
				/* close connection */
				if (connection != null) {
					connection.disconnect();
				}

				if (attemptCnt == mConfiguration.mAttempts) {
					String message = String
						.format("AnucHttpException after all attempts (%d): %s", attemptCnt,
							e.toString());
					Log.w(LOGTAG, message);
					// Rethrown as is, so the status fields reach the caller unchanged.
					throw e;
				}
			} catch (AnucCancelException e) {
				/* close connection */
				if (connection != null) {
					connection.disconnect();
				}
				// Cancellation is never retried.
				Log.d(LOGTAG, e.toString());
				throw e;
			}

		} while (!success && attemptCnt <= mConfiguration.mAttempts);

		return new CallResponse(responseData, responseCode, responseMessage);
	}

	/**
	 * This call performs request cancellation and delegates the cancel event to the
	 * ConnectionWrapper and DataUnmarschaller implementations.
	 */
	public synchronized void cancel() {
		// Synchronized with isCanceled() so the worker sees a flag set from another thread. The
		// cancel is forwarded so a blocking step in progress can stop.
		mCanceled = true;
		if (mConnectionWrapper != null) {
			mConnectionWrapper.cancel();
		}
		if (mDataUnmarschaller != null) {
			mDataUnmarschaller.cancel();
		}
	}

	/**
	 * Remove all cookies added to connection.
	 */
	public void clearRequestCookies() {
		// Uses null rather than clear(). addRequestCookie() recreates the map and
		// prepareConnection() skips a null one.
		mRequestCookies = null;
		mRequestProperties.remove("Cookie");
	}

	/**
	 * Remove all set request properties.
	 */
	public void clearRequestProperties() {
		if (mRequestProperties != null) {
			mRequestProperties.clear();
		}
	}

	/**
	 * Resets response cookies.
	 * <p/>
	 * This method is automatically called when new http request is called.
	 */
	public void clearResponseCookies() {
		mResponseCookies = null;
	}

	/**
	 * Make any HTTP request with specified method.
	 */
	public CallResponse customRequest(
		String url,
		String method,
		boolean doOutput,
		AnucPair... params) throws AnucException {
		return call(url, method, doOutput, params);
	}

	/**
	 * Delete HTTP request.
	 */
	public CallResponse delete(String url, AnucPair... params) throws AnucException {
		return call(url, "DELETE", false, params);
	}

	/**
	 * Get HTTP request.
	 */
	public CallResponse get(String url, AnucPair... params) throws AnucException {
		return call(url, "GET", false, params);
	}

	/**
	 * Returns map of request properties and cookies which was set in connection.
	 *
	 * @return map of request properties
	 */
	public HashMap<String, String> getRequestProperties() {
		// Returns the live map, which includes the Cookie entry added during a call.
		return mRequestProperties;
	}

	/**
	 * Returns all cookies retrieved from last HTTP response.
	 *
	 * @return map of cookies
	 */
	public HashMap<String, String> getResponseCookies() {
		return mResponseCookies;
	}

	/**
	 * Returns all headers from last HTTP response.
	 *
	 * @return map of header fields
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return mResponseHeaders;
	}

	/**
	 * Returns cancelation status.
	 * <p/>
	 * If request was canceled, returns true
	 *
	 * @return true if cancelled
	 */
	public synchronized boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * Post HTTP request.
	 */
	public CallResponse post(String url, AnucPair... params) throws AnucException {
		return call(url, "POST", true, params);
	}

	/**
	 * Put HTTP request.
	 */
	public CallResponse put(String url, AnucPair... params) throws AnucException {
		return call(url, "PUT", true, params);

	}

	/**
	 * Set complete cookie string from map of cookies.
	 *
	 * @param cookies cookies map
	 */
	public void setRequestCookies(HashMap<String, String> cookies) {
		// Keeps the caller's map itself, so later addRequestCookie() calls write into it.
		mRequestCookies = cookies;
	}

}
