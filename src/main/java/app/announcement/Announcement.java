/*
 * Turns a structured server response into an immutable, parcelable announcement with a title, an
 * HTML message built from text and link fragments, an icon URL, a button label, a display window
 * in seconds and an interval. The map constructor and the Parcel constructor fill the same seven
 * fields. writeToParcel writes them in the order the Parcel constructor reads them, so the two
 * must change together. isActive checks the current time against the window.
 */
package app.announcement;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.TimeUtils;

public class Announcement implements Parcelable {

    public final String title;
    public final String text;
    public final String iconUrl;
    public final String buttonText;
    public final long displayAfter;
    public final long displayBefore;
    public final int displayInterval;

    public Announcement(MapAnucStruct s) {
        title = s.getString("title");

        // Build HTML text from the content fragments.
        AnucArray content = s.getArray("content");
        // Fragments are appended in array order, and any fragment type other than "text" or "link"
        // is skipped. For example, a text fragment "See " followed by a link fragment with url u
        // and text "here" gives See <a href="u">here</a>.
        StringBuilder textBuilder = new StringBuilder();
        for (int i = 0; i < content.getLength(); i++) {
            AnucStruct fragment = content.getStruct(i);
            String type = fragment.getString("type");
            if (type.equals("text")) {
                textBuilder.append(fragment.getString("text"));
            } else if (type.equals("link")) {
                textBuilder.append("<a href=\"");
                textBuilder.append(fragment.getString("url"));
                textBuilder.append("\">");
                textBuilder.append(fragment.getString("text"));
                textBuilder.append("</a>");
            }
        }
        text = textBuilder.toString();

        // Only the "3x" entry of the icon_url struct is kept.
        iconUrl = s.getStruct("icon_url").getString("3x");
        buttonText = s.getString("button");
        displayInterval = s.getInt("display_interval");

        displayAfter = parseTime(s.getString("display_after"));
        displayBefore = parseTime(s.getString("display_before"));
    }

    private long parseTime(String s) {
        // The value returned for the configured zone is divided by 1000 with the remainder
        // dropped, which gives the same seconds scale that isActive uses for the current time.
        return new l5.a_2(s).t(TimeUtils.ZONE) / 1000;
    }

    public boolean isActive() {
        long nowUnix = System.currentTimeMillis() / 1000;
        // Both bounds are exclusive, so with displayAfter 100 and displayBefore 200 only seconds
        // 101 through 199 count as active.
        return nowUnix > displayAfter && nowUnix < displayBefore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeString(title);
        parcel.writeString(text);
        parcel.writeString(iconUrl);
        parcel.writeString(buttonText);
        parcel.writeLong(displayAfter);
        parcel.writeLong(displayBefore);
        parcel.writeInt(displayInterval);
    }

    protected Announcement(Parcel p) {
        title = p.readString();
        text = p.readString();
        iconUrl = p.readString();
        buttonText = p.readString();
        displayAfter = p.readLong();
        displayBefore = p.readLong();
        displayInterval = p.readInt();
    }

    /**
     * Parcelable requires a static field named CREATOR; newArray returns an array of nulls for the
     * platform to fill.
     */
    public static final Creator<Announcement> CREATOR = new Creator<Announcement>() {
        @Override
        public Announcement createFromParcel(Parcel in) {
            return new Announcement(in);
        }

        @Override
        public Announcement[] newArray(int size) {
            return new Announcement[size];
        }
    };
}
