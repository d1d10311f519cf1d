/*
 * Holds one dialog button, built either from a server JSON object or from a Parcel. toJSONObject
 * turns it back into JSON with the same three keys, which is how Info.toJSON stores its actions
 * between checks. The parcel constructor and writeToParcel must agree on field order.
 */
package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One button of the dialog. The type is "die", "cancel" or "link"; only a link carries a URL.
 */
public class Action implements Parcelable {
    private final static String KEY_LABEL = "label";
    private final static String KEY_TYPE = "type";
    private final static String KEY_LINK = "link";

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    private String mLabel;
    private String mType;
    private String mLink;

    /**
     * Label and type are required; the link is optional.
     */
    public Action(final JSONObject action) throws JSONException {
        mLabel = action.getString(KEY_LABEL);
        mType = action.getString(KEY_TYPE);
        // A missing link leaves mLink null rather than empty, which toJSONObject relies on to
        // leave the key out.
        mLink = action.optString(KEY_LINK, null);
    }

    private Action(final Parcel in) {
        // Reads label, type, link in exactly the order writeToParcel writes them. Reordering
        // either side swaps fields silently.
        mLabel = in.readString();
        mType = in.readString();
        mLink = in.readString();
    }

    public String getLabel() {
        return mLabel;
    }

    public String getType() {
        return mType;
    }

    public String getLink() {
        return mLink;
    }

    JSONObject toJSONObject() throws JSONException {
        // putOpt skips the null link of a non-link action, so the stored JSON parses back through
        // the JSON constructor unchanged.
        return new JSONObject().put(KEY_LABEL, mLabel).put(KEY_TYPE, mType).putOpt(KEY_LINK, mLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mLabel);
        dest.writeString(mType);
        dest.writeString(mLink);
    }
}
