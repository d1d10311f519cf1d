/*
 * Supplies SMS ticket groups, one per town, and tracks which town is selected and which ticket is
 * highlighted. A load first shows a cached copy, read from private storage or else from a bundled
 * asset of the same name. It then fetches fresh groups in the background, writes them to the cache
 * and applies them the same way. applyGroups sorts each list by title and picks the town in this
 * order: the previously selected title, the title saved by selectTown, the group nearest the last
 * known location, then the group nearest a fixed point. When the intent carried a fare, a ticket
 * matching its phone number and message overrides the town and is highlighted.
 */
package app.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.activity.SmsTicketsActivity;
import cz.dalretra.pubtran.domain.Fare;
import cz.dalretra.pubtran.domain.SmsTicket;
import cz.dalretra.pubtran.domain.SmsTicketGroup;

import app.exceptions.SmsTicketLoader;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.LocationProvider;
import app.util.ParcelUtils;
import app.util.SingleEventLiveData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class SmsTicketsViewModel extends ViewModel
{
    private Fare fare;
    private boolean initialized = false;

    private ArrayList<SmsTicketGroup> groups;
    /**
     * Both indexes refer to the sorted groups list, and -1 means none.
     */
    private int selectedTown = -1;
    private int highlightedItem = -1;

    private SingleEventLiveData changes = new SingleEventLiveData();
    
    public ArrayList<SmsTicketGroup> getGroups()
    {
        return this.groups;
    }
    
    public void handleIntent(Intent intent)
    {
        if(this.initialized) {
            return;
        }
    
        // The fare is read before loading so that applyGroups can highlight the matching ticket.
        this.initialized = true;
        this.fare = SmsTicketsActivity.SmsTicketIntents.getFare(intent);
        
        this.loadTickets();
    }
    
    public void restoreState(Bundle savedInstanceState)
    {
        if(this.initialized) {
            return;
        }
    
        this.initialized = true;
        // Bundle.getInt returns 0 when a key is missing.
        this.highlightedItem = savedInstanceState.getInt("highlightedItem");
        this.selectedTown = savedInstanceState.getInt("selectedTown");
        
        this.groups = savedInstanceState.getParcelableArrayList("ticketGroups");
        
        // When the bundle holds no groups, they are loaded again as on a first start.
        if(this.groups == null) {
            this.loadTickets();
        }
    }
    
    public void saveState(Bundle outState)
    {
        outState.putInt("highlightedItem", this.highlightedItem);
        outState.putInt("selectedTown", this.selectedTown);
        outState.putParcelableArrayList("ticketGroups", this.groups);
    }
    
    public void selectTown(int position)
    {
        this.selectedTown = position;
        this.highlightedItem = -1;
        
        // The title is stored so a later load can select the same town even if its index shifts;
        // position must be within groups.
        AppPrefs.putString("SMS_TOWN", this.groups.get(position).title);
    }
    
    public LiveData<Void> getChanges()
    {
        return this.changes;
    }
    
    public int getHighlightedItem()
    {
        return this.highlightedItem;
    }
    
    public int getSelectedTown()
    {
        return this.selectedTown;
    }
    
    private void loadTickets()
    {
        // The cached list is applied at once, before the background fetch, so the screen has data
        // while the fetch runs.
        applyGroups(loadCachedGroups(App.getInstance()));
    
        new BackgroundTask()
                .setWork(SmsTicketsViewModel::loadTicketGroups)
                .setOnSuccess(o -> onTicketGroupsLoaded((ArrayList) o))
                .setOnError(o -> ignoreError((Exception) o))
                .execute();
    }
    
    private static ArrayList loadTicketGroups() throws Exception
    {
        return new SmsTicketLoader().getTickets();
    }
    
    private void onTicketGroupsLoaded(ArrayList groups)
    {
        saveTicketGroups(App.getInstance(), groups);
    
        applyGroups(groups);
    }
    
    private void applyGroups(ArrayList groups)
    {
        // A failed cache read passes null here, and the current list then stays in place.
        if(groups == null) {
            return;
        }
        
        String previousTitle = null;
        
        // The old title is read before groups is replaced, because selectedTown still indexes the
        // old list.
        if(this.groups != null) {
            if(this.selectedTown >= 0 && this.selectedTown < this.groups.size()) {
                previousTitle = this.groups.get(this.selectedTown).title;
            }
            this.highlightedItem = -1;
        }
        
        this.groups = groups;
        
        // Using specialized text comparison for locale-aware comparison
        Collator collator = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength compares base letters only, so titles that differ just in case or
        // accents compare as equal.
        collator.setStrength(Collator.PRIMARY);
        
        // Sorts the given list in place, and that list is also the one now held in groups.
        Collections.sort(groups, (o1, o2) -> collator.compare(((SmsTicketGroup) o1).title, ((SmsTicketGroup) o2).title));
        
        Location lastLocation = LocationProvider.getInstance().getLastLocation();
    
        // Once a town is selected, later reloads look it up again by title, since its index may shift.
        this.selectedTown = indexOfTitle(groups, previousTitle);
        
        if(this.selectedTown == -1) {
            this.selectedTown = indexOfTitle(groups, AppPrefs.getString("SMS_TOWN"));
        }
        
        // nearestGroupIndex never returns -1, so when a location exists the fixed-point fallback
        // below is never reached.
        if(this.selectedTown == -1 && lastLocation != null) {
            this.selectedTown = nearestGroupIndex(groups, lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    
        // Fallback: Prague
        if(this.selectedTown == -1) {
            this.selectedTown = nearestGroupIndex(groups, 50.1, 14.4);
        }
    
        if(this.fare != null) {
            // A match replaces the town picked above; with no match, that town and the current
            // highlight stay.
            int[] fi = findFareIndex(groups, this.fare);
        
            if(fi != null) {
                this.selectedTown = fi[0];
                this.highlightedItem = fi[1];
            }
        }
        
        this.changes.setValue(null);
    }
    
    private static void ignoreError(Exception e)
    {
        // Errors are ignored; the cached groups stay in use.
    }
    
    private static void saveTicketGroups(Context context, ArrayList groups)
    {
        byte[] data = ParcelUtils.marshalList(groups);
        
        OutputStream os = null;
        
        try {
            os = new BufferedOutputStream(
                    context.openFileOutput(cacheFileName(), Context.MODE_PRIVATE)
            );
            
            // MODE_PRIVATE replaces any earlier file, and a write failure is only printed.
            os.write(data);
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            // closeQuietly also accepts null, which covers the case where opening the file failed.
            IOUtils.closeQuietly(os);
        }
    }
    
    private static int nearestGroupIndex(List groups, double latitude, double longitude)
    {
        double minDistance = Double.POSITIVE_INFINITY;
        // The index starts at 0, so an empty list gives 0, and the strict comparison keeps the
        // earlier index on ties.
        int minIndex = 0;
    
        for(int i = 0; i < groups.size(); i++) {
            SmsTicketGroup group = (SmsTicketGroup) groups.get(i);
            double newDistance = AppUtils.distanceMeters(latitude, longitude, group.lat, group.lon);
        
            if(newDistance < minDistance) {
                minDistance = newDistance;
                minIndex = i;
            }
        }
        
        return minIndex;
    }
    
    private static int[] findFareIndex(List groups, Fare fare)
    {
        for(int groupIdx = 0; groupIdx < groups.size(); groupIdx++) {
            SmsTicketGroup smsFareGroup = (SmsTicketGroup) groups.get(groupIdx);
        
            for(int fareIdx = 0; fareIdx < smsFareGroup.tickets.size(); fareIdx++) {
                SmsTicket smsFare = smsFareGroup.tickets.get(fareIdx);
            
                if(smsFare.phoneNumber.equals(fare.smsPhone)
                        && smsFare.message.equals(fare.smsMessage)) {
                    // The first ticket matching both phone number and message wins, returned as
                    // {group index, ticket index}.
                    return new int[]{groupIdx, fareIdx};
                }
            }
        }
        
        return null;
    }
    
    private static int indexOfTitle(List groups, String title)
    {
        for(int i = 0; i < groups.size(); i++) {
            SmsTicketGroup group = (SmsTicketGroup) groups.get(i);
            
            // A null title never matches, since equals(null) is false, so the caller falls through
            // to its next rule.
            if(group.title.equals(title)) {
                return i;
            }
        }
        
        return -1;
    }
    
    private static String cacheFileName()
    {
        // The cache is kept per language, so a language change reads and writes a different file.
        return "ticket_groups-" + AppUtils.getLanguage();
    }
    
    private static ArrayList loadCachedGroups(Context context)
    {
        BufferedInputStream in = null;
        String fileName = cacheFileName();
        
        try {
            if(Arrays.asList(context.fileList()).contains(fileName)) {
                in = new BufferedInputStream(context.openFileInput(fileName));
            } else { // Load built-in fallback
                in = new BufferedInputStream(context.getAssets().open(fileName));
            }
            
            return ParcelUtils.unmarshalList(IOUtils.toByteArray(in), SmsTicketGroup.CREATOR);
        } catch(IOException e) {
            // An IOException from either source ends in null, which applyGroups ignores.
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        
        return null;
    }
}
