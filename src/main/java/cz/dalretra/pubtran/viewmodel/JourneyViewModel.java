/*
 * Holds one journey and its search options for a detail screen and drives three background loads
 * against it: route geometry per part, delays for rides that need reloading, and earlier or later
 * departures for ride groups. Results are written into the shared Journey and RideGroup objects
 * and announced through data-less LiveEvents, so observers re-read getJourney. LoadingState values
 * on the view model and on each RideGroup mark running work and stop a duplicate geometry or
 * departure request. initialize must run before any load; saveState together with initialize and
 * the saved Bundle carries the journey across recreation.
 */
package cz.dalretra.pubtran.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.task.GetDelays;
import cz.dalretra.pubtran.task.GetJourneyGeom;
import cz.dalretra.pubtran.task.GetNextDepartures;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;
import cz.dalretra.pubtran.utils.DelayUtils;
import cz.dalretra.pubtran.utils.LiveEvent;
import cz.dalretra.pubtran.utils.LoadingState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JourneyViewModel extends ViewModel {

    private Journey journey;
    private SearchOptions options;

    /**
     * Set on the first initialize, so a view model that survives recreation keeps its data and
     * does not restart the loads.
     */
    private boolean started;

    /**
     * DEFAULT when idle or finished, LOADING while a geometry request runs, ERROR after a failure;
     * only LOADING blocks loadGeoms, so an error can be retried.
     */
    private LoadingState geomsLoadingState = LoadingState.DEFAULT;

    private LiveEvent<Void> geomsUpdatedEvent = new LiveEvent<>();
    private LiveEvent<Void> delaysUpdatedEvent = new LiveEvent<>();
    private LiveEvent<Void> departuresUpdatedEvent = new LiveEvent<>();
    private LiveEvent<Exception> loadGeomsFailedEvent = new LiveEvent<>();

    public void initialize(Bundle state, Journey journey, SearchOptions options) {
        if (started) {
            return;
        }
        started = true;
        if (state == null) {
            this.journey = journey;
            this.options = options;
        } else {
            // Keys must match those written in saveState.
            this.journey = state.getParcelable("journey");
            this.options = state.getParcelable("options");
            geomsLoadingState = LoadingState.valueOf(state.getString("geomsLoadingState"));
            // A LOADING state saved mid-request is reset, because no request is running in this
            // instance; keeping it would make loadGeoms return immediately every time.
            if (geomsLoadingState == LoadingState.LOADING) {
                geomsLoadingState = LoadingState.DEFAULT;
            }
        }
        loadGeoms();
        loadDepartures();
    }

    public void loadGeoms() {
        if (geomsLoadingState == LoadingState.LOADING) {
            return;
        }
        geomsLoadingState = LoadingState.LOADING;
        new AsyncTaskBuilder<List<List<LatLng>>>()
            .doInBackground(() -> new GetJourneyGeom(journey).hackDoInBackground())
            .onSuccess(geoms -> {
                // Geometries come back as one list per journey part, matched by index, so part i
                // receives geoms.get(i).
                for (int i = 0; i < journey.getPartCount(); i++) {
                    journey.getPart(i).setGeometry(geoms.get(i));
                }
                geomsLoadingState = LoadingState.DEFAULT;
                // The state is reset before the event fires, so observers that read
                // getGeomsLoadingState see the finished state.
                geomsUpdatedEvent.setValue(null);
            })
            .onFailure(e -> {
                geomsLoadingState = LoadingState.ERROR;
                loadGeomsFailedEvent.setValue(e);
            })
            .execute();
    }

    public void loadDelays() {
        List<Journey> journeys = new ArrayList<>();
        journeys.add(journey);
        // DelayUtils picks the rides in this journey that need fresh delay data; when there are
        // none, nothing is requested and no event fires.
        List<JourneyPartRide> ridesToReload = DelayUtils.ridesToReload(journeys);
        if (ridesToReload.isEmpty()) {
            return;
        }
        GetDelays getDelays = new GetDelays(ridesToReload);
        // GetDelays' steps are called by hand in AsyncTask order: pre-execute here on the calling
        // thread, the background step on the worker, and post-execute in the success callback
        // before observers are told. No failure callback is set, so delaysUpdatedEvent fires only
        // on success.
        getDelays.hackOnPreExecute();
        new AsyncTaskBuilder<Void>()
            .doInBackground(() -> getDelays.hackDoInBackground())
            .onSuccess(v -> {
                getDelays.hackDoOnPostExecute(v);
                delaysUpdatedEvent.setValue(null);
            })
            .execute();
    }

    public void loadDepartures() {
        List<RideGroup> unloadedRideGroups = new ArrayList<>();
        for (RideGroup rideGroup : journey.getRides()) {
            // Only groups that hold their single original ride, with neither side loading or
            // failed, are fetched. Groups that already have extra departures, a running request or
            // an error are left alone.
            if (rideGroup.getSize() == 1
                    && rideGroup.getLoadPrevState() == LoadingState.DEFAULT
                    && rideGroup.getLoadNextState() == LoadingState.DEFAULT) {
                unloadedRideGroups.add(rideGroup);
            }
        }

        // Both sides are marked LOADING before the task starts, so a loadSingleDeparture call for
        // these groups returns early in the meantime.
        for (RideGroup rideGroup : unloadedRideGroups) {
            rideGroup.setLoadPrevState(LoadingState.LOADING);
            rideGroup.setLoadNextState(LoadingState.LOADING);
        }

        new AsyncTaskBuilder<Map<RideGroup, Object[]>>()
            .doInBackground(() -> {
                // With both flags true, the previous and the next departure of every selected
                // group are requested together.
                GetNextDepartures getNextDepartures = new GetNextDepartures(unloadedRideGroups, true, true, options);
                return getNextDepartures.hackDoInBackground();
            })
            .onSuccess(this::onLoadDeparturesSuccess)
            .execute();
    }

    public void loadSingleDeparture(RideGroup rideGroup, boolean next) {
        // Only the requested side is guarded, so loading the next departure is allowed while the
        // previous one is still loading.
        if ((next ? rideGroup.getLoadNextState() : rideGroup.getLoadPrevState()) == LoadingState.LOADING) {
            return;
        }
        if (next) {
            rideGroup.setLoadNextState(LoadingState.LOADING);
        } else {
            rideGroup.setLoadPrevState(LoadingState.LOADING);
        }

        List<RideGroup> unloadedRideGroups = new ArrayList<>();
        unloadedRideGroups.add(rideGroup);

        new AsyncTaskBuilder<Map<RideGroup, Object[]>>()
            .doInBackground(() -> {
                // Passing !next and next fetches exactly one side: next=true asks only for the
                // following departure, next=false only for the preceding one.
                GetNextDepartures getNextDepartures = new GetNextDepartures(unloadedRideGroups, !next, next, options);
                return getNextDepartures.hackDoInBackground();
            })
            .onSuccess(this::onLoadDeparturesSuccess)
            .execute();
    }

    private void onLoadDeparturesSuccess(Map<RideGroup, Object[]> departures) {
        // Iterates the journey's own groups and skips those absent from the result, so one handler
        // serves both the full load and the single-group load.
        for (RideGroup rideGroup : journey.getRides()) {
            if (!departures.containsKey(rideGroup)) {
                continue;
            }
            // Index 0 holds the previous-departure result and index 1 the next. Each is a
            // JourneyPartRide, an Exception or some other value; any other value leaves that
            // side's state as it was, such as the untouched side of a single load.
            Object prevResult = departures.get(rideGroup)[0];
            if (prevResult instanceof JourneyPartRide) {
                rideGroup.addPrev((JourneyPartRide) prevResult);
                rideGroup.setLoadPrevState(LoadingState.DEFAULT);
            } else if (prevResult instanceof Exception) {
                rideGroup.setLoadPrevState(LoadingState.ERROR);
            }
            Object nextResult = departures.get(rideGroup)[1];
            if (nextResult instanceof JourneyPartRide) {
                rideGroup.addNext((JourneyPartRide) nextResult);
                rideGroup.setLoadNextState(LoadingState.DEFAULT);
            } else if (nextResult instanceof Exception) {
                rideGroup.setLoadNextState(LoadingState.ERROR);
            }
        }
        this.departuresUpdatedEvent.setValue(null);
    }

    public void saveState(Bundle state) {
        // These keys are read back by initialize when it receives a non-null Bundle.
        state.putParcelable("journey", journey);
        state.putParcelable("options", options);
        state.putString("geomsLoadingState", geomsLoadingState.name());
    }

    public Journey getJourney() {
        return journey;
    }

    public SearchOptions getOptions() {
        return options;
    }

    public LiveEvent<Void> getGeomsUpdatedEvent() {
        return geomsUpdatedEvent;
    }

    public LiveEvent<Exception> getLoadGeomsFailedEvent() {
        return loadGeomsFailedEvent;
    }

    public LiveEvent<Void> getDelaysUpdatedEvent() {
        return delaysUpdatedEvent;
    }

    public LiveEvent<Void> getDeparturesUpdatedEvent() {
        return departuresUpdatedEvent;
    }

    public LoadingState getGeomsLoadingState() {
        return geomsLoadingState;
    }
}
