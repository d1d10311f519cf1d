/*
 * Turns a JSON response into one of three response types, chosen by its "state" value, and moves
 * those objects through Android Parcels. initFromResponse picks the subclass. Each subclass's JSON
 * constructor goes through the shared constructor here, which fills the common fields and builds
 * the action list with initActions. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package cz.obrirel.killswitch.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractResponse implements Parcelable {
    final static String KEY_ACTIONS = "actions";
    final static String KEY_MESSAGE = "message";
    final static String KEY_RULE_ID = "rule_id";
    final static String KEY_SHOW_EVERY = "show_every";
    final static String KEY_TITLE = "title";
    final static String KEY_TTL = "ttl";
    private final static String STATE = "state";
    private final static String KILL_STATE = "kill";
    private final static String INFO_STATE = "info";
    private final static String RUN_STATE = "run";
    String mMessage;
    int mRuleId;
    long mTtl;
    List<Action> mActions = new ArrayList<>();
    String mTitle;

    AbstractResponse() {
    }

    /**
     * The fields every state carries. Absent keys take the optX defaults: empty strings, zero rule
     * id and ttl, and an empty action list.
     */
    AbstractResponse(final JSONObject state) {
        // Each optX call falls back to its default when a key is absent, so a bare
        // {"state":"kill"} still gives a complete object.
        mActions = initActions(state.optJSONArray(KEY_ACTIONS));
        mMessage = state.optString(KEY_MESSAGE);
        mRuleId = state.optInt(KEY_RULE_ID);
        mTitle = state.optString(KEY_TITLE);
        mTtl = state.optLong(KEY_TTL);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field. readTypedList fills the list the field initializer already created.
     */
    AbstractResponse(final Parcel in) {
        in.readTypedList(mActions, Action.CREATOR);
        mMessage = in.readString();
        mRuleId = in.readInt();
        mTitle = in.readString();
        mTtl = in.readLong();
    }

    /**
     * Returns null when "state" is missing or unrecognised, for example "pause", so callers must
     * check for null.
     */
    public static AbstractResponse initFromResponse(final JSONObject response) {
        switch (response.optString(STATE)) {
            case KILL_STATE:
                return new Kill(response);
            case INFO_STATE:
                return new Info(response);
            case RUN_STATE:
                return new Run(response);
        }
        return null;
    }

    /**
     * A null array gives an empty list. An entry that is not a JSONObject, or whose Action
     * constructor throws JSONException, is logged and skipped, so the result can be shorter than
     * the array.
     */
    static List<Action> initActions(final JSONArray array) {
        List<Action> actions = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject action;
                try {
                    action = (JSONObject) array.get(index);
                    actions.add(new Action(action));
                } catch (JSONException | ClassCastException e) {
                    e.printStackTrace();
                }

            }
        }

        return actions;
    }

    public List<Action> getActions() {
        return mActions;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Treats the stored ttl as seconds: a ttl of 60 returns 60000.
     */
    public long getTtlInMillis() {
        return mTtl * 1000;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeTypedList(mActions);
        dest.writeString(mMessage);
        dest.writeInt(mRuleId);
        dest.writeString(mTitle);
        dest.writeLong(mTtl);
    }
}
