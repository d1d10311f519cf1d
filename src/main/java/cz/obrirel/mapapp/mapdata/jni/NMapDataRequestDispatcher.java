/*
 * Binds a native CAndroidMapDataRequestDispatcher, created with style and offline data
 * directories, a server URL, a dpi value and app info. Its public native methods request
 * collection, state, update and delete work. Each public on method posts one event on
 * UpdateService.EVENT_BUS; most take no data and instead fetch the latest result through a getLast
 * or getCollections getter before wrapping and posting it. NMapDataController has handlers for
 * most of these event types.
 */
package cz.obrirel.mapapp.mapdata.jni;

import cz.obrirel.mapapp.collections.NCollectionStateVector;
import cz.obrirel.mapapp.collections.NCollectionVector;
import cz.obrirel.mapapp.collections.NStringSet;
import cz.obrirel.mapapp.mapdata.UpdateService;
import cz.obrirel.mapapp.mapdata.event.CollectionStatesLoadedEvent;
import cz.obrirel.mapapp.mapdata.event.CollectionsLoadedEvent;
import cz.obrirel.mapapp.mapdata.event.DeleteStateChangedEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateAvailableEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateCheckFailedEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateCheckSuccessEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateStateChangedEvent;
import cz.obrirel.updater.jni.NAppInfo;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Java binding of C++ class CAndroidMapDataRequestDispatcher
 * @see CAndroidMapDataRequestDispatcher
 */
@SuppressWarnings({"unused"})
@Name("MapApp::MapData::CAndroidMapDataRequestDispatcher")
@Platform(include = "MapApplication/Android/CAndroidMapDataRequestDispatcher.h", library = "mapcontrol_jni")
public class NMapDataRequestDispatcher extends Pointer {

    public NMapDataRequestDispatcher(final String styleDataDir,
                                     final String offlineDataDir,
                                     final String serverUrl,
                                     final int dpi,
                                     NAppInfo appInfo) {
        // The native allocate receives this Java object as self together with all constructor
        // arguments.
        allocate(this,
                styleDataDir,
                offlineDataDir,
                serverUrl,
                dpi,
                appInfo
        );
    }

    public native void setOfflineDataDir(String offlineDataDir);

    public void onCollectionsLoaded() {
        // getCollections is @ByVal, so the event carries a copy of the native vector as it was at
        // this moment.
        UpdateService.EVENT_BUS.post(new CollectionsLoadedEvent(getCollections()));
    }

    public void onCollectionStatesLoaded() {
        // getLastCollectionStates has no @ByVal, so JavaCPP wraps the returned native pointer
        // itself rather than copying the value.
        UpdateService.EVENT_BUS.post(new CollectionStatesLoadedEvent(getLastCollectionStates()));
    }

    public void onUpdateCheckSuccess() {
        UpdateService.EVENT_BUS.post(new UpdateCheckSuccessEvent(getLastUpdate()));
    }

    // Unlike most callbacks here, the error text and the update size arrive as arguments and are
    // posted as given.
    public void onUpdateCheckFailed(String error) {
        UpdateService.EVENT_BUS.post(new UpdateCheckFailedEvent(error));
    }

    public void onUpdateAvailable(long updateSize) {
        UpdateService.EVENT_BUS.post(new UpdateAvailableEvent(updateSize));
    }

    public void onUpdateStateChanged() {
        NUpdateState state = getLastUpdateState();
        // The state is a by-value copy, so subscribers keep this snapshot even if the native state
        // changes afterwards.
        UpdateService.EVENT_BUS.post(new UpdateStateChangedEvent(state));
    }

    public void onDeleteStateChanged() {
        UpdateService.EVENT_BUS.post(new DeleteStateChangedEvent(getLastDeleteState()));
    }

    private native void allocate(
            Object self,
            String styleDataDir,
            String offlineDataDir,
            String serverUrl,
            int dpi,
            NAppInfo appInfo
    );

    public native void loadCollections();

    public native void loadCollectionStates();

    public native void recreateComponents(
            String downloadCachePath
    );

    public native void setCollections(
            NCollectionVector collections
    );

    // Update and delete requests take collection codes as an NStringSet rather than a String[].
    public native void startUpdate(
            NStringSet collectionsCodes
    );

    public native void resumeUpdate(
            NStringSet collectionsCodes
    );

    public native void stopUpdate();

    public native void deleteUpdate(
            NStringSet collectionsCodes
    );

    public native void deleteData(
            NStringSet collectionsCodes
    );

    public native void checkUpdates();

    public native void checkMapEssentialsUpdate();

    @ByVal
    public native NCollectionVector getCollections();

    public native NCollectionStateVector getLastCollectionStates();

    @ByVal
    public native NDeleteState getLastDeleteState();

    @ByVal
    public native NUpdate getLastUpdate();

    @ByVal
    public native NUpdateState getLastUpdateState();
}
