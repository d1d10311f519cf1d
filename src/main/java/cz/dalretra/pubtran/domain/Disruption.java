/*
 * Holds a disruption's description and link as two final strings and carries them through an
 * Android Parcel.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Disruption implements Parcelable {
	public final String description;
	public final String url;

	public Disruption(String description, String url) {
		this.description = description;
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(description);
		out.writeString(url);
	}

	/**
	 * Reads the strings in the same order writeToParcel wrote them; swapping the reads would
	 * exchange description and url.
	 */
	protected Disruption(Parcel in) {
		description = in.readString();
		url = in.readString();
	}

	public static final Parcelable.Creator<Disruption> CREATOR
			= new Parcelable.Creator<Disruption>() {
		public Disruption createFromParcel(Parcel in) {
			return new Disruption(in);
		}

		public Disruption[] newArray(int size) {
			return new Disruption[size];
		}
	};
}
