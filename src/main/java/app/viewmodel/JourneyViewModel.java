/*
 * Holds one journey and its search options for a screen and fills in more data for it through
 * background tasks: geometry for each journey part, earlier and later rides for ride groups, and a
 * DelayLoader run over the journey. Each part's load state lives in partStates, and ride groups
 * keep their own previous and next load states. Each state is set to LOADING before its task
 * starts, so repeated requests skip work already running. The callbacks update the journey and
 * then fire geometryChanges, rideChanges or routeChanges with a null value as a bare signal. init
 * must run first, since the other methods read journey and searchOptions.
 */
package app.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;

import app.exceptions.DelayLoader;
import app.exceptions.DepartureLoader;

import app.util.BackgroundTask;
import app.util.DelayedRideFilter;
import app.util.LoadState;
import app.util.SingleEventLiveData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JourneyViewModel extends ViewModel
{
    private Journey journey;
    private SearchOptions searchOptions;

    /**
     * Keyed by JourneyPart; a part with no entry counts as DEFAULT, both in loadMissingGeometry
     * and in getLoadState.
     */
    private Map partStates = new HashMap();
    private SingleEventLiveData geometryChanges = new SingleEventLiveData();
    private SingleEventLiveData routeChanges = new SingleEventLiveData();
    private SingleEventLiveData rideChanges = new SingleEventLiveData();

    /**
     * Guards init so a view recreated against the same ViewModel neither resets the journey nor
     * starts the loads again.
     */
    private boolean initialized;

    public Journey getJourney()
    {
        return this.journey;
    }

    public SearchOptions getOptions()
    {
        return this.searchOptions;
    }

    public SingleEventLiveData getGeometryChanges()
    {
        return this.geometryChanges;
    }

    public void init(Bundle savedInstanceState, Journey journey, SearchOptions options)
    {
        if(this.initialized) {
            return;
        }

        this.initialized = true;

        // A saved bundle wins over the passed arguments; its keys must match the ones written by
        // saveState.
        if(savedInstanceState == null) {
            this.journey = journey;
            this.searchOptions = options;
        } else {
            this.journey = savedInstanceState.getParcelable("journey");
            this.searchOptions = savedInstanceState.getParcelable("options");
        }

        this.loadMissingGeometry();
        this.loadEdgeRides();
    }

    public void saveState(Bundle outState)
    {
        outState.putParcelable("journey", this.journey);
        outState.putParcelable("options", this.searchOptions);
    }

    public SingleEventLiveData getRouteChanges()
    {
        return this.routeChanges;
    }

    public SingleEventLiveData getRideChanges()
    {
        return this.rideChanges;
    }

    /**
     * ERROR outranks LOADING: parts in LOADING and ERROR give ERROR, parts in LOADING and DEFAULT
     * give LOADING, and parts with no entry count as DEFAULT.
     */
    public LoadState getLoadState()
    {
        boolean hasLoading = false;
        boolean hasError = false;

        for(int i = 0; i < this.journey.getPartCount(); i++) {
            JourneyPart part = this.journey.getPart(i);

            if(this.partStates.get(part) == LoadState.LOADING) {
                hasLoading = true;
            }

            if(this.partStates.get(part) == LoadState.ERROR) {
                hasError = true;
            }
        }

        if(hasError) {
            return LoadState.ERROR;
        } else if(hasLoading) {
            return LoadState.LOADING;
        } else {
            return LoadState.DEFAULT;
        }
    }

    public void requestRoute()
    {
        List journeys = new ArrayList();
        List deduped;
        journeys.add(this.journey);
        // The filter takes a list of journeys, so the single journey is wrapped; an empty result
        // starts no task.
        deduped = DelayedRideFilter.filterDelayedRides(journeys);

        if(deduped.isEmpty()) {
            return;
        }

        final DelayLoader loader = new DelayLoader(deduped);
        // prepare runs on the calling thread before the background work, and routeChanges fires
        // only after deliverResult has applied the result.
        loader.prepare();

        new BackgroundTask()
                .setWork(() -> loader.executeTask())
                .setOnSuccess(o -> {
                    loader.deliverResult(o);
                    this.routeChanges.setValue(null);
                })
                .execute();
    }

    public void loadEdgeRides() // Only RideGroups that hold a single ride
    {
        List single = new ArrayList();

        for(RideGroup rideGroup : this.journey.getRides()) {
            // Only groups idle on both sides are taken, so groups already loading or in error are
            // left alone.
            if(rideGroup.getSize() == 1
                    && rideGroup.getLoadPrevState() == LoadState.DEFAULT
                    && rideGroup.getLoadNextState() == LoadState.DEFAULT) {
                single.add(rideGroup);
            }
        }

        // Both sides are marked LOADING before the task starts, so loadGroup calls for these
        // groups return early until the results arrive.
        for(RideGroup rideGroup : (List<RideGroup>) single) {
            rideGroup.setLoadPrevState(LoadState.LOADING);
            rideGroup.setLoadNextState(LoadState.LOADING);
        }

        new BackgroundTask()
                .setWork(() -> loadRideMap(single))
                .setOnSuccess(o -> applyLoadedRides((Map) o))
                .execute();
    }

    private Map loadRideMap(List single)
    {
        // Going by loadRides, which passes !after and after in these two places, the two true
        // flags ask for both directions, filling both slots that mergeRides reads.
        return new DepartureLoader(single, true, true, this.searchOptions).loadDepartures();
    }

    private void applyLoadedRides(Map results)
    {
        // Unlike onRidesLoaded, this does not run loadMissingGeometry afterwards.
        this.mergeRides(results);
    }

    public void loadMissingGeometry()
    {
        for(int i = 0; i < this.journey.getPartCount(); i++) {
            JourneyPart partx = this.journey.getPart(i);
            LoadState state = (LoadState) this.partStates.get(partx);

            if(state == null) {
                state = LoadState.DEFAULT;
            }

            // Parts in ERROR are retried, and idle parts are fetched only while they lack
            // geometry; parts in LOADING are skipped, so calling this again starts no duplicate
            // fetch.
            if(state == LoadState.ERROR ||
                    state == LoadState.DEFAULT && partx.getGeometry() == null) {
                this.loadGeometry(partx);
            }
        }
    }

    private void loadGeometry(final JourneyPart part)
    {
        // Set before the task starts, so a loadMissingGeometry call during the fetch skips this
        // part.
        this.partStates.put(part, LoadState.LOADING);

        new BackgroundTask()
                .setWork(() -> fetchPartGeometry(part))
                .setOnSuccess(o -> onGeometryLoaded(part, (List) o))
                .setOnError(o -> onGeometryError(part, (Exception) o))
                .execute();
    }

    private static List fetchPartGeometry(JourneyPart part) throws IOException
    {
        return part.fetchGeom();
    }
    
    private void onGeometryLoaded(JourneyPart part, List geom)
    {
        partStates.put(part, LoadState.DEFAULT);
        part.setGeometry(geom);
        this.geometryChanges.setValue(null);
    }
    
    private void onGeometryError(JourneyPart part, Exception e)
    {
        // The change signal fires on failure too, so observers can pick up the new ERROR through
        // getLoadState.
        partStates.put(part, LoadState.ERROR);
        this.geometryChanges.setValue(null);
    }

    public void loadGroup(RideGroup rideGroup, boolean after)
    {
        // Only the side named by after is checked and marked, so the two sides of one group can
        // load at the same time.
        LoadState currentLoadState = after ?
                rideGroup.getLoadNextState() : rideGroup.getLoadPrevState();

        if(currentLoadState == LoadState.LOADING) {
            return;
        }

        if(after) {
            rideGroup.setLoadNextState(LoadState.LOADING);
        } else {
            rideGroup.setLoadPrevState(LoadState.LOADING);
        }

        List single = new ArrayList();
        single.add(rideGroup);

        new BackgroundTask()
                .setWork(() -> loadRides(single, after))
                .setOnSuccess(o -> onRidesLoaded((Map) o))
                .execute();
    }

    private Map loadRides(List rideGroups, boolean after)
    {
        // Exactly one direction is requested: after=true gives (false, true) and after=false gives
        // (true, false).
        return new DepartureLoader(rideGroups, !after, after, this.searchOptions).loadDepartures();
    }

    private void onRidesLoaded(Map results)
    {
        mergeRides(results);
        // Geometry is checked again after the rides merge, so any part still lacking it gets
        // fetched.
        loadMissingGeometry();
    }

    /**
     * Each result is an Object[] with the previous-side outcome in slot 0 and the next-side
     * outcome in slot 1. A ride is added and that side set to DEFAULT, an Exception sets ERROR,
     * and any other value leaves that side's state as it was. Groups missing from the map are
     * untouched.
     */
    private void mergeRides(Map results)
    {
        for(RideGroup rideGroup : journey.getRides()) {
            if(results.containsKey(rideGroup)) {
                Object prevResult = ((Object[]) results.get(rideGroup))[0];

                if(prevResult instanceof JourneyPartRide) {
                    rideGroup.addPrev((JourneyPartRide) prevResult);
                    rideGroup.setLoadPrevState(LoadState.DEFAULT);
                } else if(prevResult instanceof Exception) {
                    rideGroup.setLoadPrevState(LoadState.ERROR);
                }

                Object nextResult = ((Object[]) results.get(rideGroup))[1];

                if(nextResult instanceof JourneyPartRide) {
                    rideGroup.addNext((JourneyPartRide)nextResult);
                    rideGroup.setLoadNextState(LoadState.DEFAULT);

                    // If the current ride is still the group's last one after adding, the next
                    // later ride is requested at once. The next state was just set to DEFAULT, so
                    // loadGroup does not return early. For example, size 3 with current index 2
                    // triggers a request, while current index 1 does not.
                    if(rideGroup.getCurrentRideIndex() == rideGroup.getSize() - 1) {
                        loadGroup(rideGroup, true);
                    }
                } else if(nextResult instanceof Exception) {
                    rideGroup.setLoadNextState(LoadState.ERROR);
                }
            }
        }

        // One signal is fired for the whole batch, even when no group matched.
        this.rideChanges.setValue(null);
    }
}
