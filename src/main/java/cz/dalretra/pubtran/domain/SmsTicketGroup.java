/*
 * Groups SMS tickets that share a map position, a title and a description. The constructor reads
 * the position from the mark record and builds one SmsTicket for each entry of items, in order.
 * Writing to and reading from a Parcel use the same field order, and the tickets are stored as a
 * typed list.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

import java.util.ArrayList;
import java.util.List;

public class SmsTicketGroup implements Parcelable
{
	public final String title;
	public final String description;
	public final double lat;
	public final double lon;
	public final List<SmsTicket> tickets;

	public SmsTicketGroup (AnucStruct group)
	{
		lat = group.getStruct("mark").getDouble("lat");
		lon = group.getStruct("mark").getDouble("lon");
		title = group.getString("title");
		description = group.getString("description", "");

		tickets = new ArrayList<>();
		AnucArray items = group.getArray("items");
		for (int i = 0; i < items.getLength(); i++)
			tickets.add(new SmsTicket(items.getStruct(i)));
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeTypedList(tickets);
	}

	protected SmsTicketGroup (Parcel in)
	{
		lat = in.readDouble();
		lon = in.readDouble();
		title = in.readString();
		description = in.readString();
		// Mirrors writeTypedList above, with each ticket rebuilt through SmsTicket.CREATOR.
		tickets = in.createTypedArrayList(SmsTicket.CREATOR);
	}

	public static final Creator<SmsTicketGroup> CREATOR = new Creator<SmsTicketGroup>()
	{
		public SmsTicketGroup createFromParcel (Parcel source)
		{
			return new SmsTicketGroup(source);
		}

		public SmsTicketGroup[] newArray (int size)
		{
			return new SmsTicketGroup[size];
		}
	};
}
