/*
 * General-purpose POI that keeps its texts, zoom, id, location and optional image in mutable
 * fields. The constructor and the setters keep the title and location non-null by throwing. The
 * other texts may be set to null, but the Parcel writer turns them into "", so they come back
 * empty. Whether it counts as a location POI depends only on the runtime type of its id.
 */
package cz.obrirel.libmapy.poi;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.location.AnuLocation;

public class SimplePoi implements IPoi {
    private String mTitle = "";             /** Hlavni text POI (mesto) */
    private String mSubtitle = "";          /** Vedlejsi text (adresa) */
    private String mSubtitle2 = "";         /** Treti text ("O miste") */
    private String mNote = "";              /** Poznamka */
    /**
     * Target zoom used when none is set; the default in PoiBuilder is the same.
     */
    private int mZoom = 15;                 /** Cilovy zoom */
    private IPoiId mId;                     /** Id POI */
    private AnuLocation mLocation = null;   /** Lokace */
    private PoiImage mPoiImage;             /** Obrazek */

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
    public boolean isLocationPoi() {
        // True for a LocationPoiId or any subclass such as CurrentLocationPoiId, and false for a
        // null id.
        return mId instanceof LocationPoiId;
    }

    @Override
    public IPoiId getId() {
        return mId;
    }

    @Override
    public PoiImage getPoiImage() {
        return mPoiImage;
    }

    @Override
    public AnuLocation getLocation() {
        return mLocation;
    }

    @Override
    public int getZoom() {
        return mZoom;
    }

    public SimplePoi(IPoiId id, String title, String subtitle, AnuLocation location) {
        this.mId = id;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mLocation = location;

        // A null title or a null location fails construction with a RuntimeException; the id and
        // subtitle may be null.
        if (title == null) {
            throw new RuntimeException("SimplePoi: Title can't be null!");
        }

        if (location == null) {
            throw new RuntimeException("SimplePoi: Location can't be null!");
        }
    }

    /**
     * Jen proto, abys netrapil s vytvazenim AnuLocation
     *
     * @param id ID POI
     * @param title Nazev POI
     * @param adress Adresa
     * @param lat Zemepisna sirka
     * @param lon Zemepisna delka
     */
    public SimplePoi(IPoiId id, String title, String adress, double lat, double lon) {
        // Builds the location from WGS coordinates through AnuLocation before delegating, so the
        // title check of the main constructor still applies.
        this(id, title, adress, AnuLocation.createLocationFromWGS(lat, lon, 0));
    }

    /**
     * Changing the id can change isLocationPoi(), because that result comes from the id's type.
     */
    public void setId(IPoiId id) {
        this.mId = id;
    }

    public void setTitle(String title) {
        if (title == null) {
            throw new RuntimeException("SimplePoi: Title can't be null!");
        }

        mTitle = title;
    }

    /**
     * There is no null check here, unlike setTitle: a null subtitle is returned as null until the
     * object passes through a Parcel, which turns it into "".
     */
    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public void setSubtitle2(String subtitle2) {
        mSubtitle2 = subtitle2;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public void setPoiImage(PoiImage poiImage) {
        mPoiImage = poiImage;
    }

    public void setLocation(AnuLocation location) {
        if (location == null) {
            throw new RuntimeException("SimplePoi: Location can't be null!");
        }

        mLocation = location;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields in this same order: id, the four texts,
        // location, zoom, image.
        dest.writeParcelable(this.mId, 0);
        dest.writeString(this.mTitle != null ? this.mTitle : "");
        dest.writeString(this.mSubtitle != null ? this.mSubtitle : "");
        dest.writeString(this.mSubtitle2 != null ? this.mSubtitle2 : "");
        dest.writeString(this.mNote != null ? this.mNote : "");
        dest.writeParcelable(this.mLocation, 0);
        dest.writeInt(this.mZoom);
        // A null image is written as a null Parcelable and read back as null.
        dest.writeParcelable(this.mPoiImage, 0);
    }

    /**
     * Skips the null checks of the public constructor; the title and location come straight from
     * the Parcel.
     */
    private SimplePoi(Parcel in) {
        this.mId = in.readParcelable(IPoiId.class.getClassLoader());
        this.mTitle = in.readString();
        this.mSubtitle = in.readString();
        this.mSubtitle2 = in.readString();
        this.mNote = in.readString();
        this.mLocation = in.readParcelable(AnuLocation.class.getClassLoader());
        this.mZoom = in.readInt();
        this.mPoiImage = in.readParcelable(PoiImage.class.getClassLoader());
    }

    public static final Parcelable.Creator<SimplePoi> CREATOR = new Parcelable.Creator<SimplePoi>() {
        @Override
        public SimplePoi createFromParcel(Parcel source) {
            return new SimplePoi(source);
        }

        @Override
        public SimplePoi[] newArray(int size) {
            return new SimplePoi[size];
        }
    };
}
