/*
 * Keeps a list of consecutive rides around one original ride, with indices for the original and
 * the currently shown ride and separate load states for fetching earlier and later rides. Rides
 * are added at either end, and adding at the front shifts both indices so they keep pointing at
 * the same rides. Changing the current index notifies a listener, which must be set first. Only
 * the indices and the rides go into a Parcel, so after restoring, the load states are DEFAULT and
 * the listener is unset.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.LoadState;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of (consecutive) JourneyPartRides; the state of loading more rides is saved here
 */
public class RideGroup implements Parcelable {

    private List<JourneyPartRide> rides = new ArrayList<>();
    /**
     * Index into rides of the ride being shown; getCurrentRide tolerates -1 and rides.size() as
     * out-of-range values.
     */
    private int currentRide;
    /**
     * Index of the ride the group was created from; it follows that ride as earlier rides are
     * prepended.
     */
    private int originalRide;
    private LoadState loadStatePrev = LoadState.DEFAULT;
    private LoadState loadStateNext = LoadState.DEFAULT;
    /** Called when the current ride changes */
    private Runnable rideChangedListener;


    public RideGroup(JourneyPartRide origRide) {
        rides = new ArrayList<>();
        rides.add(origRide);
        currentRide = 0;
        originalRide = 0;
    }

    public void addNext(JourneyPartRide ride) {
        rides.add(ride);
    }

    /**
     * Inserting at index 0 moves every ride up one place, so both indices rise; with the original
     * at 0, one addPrev makes it 1.
     */
    public void addPrev(JourneyPartRide ride) {
        rides.add(0, ride);
        currentRide++;
        originalRide++;
    }

    public JourneyPartRide get(int i) {
        return rides.get(i);
    }

    /**
     * Turns -1 into 0 and rides.size() into the last index, so with 3 rides and currentRide 3 it
     * returns rides.get(2); other out-of-range values still throw.
     */
    public JourneyPartRide getCurrentRide() {
        int safeCurrentRide = currentRide == -1 ? 0 : currentRide;  // can't get -1 element
        int size = rides.size();
        if (safeCurrentRide == size) {
            safeCurrentRide--;
        }
        return rides.get(safeCurrentRide);
    }

    public int getCurrentRideIndex() {
        return currentRide;
    }

    public LoadState getLoadNextState() {
        return loadStateNext;
    }

    public LoadState getLoadPrevState() {
        return loadStatePrev;
    }

    /**
     * Offset from the original ride to the position just after the last ride; with 5 rides and the
     * original at 2 this is 3.
     */
    public int getNextIndex() {
        return rides.size() - originalRide;
    }

    public JourneyPartRide getOriginalRide() {
        return rides.get(originalRide);
    }

    public int getOriginalRideIndex() {
        return originalRide;
    }

    /**
     * Offset from the original ride to the position just before the first ride; with the original
     * at 2 this is -3.
     */
    public int getPrevIndex() {
        return -originalRide - 1;
    }

    public int getSize() {
        return rides.size();
    }

    /**
     * Runs the listener after storing the index, so setRideChangedListener must be called first,
     * including after restoring from a Parcel.
     */
    public void setCurrentRideIndex(int currentRide) {
        this.currentRide = currentRide;
        rideChangedListener.run();
    }

    public void setLoadNextState(LoadState newState) {
        this.loadStateNext = newState;
    }

    public void setLoadPrevState(LoadState newState) {
        this.loadStatePrev = newState;
    }

    public void setRideChangedListener(Runnable listener) {
        rideChangedListener = listener;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.currentRide);
        dest.writeInt(this.originalRide);
        dest.writeTypedList(this.rides);
    }

    /**
     * Field initializers run before this body, so both load states start as DEFAULT, while the
     * listener stays null.
     */
    protected RideGroup(Parcel in) {
        this.currentRide = in.readInt();
        this.originalRide = in.readInt();
        this.rides = in.createTypedArrayList(JourneyPartRide.CREATOR);
    }

    public static final Parcelable.Creator<RideGroup> CREATOR = new Parcelable.Creator<RideGroup>() {
        @Override
        public RideGroup createFromParcel(Parcel source) {
            return new RideGroup(source);
        }

        @Override
        public RideGroup[] newArray(int size) {
            return new RideGroup[size];
        }
    };

}
