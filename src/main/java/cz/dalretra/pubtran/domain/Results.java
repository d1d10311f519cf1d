/*
 * Holds one page of journey search results with the options that produced them, whether more pages
 * exist before and after, an optional time range, and whether the results came from offline data.
 * appendResults merges a later page into this one. The object can pass through a Parcel, with the
 * write and read order kept in step.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Results implements Parcelable {

    private List<Journey> journeys;
    private SearchOptions options;
    private boolean nextAvailable;
    private boolean prevAvailable;
    private long[] timeRange;
    private boolean offline;

    /**
     * Starts with a null journey list, which setJourneys must replace before appendResults or
     * getBackendHashes iterate over it.
     */
    public Results(SearchOptions options, boolean offline) {
        this(options, null, offline);
    }

    /**
     * Both paging flags start true and timeRange starts null until the setters change them.
     */
    public Results(SearchOptions options, List<Journey> journeys, boolean offline) {
        this.options = options;
        this.journeys = journeys;
        nextAvailable = true;
        prevAvailable = true;
        this.offline = offline;
        timeRange = null;
    }

    /**
     * Adds the later page's journeys to the end and takes only its nextAvailable; prevAvailable,
     * options, timeRange and offline keep this object's values.
     */
    public void appendResults(Results moreResults) {
        journeys.addAll(moreResults.journeys);
        nextAvailable = moreResults.nextAvailable;
    }

    /**
     * Collects backend hashes in journey order and skips journeys without one, so the list can be
     * shorter than getJourneys.
     */
    public List<Long> getBackendHashes() {
        List<Long> hashes = new ArrayList<>();
        for (Journey journey : journeys) {
            if (journey.getBackendHash() != null) {
                hashes.add(journey.getBackendHash());
            }
        }
        return hashes;
    }

    public List<Journey> getJourneys() {
        return journeys;
    }

    public SearchOptions getOptions() {
        return options;
    }

    public long[] getTimeRange() {
        return timeRange;
    }

    public boolean isNextAvailable() {
        return nextAvailable;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isPrevAvailable() {
        return prevAvailable;
    }

    public void setJourneys(List<Journey> journeys) {
        this.journeys = journeys;
    }

    public void setNextAvailable(boolean nextAvailable) {
        this.nextAvailable = nextAvailable;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setOptions(SearchOptions options) {
        this.options = options;
    }

    public void setPrevAvailable(boolean prevAvailable) {
        this.prevAvailable = prevAvailable;
    }

    public void setTimeRange(long[] timeRange) {
        this.timeRange = timeRange;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match Results(Parcel); each boolean goes out as a single byte, 1 for true,
     * and any non-zero byte reads back as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.journeys);
        dest.writeParcelable(this.options, flags);
        dest.writeByte(this.nextAvailable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.prevAvailable ? (byte) 1 : (byte) 0);
        dest.writeLongArray(this.timeRange);
        dest.writeByte(this.offline ? (byte) 1 : (byte) 0);
    }

    protected Results(Parcel in) {
        this.journeys = in.createTypedArrayList(Journey.CREATOR);
        this.options = in.readParcelable(SearchOptions.class.getClassLoader());
        this.nextAvailable = in.readByte() != 0;
        this.prevAvailable = in.readByte() != 0;
        this.timeRange = in.createLongArray();
        this.offline = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Results> CREATOR = new Parcelable.Creator<Results>() {
        @Override
        public Results createFromParcel(Parcel source) {
            return new Results(source);
        }

        @Override
        public Results[] newArray(int size) {
            return new Results[size];
        }
    };
}
