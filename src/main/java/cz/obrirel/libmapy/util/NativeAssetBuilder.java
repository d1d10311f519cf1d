/*
 * Background task that unpacks the bundled zip raw resource into application storage when the
 * stored asset version is older than the one passed in or the asset directory is missing, posting
 * start, done or no-need events on the event bus. Before unpacking it clears any old offline
 * directory named in MapUpdatePreferences and the whole storage root. Entries under the mdpi, hdpi
 * or xhdpi folders are kept only for the folder that matches the screen density, with that folder
 * removed from the path. A static flag marks a running build so a second task only posts a start
 * event. The new version is saved unless unpacking threw.
 */
package cz.obrirel.libmapy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import cz.telsavan.storage.ApplicationStorage;
import cz.obrirel.libmapy.SznMaps;
import cz.obrirel.maps.R;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeAssetBuilder extends AsyncTask<Integer, Void, Void>{
	/**
	 * Verze asset
	 */
	public static final String ASSET_VERSION = "assetVersion";
	private static final String ASSET_DIR = "mapcontrol-1";
	private static final String ASSET_FOLDER_MDPI = "mdpi";
	private static final String ASSET_FOLDER_HDPI = "hdpi";
	private static final String ASSET_FOLDER_XHDPI = "xhdpi";
	/**
	 * Default when no version is stored; it is below any non-negative version, so a first run
	 * always builds.
	 */
	private static final int NO_NEED = -1;
	/**
	 * Shared by all instances and read or written only through the synchronized static accessors.
	 */
	private static boolean sAssetBuildRunning = false;

	private static final String LOGTAG = "NativeAssetBuilder";
	private SharedPreferences mSharedPreferences;
	private String mCurrentDpiName;
	private Context mContext;
	private ApplicationStorage mStorage;

	public static synchronized void setAssetBuildRunning(boolean assetBuildRunning){
		sAssetBuildRunning = assetBuildRunning;
	}

	public static synchronized boolean isAssetBuildRunning(){
		return sAssetBuildRunning;
	}

	public NativeAssetBuilder(Context context, ApplicationStorage storage, String preferencesName){
		mContext = context;
		mStorage = storage;
		mSharedPreferences = mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		mCurrentDpiName = getCurrentDpiName();
	}

	public static boolean isNewVersionAvailable(Context context, String shPrefsName, int newAssetsVersion){
		SharedPreferences sharedPreferences = context.getSharedPreferences(shPrefsName, Context.MODE_PRIVATE);
		// Example: a stored 3 against a new 4 gives true; with nothing stored, -1 gives true for
		// any version of 0 or more.
		int currentAssetVersion = sharedPreferences.getInt(ASSET_VERSION, NO_NEED);
		Log.i("MapAssets", String.format("Versions: %d - %d",newAssetsVersion, currentAssetVersion ));
		if(currentAssetVersion < newAssetsVersion){
			return true;
		}
		return false;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		int assetVersion = mSharedPreferences.getInt(ASSET_VERSION, NO_NEED);
		boolean buildFailed = false;

		// On this path and the no-need path buildFailed stays false, so the version below is saved
		// for them too.
		if (isAssetBuildRunning()) {
			SznMaps.EVENT_BUS.post(new AssetBuildStartEvent());
		} else if(assetVersion < params[0] || !mStorage.hasDirectory(ASSET_DIR) ){
			SznMaps.EVENT_BUS.post(new AssetBuildStartEvent());
			setAssetBuildRunning(true);
			boolean filesDeleted = removeOldFiles();

			mStorage.clearDirectory("/");
			InputStream in = mContext.getResources()
					.openRawResource(R.raw.assets);

			try {
				ZipInputStream zin = new ZipInputStream(in);
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					checkEntry(ze, zin);
					zin.closeEntry();
				}

				zin.close();
			} catch (Exception e) {
				buildFailed = true;
				Log.e(LOGTAG, "Can't unpack map assets", e);
			}
			// The flag is cleared and the done event posted whether or not unpacking succeeded.
			setAssetBuildRunning(false);
			SznMaps.EVENT_BUS.post(new AssetBuildDoneEvent(filesDeleted));
		} else {
			SznMaps.EVENT_BUS.post(new AssetBuildNoNeedEvent());
		}

		//Updatovaní verze assetu na novou
		if (!buildFailed) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt(ASSET_VERSION, params[0]);
			editor.commit();
		}
		return null;
	}

	private void checkEntry(ZipEntry ze, ZipInputStream zis) {
		if (ze.isDirectory()){
			return;
		}
		String fullFileName = ze.getName();

		// Example: on an hdpi screen "hdpi/icons/a.png" becomes "icons/a.png", while on an mdpi
		// screen it is skipped; the folder check matches these names anywhere in the path.
		if(isInDpiFolder(fullFileName)){
			if(isInCurrentDpiFolder(fullFileName)){
				fullFileName = removeDpiFromPath(fullFileName);
			}else{
				fullFileName = null;
			}
		}

		if(fullFileName != null){
			// Example: "icons/small/a.png" gives the file name "a.png" and the folder
			// "icons/small".
			String[] filePath = fullFileName.split("/");
			String fileName = filePath[filePath.length - 1];
			String finalPath = joinStrings(filePath, "/", 0, filePath.length - 1);

			long outuputAssets = mStorage.writeFileStream(fileName, finalPath, zis);
			// A failed write is only logged; the loop goes on with the next entry.
			if (outuputAssets < 0) {
				Log.e(LOGTAG, String.format("Can't write map asset: %s - %s", fileName, finalPath));
			}
		}
	}

	private boolean isInDpiFolder(String filePath){
		return filePath.contains(ASSET_FOLDER_MDPI) || filePath.contains(ASSET_FOLDER_HDPI) || filePath.contains(ASSET_FOLDER_XHDPI);
	}

	private boolean isInCurrentDpiFolder(String filePath){
		// Wrapping the name in slashes requires a whole path segment, so "xhdpi/a.png" does not
		// count as an hdpi file.
		return ("/" + filePath).contains("/" + mCurrentDpiName + "/");
	}

	private String getCurrentDpiName(){
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int dpi = metrics.densityDpi;

		// TV density maps to hdpi and XXHIGH to xhdpi; low, medium and any other density fall back
		// to mdpi.
		switch(dpi){
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_TV:
				return ASSET_FOLDER_HDPI;

			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				return ASSET_FOLDER_XHDPI;

			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			default:
				return ASSET_FOLDER_MDPI;
		}
	}

	/**
	 * Joins parts from start up to but not including end; the start part is always added, so start
	 * must be a valid index. Example: (["a","b","c"], "/", 0, 2) gives "a/b".
	 */
	public static String joinStrings(String[] stringParts, String delimiter, int start, int end){
		StringBuilder builder = new StringBuilder();
		builder.append(stringParts[start]);
		int i = start + 1;
		while(i < end){
			builder.append(delimiter);
			builder.append(stringParts[i]);
			i++;
		}

		return builder.toString();
	}

	private String removeDpiFromPath(String path){
		return path.replace(mCurrentDpiName + "/", "");
	}

	public static class AssetBuildDoneEvent{
		/**
		 * True when removeOldFiles cleared an old offline directory before this build.
		 */
		public final boolean oldDataRemoved;

		public AssetBuildDoneEvent(boolean oldDataRemoved) {
			this.oldDataRemoved = oldDataRemoved;
		}
	}

	public static class AssetBuildStartEvent{

	}

	public static class AssetBuildNoNeedEvent{
	}

	/**
	 * Reports whether MapUpdatePreferences names an offline directory that is available and
	 * writable, without deleting anything.
	 */
	public static boolean hasOldDataToDelete(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("MapUpdatePreferences", Context.MODE_PRIVATE);
		String removeMe = sharedPreferences.getString("offlineDirectory", null);
		boolean out = false;
		if(removeMe != null){
			ApplicationStorage storage = new ApplicationStorage(context, removeMe);
			if(storage.isAvailable() && storage.isWritable()){
				out = true;
			}
		}

		return out;
	}

	private boolean removeOldFiles(){
		boolean out = false;
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("MapUpdatePreferences", Context.MODE_PRIVATE);
		String removeMe = sharedPreferences.getString("offlineDirectory", null);
		if(removeMe != null){
			ApplicationStorage storage = new ApplicationStorage(mContext, removeMe);
			if(storage.isAvailable() && storage.isWritable()){
				storage.clearDirectory("/");
				out = true;
			}
			// The preference entry is removed even when the storage was not usable, so each stored
			// directory is tried only once.
			sharedPreferences.edit().remove("offlineDirectory").commit();
		}

		return out;
	}
}
