/*
 * Captures the map view's center as a WGS location, its meters per pixel, rotation, chosen style
 * set and variant, and the map space info, so they can travel in an Android Parcel and be
 * restored. The public constructor reads these values from a live MapContext. writeToParcel and
 * the private Parcel constructor must handle the fields in exactly the same order, or the values
 * shift into the wrong fields.
 */
package cz.obrirel.libmapy.state;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;
import cz.obrirel.libmapy.location.AnuLocation;

public class MapState implements Parcelable {
	public AnuLocation location;
	public float metersPerPx;
	public double rotation;
	public int dataSource;
	public String styleSetId;
	public String variantId;
	public MapSpaceInfo mapSpaceInfo;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only latitude and longitude are written, and reading rebuilds the location with 0 as its
		// third argument.
		dest.writeDouble(location.getLatitude());
		dest.writeDouble(location.getLongitude());
		dest.writeFloat(metersPerPx);
		dest.writeDouble(rotation);
		dest.writeInt(dataSource);
		dest.writeString(styleSetId);
		dest.writeString(variantId);
		mapSpaceInfo.writeToParcel(dest, 0);
	}
	
	/**
	 * dataSource is not set here and stays 0.
	 */
	public MapState(MapContext mapContext) {
		this.mapSpaceInfo = mapContext.getMapSpaceController().getMapSpaceInfo();
		this.location = AnuLocation.createLocationFromWGS(mapSpaceInfo.getLat(), mapSpaceInfo.getLon(), 0f);
		this.metersPerPx = mapSpaceInfo.getMetersPerPx();
		this.rotation = mapSpaceInfo.getRotation();
		StyleSetCfg styleSetCfg = mapContext.getStyleSetController().getStyleSetConfig().getValue();
		// Without a style set config, styleSetId and variantId stay null, and Parcel.writeString
		// accepts null.
		if(styleSetCfg!=null){
			this.styleSetId = styleSetCfg.getStyleSetId();
			this.variantId = styleSetCfg.getVariantId();
		}
	}
	
	private MapState(Parcel parcel) {
		// Java evaluates arguments left to right, so latitude is read first, matching the write
		// order.
		location = AnuLocation.createLocationFromWGS(parcel.readDouble(), parcel.readDouble(), 0);
		metersPerPx = parcel.readFloat();
		rotation = parcel.readDouble();
		dataSource = parcel.readInt();
		styleSetId = parcel.readString();
		variantId = parcel.readString();
		mapSpaceInfo = MapSpaceInfo.readFromParcel(parcel);
		
	}

	public static final Creator<MapState> CREATOR = new Creator<MapState>() {
		@Override
		public MapState createFromParcel(Parcel parcel) {
			return new MapState(parcel);
		}

		@Override
		public MapState[] newArray(int size) {
			return new MapState[size];
		}
	};
}
