package cz.dalretra.pubtran.announcement;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import cz.dalretra.pubtran.App;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

import app.exceptions.ApiClient;
import app.util.ParcelUtils;

/**
 * Helper class for downloading, storing and displaying Announcement.
 */
public class AnnouncementHelper {
	// Storage for downloaded data. Data persist between runs.
	private static final File file = new File(App.getInstance().getFilesDir(),"announcement");

	// Shared preferences to store backend logic data.
	private static final SharedPreferences preferences = App.getInstance().getSharedPreferences("announcement",Context.MODE_PRIVATE);

	private static final long TTL_MILLIS = 1000*60*60*24; // 24 h

	private static volatile Announcement announcement;

	static {
		// Restores the announcement saved by an earlier run. On a first run the file is missing,
		// load throws, and announcement stays null.
		try {
			load();
		} catch (IOException | AnucException e) {
			// ignored, but it can cause problems later if loading fails
		}
	}

	/**
	 * Downloads the data from the backend in a background thread if TTL expired.
	 */
	public static void updateData() {
		// update not too frequently
		long lastUpdate = preferences.getLong("last_update_attempt_millis", 0);
		// A stored 0 means no attempt yet, so the first call always proceeds. TTL is 86,400,000
		// ms.
		if (System.currentTimeMillis()-lastUpdate < TTL_MILLIS) {
			return; // updated recently
		}

		// save the attempt time before the update itself,
		// so a failing update is not retried on every call
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("last_update_attempt_millis", System.currentTimeMillis());
			editor.apply();
		}

		// the update itself
		new Thread() {
			@Override
			public void run() {
				try {
					fetchAndStore();
				} catch (Exception e) {
					// must be caught to prevent crash in the thread
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void fetchAndStore() throws IOException, AnucException {
		MapAnucStruct data = ApiClient.post("popupwarning", new HashMap<>());
		Announcement downloaded = new Announcement(data);
		// A different announcement than the stored one pops up once again.
		if (announcement==null || !Arrays.equals(ParcelUtils.marshal(announcement), ParcelUtils.marshal(downloaded))) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("popup_shown", false);
			editor.apply();
		}
		save(downloaded);
		// Reloading after saving keeps the in-memory copy equal to the file. The field is assigned
		// from this background thread.
		load();
	}

	/**
	 * Displays announcement if it is active and not displayed already. Otherwise does nothing.
	 */
	public static void maybeShowAnnouncement(FragmentActivity activity, String tag) {
		if (announcement==null) { // no data
			return;
		}

		// Automatic display happens only while this flag is false, and the flag is set right after
		// showing.
		if (preferences.getBoolean("popup_shown", false)) {
			return; // already shown
		}

		if (!announcement.isActive()) {
			return; // not the right time
		}

		// show
		AnnouncementDialog.newIntance(announcement).show(activity.getSupportFragmentManager(), tag);
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("popup_shown", true);
			editor.apply();
		}
	}

	/**
	 * Displays the announcement if there is any, regardless of whether it was shown already.
	 */
	public static void onWarningButtonClick(FragmentActivity activity, String tag) {
		if (announcement==null) { // no data
			return;
		}

		AnnouncementDialog.newIntance(announcement).show(activity.getSupportFragmentManager(), tag);
	}

	/**
	 * Returns true if the user will have possibility to see the dialog.
	 */
	public static boolean isWarningButtonVisible() {
		// The button appears only after the automatic popup has been shown, and only while the
		// announcement is active.
		return preferences.getBoolean("popup_shown", false) && announcement!=null && announcement.isActive();
	}

	private static void save(Announcement announcement) throws IOException, AnucDataException {
		byte[] bytes = ParcelUtils.marshal(announcement);
		// FileOutputStream truncates the file, so the new bytes replace the previous announcement.
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static void load() throws IOException, AnucException {
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		try {
			// The file holds Parcel bytes, so it must follow Announcement's parcel field order.
			announcement = (Announcement) ParcelUtils.unmarshal(IOUtils.toByteArray(inputStream), Announcement.CREATOR);
		} finally {
			inputStream.close();
		}
	}
}
