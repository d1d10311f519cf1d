/*
 * A location poi that also carries a title, returns it from getTitle, and writes it to and reads
 * it from a parcel after the superclass fields.
 */
package cz.obrirel.libmapy.poi;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class NamedLocationPoi extends LocationPoi {
	String mTitle;

	public NamedLocationPoi(Context context, String title, double latitude, double longitude, int id) {
		super(context, latitude, longitude, id);
		mTitle = title;
	}

	/**
	 * The title is read after the superclass fields because writeToParcel writes it after them;
	 * the two orders must stay matched.
	 */
	protected NamedLocationPoi(Parcel in) {
		super(in);
		mTitle = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mTitle);
	}

	/**
	 * Parcelable looks up this static CREATOR field to rebuild instances and arrays from a parcel.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<NamedLocationPoi> CREATOR =
			new Parcelable.Creator<NamedLocationPoi>() {
				public NamedLocationPoi createFromParcel(Parcel parcel) {
					return new NamedLocationPoi(parcel);
				}

				public NamedLocationPoi[] newArray(int size) {
					return new NamedLocationPoi[size];
				}
			};

	@Override
	public String getTitle() {
		return mTitle;
	}
}
