/*
 * Wraps one parsed "run" response as a Parcelable, handing both the JSON and the Parcel
 * constructor to AbstractResponse.
 */
package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * "run" state: the app goes on; only the ttl matters.
 */
public class Run extends AbstractResponse {
    /**
     * Android looks this field up by name to rebuild a Run from a Parcel, through the private
     * Parcel constructor below.
     */
    public static final Parcelable.Creator<Run> CREATOR = new Parcelable.Creator<Run>() {
        @Override
        public Run createFromParcel(Parcel in) {
            return new Run(in);
        }

        @Override
        public Run[] newArray(int size) {
            return new Run[size];
        }
    };

    /**
     * Package-private, so only code in the model package builds a Run from JSON.
     */
    Run(final JSONObject state) {
        super(state);
    }

    private Run(final Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
