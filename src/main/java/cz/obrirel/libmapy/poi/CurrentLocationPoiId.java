/*
 * Location id that marks a GPS position; it only changes the toString output and keeps the
 * coordinates and parceling of LocationPoiId.
 */
package cz.obrirel.libmapy.poi;

import android.os.Parcel;

/**
 * Identifikace na GPS pozici
 */
public class CurrentLocationPoiId extends LocationPoiId {
	public CurrentLocationPoiId(double lat, double lon) {
		super(lat, lon);
	}

	public CurrentLocationPoiId(Parcel in) {
		super(in);
	}

	@Override
	public String toString() {
		return "CurrentLocationPoiId{" +
				"lat=" + lat +
				", lon=" + lon +
				'}';
	}
}
