/*
 * Keeps the start and end places for a map-picking screen, plus which of the two is being edited
 * as chosen by startEndVia, and resolves a tapped coordinate to an address line with the platform
 * Geocoder on a background task. initializeFromIntent or initializeFromState must be called first;
 * whichever runs first wins, and later calls are ignored. A successful lookup renames the edited
 * place and fires dataUpdatedEvent. Only the latest lookup is kept, since each new geocode or
 * setPlace cancels the previous one.
 */
package cz.dalretra.pubtran.viewmodel;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.activity.MapSelectActivity;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;
import cz.dalretra.pubtran.utils.LiveEvent;

import java.util.List;
import java.util.Locale;

public class MapSelectViewModel extends ViewModel {

    /**
     * Shared by both initializers, so data set by the first call is not overwritten when the view
     * model survives recreation.
     */
    private boolean initialized;

    private Place start;
    private Place end;
    private Place selectedPoi;

    private StartEndVia startEndVia;

    private LiveEvent<Void> dataUpdatedEvent = new LiveEvent<>();

    /**
     * Holds the latest geocoding task so it can be cancelled; it is built first and started
     * separately, so the reference is stored before execution begins.
     */
    private AsyncTask<Void, Void, Object> task;

    public void initializeFromIntent(Intent intent) {
        if (initialized) {
            return;
        }
        initialized = true;
        startEndVia = MapSelectActivity.LaunchIntent.getStartEnd(intent);
        start = MapSelectActivity.LaunchIntent.getStart(intent);
        end = MapSelectActivity.LaunchIntent.getEnd(intent);
    }

    public void initializeFromState(Bundle state) {
        if (initialized) {
            return;
        }
        initialized = true;
        startEndVia = (StartEndVia) state.getSerializable("startEndVia");
        start = state.getParcelable("start");
        end = state.getParcelable("end");
    }

    public void geocode(double latitude, double longitude) {
        // Cancelling first stops an older lookup from overwriting the name after a newer
        // coordinate has been chosen.
        cancelGeocode();
        task = new AsyncTaskBuilder<String>()
            .doInBackground(() -> {
                Geocoder geocoder = new Geocoder(App.get(), Locale.getDefault());
                // Asks for at most one result; its first address line becomes the place name.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    if (address != null && address.getMaxAddressLineIndex() >= 0) {
                        return address.getAddressLine(0);
                    }
                }
                // No address, or an address without lines, is treated as failure, so the success
                // callback never renames the place.
                throw new Exception();
            })
            .onSuccess(address -> {
                // The edited endpoint is resolved when the result arrives; setPlace cancels a
                // running lookup, so a place set through setPlace meanwhile keeps its name.
                Place place = startEndVia == StartEndVia.START ? start : end;
                place.setName(address);
                dataUpdatedEvent.setValue(null);
            })
            .build();
        task.execute();
    }

    public void cancelGeocode() {
        if (task != null) {
            // cancel(true) also interrupts the worker thread if the lookup is blocked.
            task.cancel(true);
        }
    }

    public Place getPlace() {
        // Any startEndVia other than START selects end as the edited place, and getOtherPlace
        // mirrors this choice.
        return startEndVia == StartEndVia.START ? start : end;
    }

    public Place getOtherPlace() {
        return startEndVia == StartEndVia.START ? end : start;
    }

    public StartEndVia getStartEndVia() {
        return startEndVia;
    }

    public Place getSelectedPoi() {
        return selectedPoi;
    }

    public void setSelectedPoi(Place selectedPoi) {
        this.selectedPoi = selectedPoi;
    }

    public void setPlace(Place place) {
        cancelGeocode();
        // Only the edited endpoint is replaced; the other endpoint and selectedPoi stay unchanged.
        if (startEndVia == StartEndVia.START) {
            start = place;
        } else {
            end = place;
        }
    }

    public LiveEvent<Void> getDataUpdatedEvent() {
        return dataUpdatedEvent;
    }

    public void saveState(Bundle state) {
        // These keys match those read by initializeFromState. selectedPoi is not written, so
        // restoring from this Bundle does not bring it back.
        state.putParcelable("start", start);
        state.putParcelable("end", end);
        state.putSerializable("startEndVia", startEndVia);
    }
}
