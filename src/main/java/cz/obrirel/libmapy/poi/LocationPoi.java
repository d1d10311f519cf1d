/*
 * POI that stands for a bare coordinate. Its title comes from a string resource, its subtitle is
 * the location formatted by AnuLocation, and its id is a LocationPoiId built from the coordinates
 * at construction. Subtitle2 and note are always empty, and there is never an image.
 */
package cz.obrirel.libmapy.poi;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.maps.R;

public class LocationPoi implements IPoi {

	private AnuLocation mLocation;
	private LocationPoiId mPoiId;
	private int mZoom;
	private String  mTitle;

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public String getSubtitle2() {
		return "";
	}

	@Override
	public IPoiId getId() {
		return mPoiId;
	}

	@Override
	public String getSubtitle() {
		return AnuLocation.getGPSStringInSeconds(mLocation);
	}

	@Override
	public boolean isLocationPoi() {
		return true;
	}

	@Override
	public String getNote() {
		return "";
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
		return mZoom;
	}

	public LocationPoi(Context context, double lat, double lon, int zoom) {
		// The title is resolved through the given Context when the object is made, so it stays in
		// the language active then and is carried as plain text through the Parcel.
		mTitle = context.getString(R.string.poi_location);
		mLocation = AnuLocation.createLocationFromWGS(lat, lon, 0);
		mZoom = zoom;
		mPoiId = new LocationPoiId(lat, lon);
	}

	public LocationPoi(Context context, AnuLocation location, int zoom) {
		mTitle = context.getString(R.string.poi_location);
		mLocation = location;
		mZoom = zoom;
		mPoiId = new LocationPoiId(mLocation.getLatitude(),	mLocation.getLongitude());
	}

	/**
	 * Set new location.
	 *
	 * @param location Location info
	 */
	public void setLocation(AnuLocation location) {
		// Only the location changes here: mPoiId keeps the coordinates it was built with, so
		// getId() and getSubtitle() can then describe different points.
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
		dest.writeString(this.mTitle);
		dest.writeInt(this.mZoom);
		dest.writeParcelable(this.mLocation, 0);
		dest.writeParcelable(this.mPoiId, 0);
	}

	protected LocationPoi(Parcel in) {
		this.mTitle = in.readString();
		this.mZoom = in.readInt();
		this.mLocation = in.readParcelable(AnuLocation.class.getClassLoader());
		this.mPoiId = in.readParcelable(LocationPoiId.class.getClassLoader());
	}

	public static final Parcelable.Creator<LocationPoi> CREATOR = new Parcelable.Creator<LocationPoi>() {
		@Override
		public LocationPoi createFromParcel(Parcel source) {
			return new LocationPoi(source);
		}

		@Override
		public LocationPoi[] newArray(int size) {
			return new LocationPoi[size];
		}
	};
}
