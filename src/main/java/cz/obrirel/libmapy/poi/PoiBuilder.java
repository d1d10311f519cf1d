package cz.obrirel.libmapy.poi;

import cz.obrirel.libmapy.location.AnuLocation;

/**
 * Builder usnazni vytvareni POI pres metodu 'fluent interface'.
 * POI se zklada postupnym volanim nasledujicich metod a voláním build()
 *
 *     IPoi poi = new PoiBuilder(location)
 *                 .setTitle("Moje Poi")
 *                 .setSubtitle("Tohle je moje subtitle")
 *                 .setNote("Udelal jsem celou fotku")
 *                 .build();
 *
 * Ve vysledku se pouziva SimplePoi, ktere je nase externi implementace POI.
 */
public class PoiBuilder {
    /**
     * These defaults apply to any field not set before build().
     */
    private String mTitle = "";             /** Hlavni text POI (mesto) */
    private String mSubtitle = "";          /** Vedlejsi text (adresa) */
    private String mSubtitle2 = "";         /** Treti text ("O miste") */
    private String mNote = "";              /** Poznamka */
    private int mZoom = 15;                 /** Cilovy zoom */
    private IPoiId mId;                     /** Id */
    private AnuLocation mLocation = null;   /** Lokace */
    private PoiImage mPoiImage = null;      /** Obrazek */

    /**
     * Vyzadujeme vzdy lokaci
     *
     * @param location Lokace
     */
    public PoiBuilder(AnuLocation location) {
        // A location is required. build() reads its coordinates and SimplePoi rejects a null
        // location.
        mLocation = location;
    }

    /**
     * Konstruktor pro lokaci ze souradnic
     *
     * @param lat Latitude
     * @param lon Longitude
     */
    public PoiBuilder(double lat, double lon) {
        this(AnuLocation.createLocationFromWGS(lat, lon, 0));
    }

    /**
     * If no id is set, build() derives a LocationPoiId from the location.
     */
    public PoiBuilder setId(IPoiId id) {
        mId = id;
        return this;
    }

    /**
     * A null title makes build() throw, because SimplePoi rejects it.
     */
    public PoiBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public PoiBuilder setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        return this;
    }

    public PoiBuilder setSubtitle2(String subtitle2) {
        mSubtitle2 = subtitle2;
        return this;
    }

    public PoiBuilder setNote(String note) {
        mNote = note;
        return this;
    }

    public PoiBuilder setZoom(int zoom) {
        mZoom = zoom;
        return this;
    }

    public PoiBuilder setPoiImage(PoiImage poiImage) {
        mPoiImage = poiImage;
        return this;
    }

    /**
     * Buildovaci metoda
     *
     * @return Instance POI
     */
    public IPoi build() {
        // The generated id is kept in the builder, so repeated build() calls share the same id.
        if (mId == null) {
            mId = new LocationPoiId(mLocation.getLatitude(), mLocation.getLongitude());
        }

        // The title and the location must be non-null here, or the SimplePoi constructor throws.
        SimplePoi poi = new SimplePoi(mId, mTitle, mSubtitle, mLocation);
        poi.setNote(mNote);
        poi.setSubtitle2(mSubtitle2);
        poi.setZoom(mZoom);
        poi.setPoiImage(mPoiImage);
        return poi;
    }
}
