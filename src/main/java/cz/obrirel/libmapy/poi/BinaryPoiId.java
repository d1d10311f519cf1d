/*
 * POI identifier that wraps a single encoded long. Equality and hashing use only that value, and
 * it goes through a Parcel as one long.
 */
package cz.obrirel.libmapy.poi;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.core.jni.poi.BinaryPoiIdCoder;

public class BinaryPoiId implements IPoiId, Parcelable {
	public final long id;

	public BinaryPoiId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BinaryPoiId))
			return false;

		BinaryPoiId that = (BinaryPoiId) o;

		return id == that.id;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits onto the low ones, as Long.hashCode does, so the upper half of
		// the id also affects the hash.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean isLocationPoiId() {
		// Decodes the long to read its source tag; only "coor" and "current_location" count as
		// location ids.
		String source = BinaryPoiIdCoder.decodeId(id).getSource();

		return source.equals("coor") || source.equals("current_location");
	}

	@Override
	public String toString() {
		return "BinaryPoiId{" +
				"id=" + id +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
	}

	protected BinaryPoiId(Parcel in) {
		this.id = in.readLong();
	}

	public static final Parcelable.Creator<BinaryPoiId> CREATOR = new Parcelable.Creator<BinaryPoiId>() {
		@Override
		public BinaryPoiId createFromParcel(Parcel source) {
			return new BinaryPoiId(source);
		}

		@Override
		public BinaryPoiId[] newArray(int size) {
			return new BinaryPoiId[size];
		}
	};
}
