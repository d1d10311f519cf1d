/*
 * Named POI that holds an ordered list of child POIs. It reports itself as a non-location POI with
 * a fixed zoom of 15 and a PoiGroupId that carries no data. Children are added with addPoi or
 * addPois and read through getPois, iteration or forEach. getPois returns the group's own list, so
 * changes made through it show in the group. The whole tree, children included, is written to and
 * read from a Parcel.
 */
package cz.obrirel.libmapy.poi;

import android.annotation.TargetApi;
import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.location.AnuLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * Skupina nebo kolekce dalsich POI.
 *
 * Tato skupina ma svuj nazev a pod nim lze seradit kolekci dalsich POI.
 */
public class PoiGroup implements IPoi, Iterable<IPoi> {
    private String mTitle;
    private String mSubtitle;
    private String mSubtitle2;
    private String mNote;
    private AnuLocation mLocation;
    private PoiGroupId mPoiId;
    /**
     * The list starts empty, so a group with no added POIs iterates zero times instead of failing.
     */
    private ArrayList<IPoi> mPois = new ArrayList<>();

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public String getSubtitle2() {
        return mSubtitle2;
    }

    @Override
    public String getNote() {
        return mNote;
    }

    @Override
    public IPoiId getId() {
        return mPoiId;
    }

    @Override
    public PoiImage getPoiImage() {
        return null;
    }

    @Override
    public AnuLocation getLocation() {
        return mLocation;
    }

    @Override
    public int getZoom() {
        return 15;
    }

    @Override
    public boolean isLocationPoi() {
        return false;
    }

    public PoiGroup(String title, String subtitle, AnuLocation location) {
        mTitle = title;
        mSubtitle = subtitle;
        mLocation = location;
        // Each group gets a new id with no fields, so the id holds nothing that tells two groups
        // apart.
        mPoiId = new PoiGroupId();
    }

    /**
     * Pridat jedno POI
     *
     * @param poi Instance POI
     */
    public void addPoi(IPoi poi) {
        mPois.add(poi);
    }

    /**
     * Pridat vic POI
     *
     * @param pois Kolekce POI
     */
    public void addPois(Collection<IPoi> pois) {
        // Appends in the collection's own iteration order; a null collection throws
        // NullPointerException.
        mPois.addAll(pois);
    }

    public List<IPoi> getPois() {
        return mPois;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public void setSubtitle2(String subtitle2) {
        mSubtitle2 = subtitle2;
    }

    public void setLocation(AnuLocation location) {
        mLocation = location;
    }

    /**
     * Iterator pro bezpecnou praci s POI
     */
    public static class PoiIterator implements Iterator<IPoi> {
        private ArrayList<IPoi> mPois;
        private int mLastIndex = 0;
        private int mSize = 0;

        public PoiIterator(ArrayList<IPoi> pois) {
            mPois = pois;
            // A null list gives a size of 0, so hasNext() is false at once.
            mSize = pois != null ? pois.size() : 0;
        }

        @Override
        public boolean hasNext() {
            return mLastIndex < mSize;
        }

        @Override
        public IPoi next() {
            // Reads the element and then increments the index; the only bound check is in
            // hasNext(), so callers must consult it first.
            return mPois.get(mLastIndex++);
        }

        @Override
        public void remove() {
            // Nic se nedela ..
        }

        @TargetApi(24)
        @Override
        public void forEachRemaining(Consumer<? super IPoi> action) {
            // Starts at the current position and advances it to the end.
            while (mLastIndex < mSize) {
                action.accept(mPois.get(mLastIndex++));
            }
        }
    }

    @Override
    public Iterator<IPoi> iterator() {
        return new PoiIterator(mPois);
    }

    @Override
    public Spliterator<IPoi> spliterator() {
        return null;
    }

    @TargetApi(24)
    @Override
    public void forEach(Consumer<? super IPoi> action) {
        // Unlike PoiIterator, this uses the list's own iterator, so changing mPois from inside the
        // action throws ConcurrentModificationException.
        for (IPoi poi : mPois) {
            action.accept(poi);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The title is written as it is, while the other three texts replace null with "", so a
        // group read back always has a non-null subtitle, subtitle2 and note.
        dest.writeString(this.mTitle);
        dest.writeString(this.mSubtitle != null ? this.mSubtitle : "");
        dest.writeString(this.mSubtitle2 != null ? this.mSubtitle2 : "");
        dest.writeString(this.mNote != null ? this.mNote : "");
        dest.writeParcelable(this.mLocation, 0);
        dest.writeParcelable(this.mPoiId, 0);
        // Children are written as a generic list, so each one must be a Parcelable that the reader
        // can rebuild with IPoi's class loader. The constructor below reads the fields in this
        // same order.
        dest.writeList(this.mPois);
    }

    private PoiGroup(Parcel in) {
        this.mTitle = in.readString();
        this.mSubtitle = in.readString();
        this.mSubtitle2 = in.readString();
        this.mNote = in.readString();
        this.mLocation = in.readParcelable(AnuLocation.class.getClassLoader());
        this.mPoiId = in.readParcelable(PoiGroupId.class.getClassLoader());
        this.mPois = new ArrayList<IPoi>();
        in.readList(this.mPois, IPoi.class.getClassLoader());
    }

    public static final Parcelable.Creator<PoiGroup> CREATOR = new Parcelable.Creator<PoiGroup>() {
        @Override
        public PoiGroup createFromParcel(Parcel source) {
            return new PoiGroup(source);
        }

        @Override
        public PoiGroup[] newArray(int size) {
            return new PoiGroup[size];
        }
    };
}
