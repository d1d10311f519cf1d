package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "info" state: a dismissable message, shown again at most once per show_every (seconds).
 */
public class Info extends AbstractResponse {
    public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
        @Override
        public Info createFromParcel(Parcel in) {
            return new Info(in);
        }

        @Override
        public Info[] newArray(int size) {
            return new Info[size];
        }
    };

    long mShowEvery;

    Info(final JSONObject state) {
        super(state);
        mShowEvery = state.optLong(KEY_SHOW_EVERY);
    }

    /**
     * Reads show_every after the fields the base class reads, as writeToParcel writes it.
     */
    private Info(final Parcel in) {
        super(in);
        mShowEvery = in.readLong();
    }

    public long getShowEveryInMillis() {
        return mShowEvery * 1000;
    }

    /**
     * The payload as stored between checks: everything the server sent for this message.
     */
    public String toJSON() {
        try {
            JSONArray actions = new JSONArray();
            for (Action action : mActions) {
                actions.put(action.toJSONObject());
            }
            return new JSONObject()
                    .put(KEY_ACTIONS, actions)
                    .put(KEY_MESSAGE, mMessage)
                    .put(KEY_RULE_ID, mRuleId)
                    .put(KEY_SHOW_EVERY, mShowEvery)
                    .put(KEY_TITLE, mTitle)
                    .put(KEY_TTL, mTtl)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mShowEvery);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
