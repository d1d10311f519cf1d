package com.gemius.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * <p>
 * This class creates and sends HTTP request to grid
 * with params provided from instantiating intent.
 * If some parameter is not provided by intent, instance will
 * read it from SharedPreferences.
 * 
 * <p>
 * Server prefix and identifier are required, either in the intent or in SharedPreferences.
 * Optional parameter is {@link #EXTRAPARAMS}. 
 */
public class MobilePlugin extends IntentService {

	private static String TAG = "GemiusMobilePlugin";
	private static String SERVERSUFFIX = ".hit.gemius.pl";
	private static String VERSION = "2.0";
	
	/** Key for SERVERPREFIX parameter */
	public static String SERVERPREFIX = "GemiusServerPrefix";
	/** Key for application Identifier */
	public static String IDENTIFIER = "GemiusIdentifier";
	/** Key for Extra parameters */
	public static String EXTRAPARAMS = "GemiusExtraParams"; 
	/** Key for cookies */
	public static String COOKIESTRING = "GemiusCookieString";
	
	/** Shared preferences file name */
	public static String SHARED_PREFS_NAME = "GemiusSharedPrefs";

	private int screenX;
	private int screenY;
	private int colordepth;
	private String flashVersion;
	private String uuid;

	private final DefaultHttpClient httpClient;

	public MobilePlugin() {
		super(TAG);
		httpClient = new DefaultHttpClient();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The cookie preferences name is set statically, so it must come before the store is
		// constructed for the store to use it.
		PersistentCookieStore.setCookiesPreferancesName(SHARED_PREFS_NAME);
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		// Every request from this client reads and stores cookies through this store.
		httpClient.setCookieStore(myCookieStore);

		Log.i(TAG, "Using version " + VERSION + " of GemiusMobilePlugin");

		// Device properties are read once per service instance and reused by every request in
		// doRequest.
		getSystemProperties();

		// build an useragent,
		// example: MobilePlugin
		// (Linux; U; Android 1.5; GT-I7500; cupcake-deodex-eng 1.0 test-keys)

		String useragent = "MobilePlugin (Linux; U; Android " + Build.VERSION.RELEASE
				+ "; " + Build.MODEL + "; " + Build.DISPLAY + ")";

		// Set on the client parameters, so every request sends this user agent.
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,	useragent);
	}
	
	/**
	 * Fills screen size, colour depth, ANDROID_ID and a flash version string. The flash version
	 * stays "-" when neither package is installed.
	 */
	private void getSystemProperties() {
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenX = display.getWidth();
		screenY = display.getHeight();

		PixelFormat pFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pFormat);
		// Bits per pixel of the display format, e.g. 32 for RGBA_8888.
		colordepth = pFormat.bitsPerPixel;

		uuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ("9774d56d682e549c".equals(uuid)) {
			// ANDROID_ID might not be the best id. Some android devices share
			// the same ANDROID_ID, thus it can be the same for two (or more)
			// devices.
			Log.w(TAG, "This device is using duplicated ANDROID_ID");
		}

		// "-" means no player was found. It is checked below and sent as fv when nothing is
		// installed.
		flashVersion = "-";

		PackageManager pMan = getPackageManager();
		try {
			PackageInfo pInfo = pMan.getPackageInfo("com.adobe.flashplayer", 0);
			flashVersion = pInfo.versionName;
		} catch (NameNotFoundException ignored) {}

		// The second package is tried only when the first was not found. Its version gets a
		// prefix, e.g. "Flashlite 3.1".
		if ("-".equals(flashVersion)) {
			try {
				PackageInfo pInfo = pMan.getPackageInfo("com.htc.flashliteplugin", 0);
				flashVersion = "Flashlite " + pInfo.versionName;
			} catch (NameNotFoundException ignored) {}
		}
	}

	@Override
	public void onDestroy() {
		httpClient.getConnectionManager().shutdown();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		SharedPreferences prefs;
		// The intent may name another preferences file under the key SHARED_PREFS_NAME. Otherwise
		// the default file is used.
		String prefName = intent.getStringExtra(SHARED_PREFS_NAME);
		if (prefName == null) {
			prefName = SHARED_PREFS_NAME;
		}
		prefs = this.getSharedPreferences(prefName, 0);

		// get server prefix
		String serverprefix;
		// For each key the intent value wins, and preferences are only the fallback.
		if (intent.getStringExtra(SERVERPREFIX) != null) {
			serverprefix = intent.getStringExtra(SERVERPREFIX);
		} else {
			serverprefix = prefs.getString(SERVERPREFIX, null);
		}
		// No request is made without both a server prefix and an identifier.
		if (serverprefix == null) {
			Log.e(TAG, "No SERVERPREFIX in preferences or intent. No request made.");
			return;
		}

		// get identifier
		String identifier;
		if (intent.getStringExtra(IDENTIFIER) != null) {
			identifier = intent.getStringExtra(IDENTIFIER);
		} else {
			identifier = prefs.getString(IDENTIFIER, null);
		}
		if (identifier == null) {
			Log.e(TAG, "No IDENTIFIER in preferences or intent. No request made.");
			return;
		}

		// get extra parameters
		String extra;
		if (intent.getStringExtra(EXTRAPARAMS) != null) {
			extra = intent.getStringExtra(EXTRAPARAMS);
		} else {
			extra = prefs.getString(EXTRAPARAMS, null);
		}
		// An empty extra counts as absent, so no "&extra=" parameter is added.
		if ("".equals(extra)) {
			extra = null;
		}

		// handle request
		boolean success = doRequest(serverprefix, identifier, extra);

		if (success) {
			Log.i(TAG, "Request for '" + identifier + "' succeeded.");
		} else {
			Log.w(TAG, "Request for '" + identifier + "' failed.");
		}
	}

	/*
	 * Method to collect info and send the request.
	 */
	private boolean doRequest(String serverprefix, String identifier, String extra) {

		// build the request to gemius
		StringBuilder url = new StringBuilder();
		// Only fv and extra are URL-encoded. Prefix, identifier and uuid go into the URL as given.
		// Example: screen 480 by 800 gives "&screen=480x800".
		url.append("http://");
		url.append(serverprefix);
		url.append(SERVERSUFFIX);
		url.append("/redot.gif");
		url.append("?l=60&id=");
		url.append(identifier);
		url.append("&sarg=");
		url.append(uuid);
		url.append("&screen=");
		url.append(screenX);
		url.append("x");
		url.append(screenY);
		url.append("&col=");
		url.append(colordepth);
		url.append("&fv=");
		url.append(URLEncoder.encode(flashVersion));
		if (extra != null) {
			url.append("&extra=");
			url.append(URLEncoder.encode(extra));
		}

		// Prepare a request object
		HttpGet httpget = new HttpGet(url.toString());
		try {
			// Execute the request
			HttpResponse response;
			response = httpClient.execute(httpget);

			// check entity not null
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				Log.e(TAG, "HttpEntity is null");
				return false;
			}

			// read whole response - in this case we don't care abount content
			entity.consumeContent();

			// check status line not null
			StatusLine statusLine = response.getStatusLine();
			if (statusLine == null) {
				Log.e(TAG, "Status line for http response has not yet been set");
				return false;
			}
			int status = statusLine.getStatusCode();

			switch (status) {
			case HttpStatus.SC_OK:
			// Redirect responses count as a delivered hit. Any other status returns false.
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
				// it's alright - ignore redirect
				return true;
			default:
				Log.w(TAG, "Unknown status response(" + status + "): "
						+ response.getStatusLine().getReasonPhrase());
				return false;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Error during request: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Error during request: ", e);
		}
		// Reached only after a protocol or I/O exception.
		return false;
	}

	public String getVersion() {
		return VERSION;
	}

}
