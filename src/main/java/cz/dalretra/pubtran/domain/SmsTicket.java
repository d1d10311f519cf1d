/*
 * Holds one SMS ticket offer, made up of a title, description, message text, phone number and
 * price, built from a parsed record or restored from a Parcel.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucStruct;

public class SmsTicket implements Parcelable
{
	public final String title;
	public final String description;
	public final String message;
	public final String phoneNumber;
	public final int priceCzk;

	public SmsTicket (AnucStruct item)
	{
		title = item.getString("title");
		description = item.getString("description", "");
		message = item.getString("message");
		// The phone is read as a number and kept as its decimal text.
		phoneNumber = String.valueOf(item.getLong("phone"));
		priceCzk = item.getInt("price");
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		// Written in a different order from the field declarations; the Parcel constructor reads
		// back in this same order.
		dest.writeString(message);
		dest.writeString(phoneNumber);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeInt(priceCzk);
	}

	protected SmsTicket (Parcel in)
	{
		message = in.readString();
		phoneNumber = in.readString();
		title = in.readString();
		description = in.readString();
		priceCzk = in.readInt();
	}

	public static final Creator<SmsTicket> CREATOR = new Creator<SmsTicket>()
	{
		public SmsTicket createFromParcel (Parcel source)
		{
			return new SmsTicket(source);
		}

		public SmsTicket[] newArray (int size)
		{
			return new SmsTicket[size];
		}
	};
}
