/*
 * Keeps a set of POI ids to hide and pushes it to a native NSyncedPoiList. hidePoi, showPoi and
 * clear change only the local set; apply replaces the native list's contents with it and calls
 * Invoke. onResume attaches a list and applies at once; onPause empties and detaches it but keeps
 * the set.
 */
package cz.obrirel.libmapy;

import android.util.Log;

import cz.obrirel.libmapy.core.jni.poi.NSyncedPoiList;

import java.util.LinkedHashSet;
import java.util.Set;

public class PoiVisibilityController {
    private NSyncedPoiList mSyncedPoiList;
    private Set<Long> mHiddenPois = new LinkedHashSet<>();

    public synchronized void apply() {
        // With no list attached, the call is logged and the set is not pushed.
        if (mSyncedPoiList == null) {
            Log.w(getClass().getName(), "Apply called when native object is null!");
            Log.w(getClass().getName(), new Throwable("").toString());
            return;
        }

        mSyncedPoiList.Clear();
        for (long id : mHiddenPois) {
            mSyncedPoiList.Add(id);
        }
        mSyncedPoiList.Invoke();
    }

    public synchronized void clear() {
        mHiddenPois.clear();
    }

    public synchronized void hidePoi(long poiId) {
        mHiddenPois.add(poiId);
    }

    public synchronized void onPause() {
        mSyncedPoiList.Clear();
        mSyncedPoiList.Invoke();
        mSyncedPoiList = null;
    }

    public void onResume(NSyncedPoiList syncedPoiList) {
        mSyncedPoiList = syncedPoiList;
        apply();
    }

    public synchronized void showPoi(long poiId) {
        mHiddenPois.remove(poiId);
    }
}
