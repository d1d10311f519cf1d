/*
 * Snapshot of the map view at one moment: viewport size, density, integer and fractional zoom,
 * meters per pixel, rotation, tilt and the visible map space rectangle. The constructor does the
 * one computation, turning the rectangle's center into a latitude and longitude through
 * AnuLocation.mercatorToWgs; everything else is stored as given. writeToParcel and readFromParcel
 * are a pair that must handle the same fields in the same order. Latitude and longitude are not
 * parceled; the constructor recomputes them when a snapshot is read back.
 */
package cz.obrirel.libmapy.core;

import android.os.Parcel;

import cz.obrirel.libmapy.location.AnuLocation;

public class MapSpaceInfo {

    private int mViewportWidth;
    private int mViewportHeight;
    private float mDensityScale;

    /**
     * Visible area in mercator coordinates; the center of this rectangle is the only source of
     * mLat and mLon.
     */
    private RectD mMapSpace;
    private final int mZoom;
    private final float mFloatZoom;

    /**
     * Computed once in the constructor from the map space center, so it reflects the rectangle as
     * it was at construction.
     */
    private final double mLat;
    private final double mLon;

    private final float mMetersPerPx;
    private final double mRotation;
    public final double tiltAngle;


    /**
     * Creates new MapSpaceInfo.
     */
    public MapSpaceInfo(int viewportWidth,
                        int viewportHeight,
                        final RectD mapSpace,
                        float densityScale,
                        int zoom,
                        float floatZoom,
                        float metersPerPx,
                        double rotation,
                        double tiltAngle) {
        mViewportWidth = viewportWidth;
        mViewportHeight = viewportHeight;
        mDensityScale = densityScale;
        mMapSpace = mapSpace;
        mZoom = zoom;
        mFloatZoom = floatZoom;

        // Converts the center of the map space from mercator to WGS84.
        double[] wgs84 = AnuLocation.mercatorToWgs(mapSpace.centerX(), mapSpace.centerY());
        // Index 0 of the converted pair is taken as latitude and index 1 as longitude.
        mLat = wgs84[0];
        mLon = wgs84[1];

        mMetersPerPx = metersPerPx;
        mRotation = rotation;
        this.tiltAngle = tiltAngle;
    }

    public float getDensityScale() {
        return mDensityScale;
    }

    public float getFloatZoom() {
        return mFloatZoom;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    /**
     * Returns the same RectD instance that was passed to the constructor, not a copy.
     */
    public final RectD getMapSpace() {
        return mMapSpace;
    }

    public float getMetersPerPx() {
        return mMetersPerPx;
    }

    public double getRotation() {
        return mRotation;
    }

    public int getViewportHeight() {
        return mViewportHeight;
    }

    public int getViewportWidth() {
        return mViewportWidth;
    }

    public int getZoom() {
        return mZoom;
    }

    @Override
    public String toString() {
        return "MapSpaceInfo (width: " + getViewportWidth()
                + "; height: " + getViewportHeight()
                + "; zoom: " + mZoom
                + "; metersPerPx: " + mMetersPerPx
                + "; rotation: " + mRotation
                + "; lat: " + getLat()
                + " lon: " + getLon()
                + "; space: " + mMapSpace
                + ")";
    }

    /**
     * Reads in exactly the order writeToParcel writes: width, height, map space, density, integer
     * zoom, float zoom, meters per pixel, rotation, tilt; a change to either method must be
     * mirrored in the other.
     */
    public static MapSpaceInfo readFromParcel(Parcel in) {
        int viewportWidth = in.readInt();
        int viewportHeight = in.readInt();
        final RectD mapSpace = in.readParcelable(RectD.class.getClassLoader());
        float densityScale = in.readFloat();
        int zoom = in.readInt();
        float floatZoom = in.readFloat();
        float metersPerPx = in.readFloat();
        double rotation = in.readDouble();
        double tiltAngle = in.readDouble();

        return new MapSpaceInfo(
                viewportWidth,
                viewportHeight,
                mapSpace,
                densityScale,
                zoom,
                floatZoom,
                metersPerPx,
                rotation,
                tiltAngle
        );
    }

    /**
     * Writes nine values; the center coordinates are left out because the constructor rebuilds
     * them from the map space.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mViewportWidth);
        out.writeInt(mViewportHeight);
        // RectD is written as a Parcelable with flags 0 and read back using RectD's class loader.
        out.writeParcelable(mMapSpace, 0);
        out.writeFloat(mDensityScale);
        out.writeInt(mZoom);
        out.writeFloat(mFloatZoom);
        out.writeFloat(mMetersPerPx);
        out.writeDouble(mRotation);
        out.writeDouble(tiltAngle);
    }
}
