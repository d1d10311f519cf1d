package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Representation of a place accompanied with a remark
 * on where the place came from.
 */
public class AnnotatedPlace implements Parcelable {

	private Place place;

	/**
	 * Value of the annotation.
	 * <p>
	 * Follows one of formats:
	 * <ul>
	 *     <li><code>"prohozeno"</code></li>
	 *     <li><code>"z_historie"</code></li>
	 *     <li><code>"predyplneno"</code></li>
	 *     <li><code>"z_naseptavace_{position}_{total items}_{delay}"</code></li>
	 *     <li><code>"z_mapy"</code></li>
	 *     <li><code>""</code></li>
	 * </ul>
	 */
	private String note;

	/**
	 * Private so that every note comes from one of the factories below or from a parcel.
	 */
	private AnnotatedPlace(Place place, String note) {
		this.place = place;
		this.note = note;
	}

	/**
	 * Construct place annotated as being auto-filled.
	 */
	public static AnnotatedPlace autofilled(Place place) {
		return new AnnotatedPlace(place, "predyplneno");
	}

	/**
	 * Construct place annotated as being chosen from autocomplete dropdown.
	 *
	 * @param position   position of the item in results
	 * @param totalItems total number of results
	 * @param delay      delay, capped at 60000
	 */
	public static AnnotatedPlace fromAutocomplete(Place place, int position, int totalItems, int delay) {
		// Only the upper bound is applied, so a negative delay passes through unchanged. For
		// example, position 2, 10 items and delay 75000 give "z_naseptavace_2_10_60000".
		int cappedDelay = delay;
		if (cappedDelay > 60000) {
			cappedDelay = 60000;
		}
		String note = "z_naseptavace_" + position + "_" + totalItems + "_" + cappedDelay;
		return new AnnotatedPlace(place, note);
	}

	/**
	 * Construct place annotated as being chosen from search history.
	 */
	public static AnnotatedPlace fromHistory(Place place) {
		return new AnnotatedPlace(place, "z_historie");
	}

	/**
	 * Construct place annotated as being chosen from a map.
	 */
	public static AnnotatedPlace fromMap(Place place) {
		return new AnnotatedPlace(place, "z_mapy");
	}

	/**
	 * Construct plain place annotation.
	 */
	public static AnnotatedPlace other(Place place) {
		return new AnnotatedPlace(place, "");
	}

	/**
	 * Construct place annotated as being swapped with another place.
	 */
	public static AnnotatedPlace swapped(Place place) {
		return new AnnotatedPlace(place, "prohozeno");
	}

	public String getNote() {
		return note;
	}

	public Place getPlace() {
		return place;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The place is written before the note, and the parcel constructor reads them in the same
		// order, so the two must change together.
		out.writeParcelable(place, 0);
		out.writeString(note);
	}

	protected AnnotatedPlace(Parcel in) {
		// The Place class loader lets readParcelable create the nested Place.
		place = in.readParcelable(Place.class.getClassLoader());
		note = in.readString();
	}

	public static final Parcelable.Creator<AnnotatedPlace> CREATOR
			= new Parcelable.Creator<AnnotatedPlace>() {
		public AnnotatedPlace createFromParcel(Parcel in) {
			return new AnnotatedPlace(in);
		}

		public AnnotatedPlace[] newArray(int size) {
			return new AnnotatedPlace[size];
		}
	};
}
