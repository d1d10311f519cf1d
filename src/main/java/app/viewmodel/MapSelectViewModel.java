/*
 * Keeps the start and end places for a map picker, plus an optional via place, and which of start
 * or end the user is editing. target sets the direction of the selected-place getters and setters:
 * START makes start the selected place and end the other one, and any other value reverses them.
 * Reverse geocoding of a picked point runs in a background task, writes the found address into the
 * selected place and then fires changes. initFromIntent and restoreState share one initialized
 * flag, so only the first of them to run sets the fields.
 */
package app.viewmodel;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.activity.MapSelectActivity;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.StartEndVia;

import app.util.BackgroundTask;
import app.util.SingleEventLiveData;

import java.util.List;
import java.util.Locale;

public class MapSelectViewModel extends ViewModel
{
    private Place via, start, end;
    private StartEndVia target;
    
    /**
     * Kept so that a new lookup or cancelGeocode can stop the previous one, leaving only the
     * latest lookup able to rename the place.
     */
    private AsyncTask geocodeTask;
    
    private boolean initialized = false;
    private SingleEventLiveData changes = new SingleEventLiveData();
    
    public void saveState(Bundle outState)
    {
        outState.putParcelable("start", this.start);
        outState.putParcelable("end", this.end);
        // These keys must match the ones read in restoreState.
        outState.putSerializable("startEndVia", this.target);
    }
    
    public void setSelectedPlace(Place newPlace)
    {
        if(this.target == StartEndVia.START) {
            this.start = newPlace;
        } else {
            this.end = newPlace;
        }
    }
    
    public void setVia(Place via)
    {
        this.via = via;
    }
    
    public void cancelGeocode()
    {
        if(this.geocodeTask != null) {
            // Passing true also interrupts the worker thread if the task is already running.
            this.geocodeTask.cancel(true);
        }
    }
    
    // Reverse geocoding finds address for the coordinates
    public void startReverseGeocode(double lat, double lon)
    {
        this.cancelGeocode();
    
        this.geocodeTask = new BackgroundTask()
                .setWork(() -> reverseGeocode(lat, lon))
                .setOnSuccess(o -> applyAddressName((String) o))
                .createTask();
    
        this.geocodeTask.execute(new Void[0]);
    }
    
    private static String reverseGeocode(double lat, double lon) throws Exception
    {
        // Asks for at most one result; the Geocoder may return null or an empty list.
        List addresses = (new Geocoder(App.getInstance(), Locale.getDefault()))
                .getFromLocation(lat, lon, 1);
    
        Address address;
        
        // getMaxAddressLineIndex is -1 when an address has no lines, so only an address with at
        // least one line passes. In every other case the exception stops the success callback, and
        // the rename, from running.
        if(addresses != null && !addresses.isEmpty()
                && (address = (Address) addresses.get(0)) != null
                && address.getMaxAddressLineIndex() >= 0) {
            return address.getAddressLine(0);
        }
        
        throw new Exception();
    }
    
    private void applyAddressName(String address)
    {
        // Uses the target at the moment the result arrives, not the one from when the lookup
        // started.
        Place place = this.target == StartEndVia.START ? this.start : this.end;
    
        place.setName(address);
        
        this.changes.setValue(null);
    }
    
    public LiveData<Void> getChanges()
    {
        return this.changes;
    }
    
    public Place getOtherPlace()
    {
        return this.target == StartEndVia.START ? this.end : this.start;
    }
    
    
    public Place getSelectedPlace()
    {
        return this.target == StartEndVia.START ? this.start : this.end;
    }
    
    public Place getVia()
    {
        return this.via;
    }
    
    public StartEndVia getTarget()
    {
        return this.target;
    }
    
    public void initFromIntent(Intent intent)
    {
        if(this.initialized) {
            return;
        }
    
        this.initialized = true;
        this.target = MapSelectActivity.StartEndViaIntent.getStartEndVia(intent);
        this.start = MapSelectActivity.StartEndViaIntent.getStart(intent);
        this.end = MapSelectActivity.StartEndViaIntent.getEnd(intent);
    }
    
    public void restoreState(Bundle savedInstanceState)
    {
        if(this.initialized)
            return;
    
        this.initialized = true;
    
        this.target = (StartEndVia) savedInstanceState
                .getSerializable("startEndVia");
        this.start = savedInstanceState
                .getParcelable("start");
        this.end = savedInstanceState.getParcelable("end");
    }
}
