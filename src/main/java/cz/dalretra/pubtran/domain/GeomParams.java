/*
 * Identifies the geometry of a route section by a trip id and a start and end stop index, and
 * carries these through an Android Parcel. Parcels carry a marker and a format version. Parcels
 * without the marker are read as version 1, which has no trip id.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters identifying the geometry of a given route section.
 */
public class GeomParams implements Parcelable {

	public final String tripId;
	public final int startStopIndex;
	public final int endStopIndex;

	public GeomParams(String tripId, int startStopIndex, int endStopIndex) {
		this.tripId = tripId;
		this.startStopIndex = startStopIndex;
		this.endStopIndex = endStopIndex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(123456789);
		out.writeInt(2);

		// A placeholder 0 fills the slot that the reader skips, so the three ints keep the version
		// 1 order.
		out.writeInt(0);
		out.writeInt(startStopIndex);
		out.writeInt(endStopIndex);
		out.writeString(tripId);
	}

	protected GeomParams(Parcel in) {
		int version;
		if (in.readInt() == 123456789) {
			version = in.readInt();
		} else {
			// Steps back over the 4-byte int so an unmarked parcel is read from its first value.
			in.setDataPosition(in.dataPosition() - 4);
			version = 1;
		}

		in.readInt(); // unused
		startStopIndex = in.readInt();
		endStopIndex = in.readInt();
		// Version 1 parcels carry no trip id, so they get "" instead of null.
		if (version >= 2) {
			tripId = in.readString();
		} else {
			tripId = "";
		}
	}

	public static final Parcelable.Creator<GeomParams> CREATOR
			= new Parcelable.Creator<GeomParams>() {
		public GeomParams createFromParcel(Parcel in) {
			return new GeomParams(in);
		}

		public GeomParams[] newArray(int size) {
			return new GeomParams[size];
		}
	};
}
