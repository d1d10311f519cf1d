/*
 * Binds a native CAndroidMapDataController and routes traffic both ways between it and
 * UpdateService. Results arrive as events on UpdateService.EVENT_BUS; once start() registers this
 * object, each onEventMainThread handler unpacks one event type and passes its payload to a
 * matching private native callback. In the other direction, the public onRequest and on methods
 * turn a request into an UpdateService call using the stored Context. Events are forwarded only
 * between start() and stop().
 */
package cz.obrirel.mapapp.mapdata.jni;

import android.content.Context;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.mapapp.collections.NCollectionStateVector;
import cz.obrirel.mapapp.collections.NCollectionVector;
import cz.obrirel.mapapp.mapdata.UpdateService;
import cz.obrirel.mapapp.mapdata.event.CollectionStatesLoadedEvent;
import cz.obrirel.mapapp.mapdata.event.CollectionsLoadedEvent;
import cz.obrirel.mapapp.mapdata.event.DeleteStateChangedEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateAvailableEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateCheckFailedEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateCheckSuccessEvent;
import cz.obrirel.mapapp.mapdata.event.UpdateStateChangedEvent;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CAndroidMapDataController
 * @see CAndroidMapDataController
 */
@SuppressWarnings({"unused"})
@Name("MapApp::MapData::CAndroidMapDataController")
@Platform(include = "MapApplication/Android/CAndroidMapDataController.h", library = "mapcontrol_jni")
public class NMapDataController extends Pointer {

    // Context given to every UpdateService call in this class; set once in the constructor and
    // never null-checked.
    private Context mContext;

    public NMapDataController(Context context) {
        this.mContext = context;
        // Creates the C++ controller and passes it this Java object; mContext is assigned first,
        // so it is already set when allocate runs.
        allocate(this);
    }

    public void start() {
        // Registering before onStart means events posted while the native side starts are already
        // delivered to the handlers below.
        UpdateService.EVENT_BUS.register(this);
        onStart();
    }

    public void stop() {
        // Unregistering first stops events from reaching the native callbacks while and after the
        // native side stops.
        UpdateService.EVENT_BUS.unregister(this);
        onStop();
    }

    // Each handler forwards one event's payload unchanged; for example, a CollectionsLoadedEvent
    // posted by NMapDataRequestDispatcher.onCollectionsLoaded ends up in collectionsLoaded here.
    public void onEventMainThread(CollectionsLoadedEvent event) {
        collectionsLoaded(event.collections);
    }

    public void onEventMainThread(CollectionStatesLoadedEvent event) {
        collectionStatesLoaded(event.collections);
    }

    public void onEventMainThread(UpdateCheckSuccessEvent event) {
        onUpdateCheckSuccess(event.update);
    }

    public void onEventMainThread(UpdateCheckFailedEvent event) {
        onUpdateCheckFailed(event.error);
    }

    public void onEventMainThread(UpdateStateChangedEvent event) {
        onUpdateStateChanged(event.state);
    }

    public void onEventMainThread(DeleteStateChangedEvent event) {
        onDeleteStateChanged(event.state);
    }

    public void onRequestCollections() {
        UpdateService.loadCollections(mContext);
    }

    public void onRequestCollectionsState() {
        UpdateService.loadCollectionStates(mContext);
    }

    public void onRequestStyleUpdate(boolean resumeUpdate) {
        // Only the single code map-essentials is sent: resumeUpdate false calls startUpdate with
        // it, true calls resumeUpdate.
        String[] codes = {"map-essentials"};
        if (!resumeUpdate) {
            UpdateService.startUpdate(mContext, codes);
        } else {
            UpdateService.resumeUpdate(mContext, codes);
        }
    }

    public void onRequestUpdateCheck() {
        UpdateService.checkUpdates(mContext);
    }

    public void onRequestStyleUpdateCheck() {
        UpdateService.checkStyleUpdates(mContext);
    }

    // This class has no handler for UpdateAvailableEvent, so the post reaches other bus
    // subscribers, not this object.
    public void onUpdatesAvailable(long updateSize) {
        UpdateService.EVENT_BUS.post(new UpdateAvailableEvent(updateSize));
    }

    public void onResumeUpdate(String[] codes) {
        UpdateService.resumeUpdate(mContext, codes);
    }

    public void onStartUpdate(String[] codes) {
        UpdateService.startUpdate(mContext, codes);
    }

    public void onPauseUpdate() {
        // Pausing maps to UpdateService.stopUpdate, which takes no codes.
        UpdateService.stopUpdate(mContext);
    }

    public void onCancelUpdate(String[] codes) {
        // Canceling calls deleteUpdateData for the given codes, whereas onDeleteCollections calls
        // deleteData.
        UpdateService.deleteUpdateData(mContext, codes);
    }

    public void onDeleteCollections(String[] codes) {
        UpdateService.deleteData(mContext, codes);
    }

    public void loadCollections() {
        UpdateService.loadCollections(mContext);
    }

    public native void setOfflineDataDir(String offlineDataDir);

    public native boolean isOfflineStorageSelectable();

    // @Raw makes JavaCPP pass the JNI array through directly as a Java String[].
    @Raw
    public native String[] getOfflineCountrySet();

    @Raw
    public native String[] getPausedCountrySet();

    @Raw
    public native String[] getUpdatableCountrySet();

    @Raw
    public native String[] getOfflineServiceSet();

    public native void setMapController(
            NMapControl controller
    );

    public native void onStart();

    public native void onStop();

    public native void requestUpdateCheck();

    public native void requestCollectionsState();

    public native void downloadCountry(
            String code
    );

    public native void cancelUpdate();

    public native void pauseUpdate();

    public native void resumeUpdate();

    @StdString
    public native String buildReport();

    public native void deleteCountry(
            String code
    );

    // @ByVal copies the found native collection into a new NCollection, so later native changes do
    // not show in it.
    @ByVal
    public native NCollection findCollection(
            String code
    );

    public native void startUpdate();

    private native void allocate(
            Object mapControlDataDownloader
    );

    //callbacks
    private native void collectionsLoaded(
            NCollectionVector collections
    );

    private native void collectionStatesLoaded(
            NCollectionStateVector collection
    );

    // @ByRef hands the wrapped native object to C++ as a reference; from Java these callbacks are
    // called only by the matching event handlers above.
    private native void onUpdateCheckSuccess(
            @ByRef NUpdate update
    );

    private native void onUpdateCheckFailed(
            String type
    );

    private native void onUpdateStateChanged(
            @ByRef NUpdateState state
    );

    private native void onDeleteStateChanged(
            @ByRef NDeleteState state
    );
}
