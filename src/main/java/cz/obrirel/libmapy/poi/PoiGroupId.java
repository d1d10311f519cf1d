package cz.obrirel.libmapy.poi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifikace skupiny POI. Nenese zadna data, protoze uvnitr skupiny je kolekce POI
 */
public class PoiGroupId implements IPoiId {

	/**
	 * Carries no data, so the parcel is empty. An unparcelled id is a new instance, not equal to
	 * the one written.
	 */
	@Override
	public boolean isLocationPoiId() {
		// Skupina POI neni lokacni POI
		return false;
	}

	@Override
	public String toString() {
		return "PoiGroupId{" +
				'}';
	}

	public PoiGroupId() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	protected PoiGroupId(Parcel in) {
	}

	public static final Parcelable.Creator<PoiGroupId> CREATOR = new Parcelable.Creator<PoiGroupId>() {
		@Override
		public PoiGroupId createFromParcel(Parcel source) {
			return new PoiGroupId(source);
		}

		@Override
		public PoiGroupId[] newArray(int size) {
			return new PoiGroupId[size];
		}
	};
}
