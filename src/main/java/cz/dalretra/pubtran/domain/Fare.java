/*
 * Builds the fare for one section of a connection from a server struct, and carries it through an
 * Android Parcel. Missing struct keys fall back to defaults, except the sms fields, which stay
 * null when there is no "sms" entry.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucStruct;

/**
 * Fare for a given section of a connection, plus links to buy
 * a ticket either on the internet or by sms.
 */
public class Fare implements Parcelable {
	public Double price;
	public String currency;
	public String url;

	public String startStop;
	public String endStop;

	public String smsMessage;
	public String smsPhone;
	public Double smsPrice;

	public Fare(AnucStruct item) {
		price = item.containsKey("price") ? item.getDouble("price") : null;
		currency = item.getString("currency_type", "CZK");
		url = item.getString("url", null);

		startStop = item.getString("stopFrom", "");
		endStop = item.getString("stopTo", "");

		// Only the first struct of the "sms" array is used. If it has no price, smsPrice becomes
		// -1.0, not null.
		if (item.containsKey("sms")) {
			AnucStruct sms = item.getArray("sms").getStruct(0);
			smsMessage = sms.getString("message", "");
			smsPhone = sms.getString("phone", "");
			smsPrice = sms.getDouble("price", -1.0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null price is written as -1, so a real price of -1 reads back as null.
		out.writeDouble(price == null ? -1 : price);
		out.writeString(currency);
		out.writeString(url);
		out.writeString(startStop);
		out.writeString(endStop);
		out.writeString(smsMessage);
		out.writeString(smsPhone);
		// The presence byte lets smsPrice round-trip any value, including -1, unlike price.
		if (smsPrice == null) {
			out.writeByte((byte) 0);
		} else {
			out.writeByte((byte) 1);
			out.writeDouble(smsPrice);
		}
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them.
	 */
	protected Fare(Parcel in) {
		price = in.readDouble();
		if (price == -1) price = null;

		currency = in.readString();
		url = in.readString();
		startStop = in.readString();
		endStop = in.readString();
		smsMessage = in.readString();
		smsPhone = in.readString();
		if (in.readByte() == 0) {
			smsPrice = null;
		} else {
			smsPrice = in.readDouble();
		}
	}

	public static final Parcelable.Creator<Fare> CREATOR
			= new Parcelable.Creator<Fare>() {
		public Fare createFromParcel(Parcel in) {
			return new Fare(in);
		}

		public Fare[] newArray(int size) {
			return new Fare[size];
		}
	};
}
