/*
 * Holds one announcement parsed from a backend struct: its title, HTML content, icon URL, button
 * text, display window and display interval. It can be written to and read from a Parcel so it can
 * travel in fragment arguments. Start and end times are kept as epoch seconds, and isActive
 * compares the current time with them.
 */
package cz.dalretra.pubtran.announcement;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.TimeUtils;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import hirondelle.date4j.DateTime;

/**
 * Announcement object with data about a message to be shown to the user.
 */
public class Announcement implements Parcelable {
	public final String title;
	public final String content;
	public final String iconUrl;
	public final String buttonText;
	public final long startTime;
	public final long endTime;
	public final int displayInterval;

	public Announcement(MapAnucStruct struct) {
		this.title = struct.getString("title");

		AnucArray contentArray = struct.getArray("content");
		// Content items become one HTML string: text items are appended as they are, link items
		// become an anchor, and items of any other type are skipped. Example: a text item "See "
		// followed by a link item with text "here" gives See <a href="URL">here</a>.
		StringBuilder content = new StringBuilder();
		for (int i=0; i<contentArray.getLength(); i++) {
			AnucStruct contentItem = contentArray.getStruct(i);
			String type = contentItem.getString("type");
			if (type.equals("text")) {
				content.append(contentItem.getString("text"));
			} else if (type.equals("link")) {
				content.append("<a href=\"");
				content.append(contentItem.getString("url"));
				content.append("\">");
				content.append(contentItem.getString("text"));
				content.append("</a>");
			}
		}
		this.content = content.toString();

		this.iconUrl = struct.getStruct("icon_url").getString("3x");
		this.buttonText = struct.getString("button");

		this.displayInterval = struct.getInt("display_interval");
		this.startTime = parseTime(struct.getString("display_after"));
		this.endTime = parseTime(struct.getString("display_before"));
	}

	private long parseTime(String time) {
		DateTime dt = new DateTime(time);
		// The date and time are interpreted in TimeUtils.pragueZone and converted to whole seconds
		// since the epoch, with the milliseconds truncated.
		return dt.getMilliseconds(TimeUtils.pragueZone) / 1000L;
	}

	/**
	 * Check whether the object should be shown at the current time.
	 */
	public boolean isActive() {
		long now = System.currentTimeMillis() / 1000L;
		// Both bounds are exclusive: at exactly startTime or endTime the announcement counts as
		// inactive.
		return now>startTime && now<endTime;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Parcelable implementation
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor field for field, or
		// the values come back shifted.
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.iconUrl);
		dest.writeString(this.buttonText);
		dest.writeLong(this.startTime);
		dest.writeLong(this.endTime);
		dest.writeInt(this.displayInterval);
	}

	protected Announcement(Parcel in) {
		this.title = in.readString();
		this.content = in.readString();
		this.iconUrl = in.readString();
		this.buttonText = in.readString();
		this.startTime = in.readLong();
		this.endTime = in.readLong();
		this.displayInterval = in.readInt();
	}

	public static final Creator<Announcement> CREATOR = new Creator<Announcement>() {
		@Override public Announcement createFromParcel(Parcel source) {
			return new Announcement(source);
		}
		@Override public Announcement[] newArray(int size) {
			return new Announcement[size];
		}
	};
}
