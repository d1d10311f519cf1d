/*
 * A response that carries only the shared fields; CREATOR rebuilds it from a Parcel through the
 * private Parcel constructor.
 */
package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Kill extends AbstractResponse {
    public static final Parcelable.Creator<Kill> CREATOR = new Parcelable.Creator<Kill>() {
        @Override
        public Kill createFromParcel(Parcel in) {
            return new Kill(in);
        }

        @Override
        public Kill[] newArray(int size) {
            return new Kill[size];
        }
    };

    Kill(final JSONObject state) {
        super(state);
    }

    private Kill(final Parcel in){
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
