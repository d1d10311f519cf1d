/*
 * Gathers ticket price, sms purchase and e-shop link from an array of typed items, and carries the
 * result through an Android Parcel. Parcels start with a marker and a format version. Older
 * layouts are read past without keeping their values.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

public class FareInfo implements Parcelable {
	public Double ticketPrice;
	public String ticketCurrency;
	public Double smsPrice;
	public String smsPhone;
	public String smsMessage;
	public String eshopUrl;

	/**
	 * Currency and smsMessage are not checked, so an object holding only those still counts as
	 * empty.
	 */
	public boolean isEmpty() {
		return ticketPrice == null &&
				smsPhone == null &&
				eshopUrl == null;
	}

	public FareInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The marker and version let the reader tell this layout from older parcels that start
		// straight with data.
		out.writeInt(123456789);
		out.writeInt(2);

		out.writeDouble(ticketPrice == null ? -1 : (double) ticketPrice);
		out.writeString(ticketCurrency);
		out.writeDouble(smsPrice == null ? -1 : (double) smsPrice);
		out.writeString(smsPhone);
		out.writeString(smsMessage);
		out.writeString(eshopUrl);
	}

	public FareInfo(AnucArray serData) {
		// A null array leaves every field null, so isEmpty() returns true.
		if (serData == null) return;

		// Items with an unknown type are ignored, and a later item of the same type overwrites an
		// earlier one.
		for (int i = 0; i < serData.getLength(); i++) {
			AnucStruct item = serData.getStruct(i);
			String serType = item.getString("type");

			if (serType.equals("price")) {
				ticketPrice = item.getDouble("price");
				ticketCurrency = item.getString("currency_type");
			} else if (serType.equals("eshop")) {
				eshopUrl = item.getString("url");
			} else if (serType.equals("sms")) {
				smsPhone = item.getString("phone");
				smsMessage = item.getString("message");
				smsPrice = item.getDouble("price");
			}
		}
	}

	protected FareInfo(Parcel in) {
		int version;
		if (in.readInt() == 123456789) {
			version = in.readInt();
		} else {
			// When there is no marker, the reader steps back over the 4-byte int it just read so
			// that int is read again as data.
			in.setDataPosition(in.dataPosition() - 4);
			version = 0;
		}

		// Fields stay null here, so an old parcel reads back as an empty fare.
		if (version < 2) {
			// older format: its values are skipped
			in.readString();
			in.readDouble();
			in.readString();
			in.readString();
			in.readString();
			return;
		}

		ticketPrice = in.readDouble();
		// -1 is the null sentinel written by writeToParcel, for both prices.
		if (ticketPrice == -1) ticketPrice = null;

		ticketCurrency = in.readString();

		smsPrice = in.readDouble();
		if (smsPrice == -1) smsPrice = null;

		smsPhone = in.readString();
		smsMessage = in.readString();
		eshopUrl = in.readString();
	}

	public static final Parcelable.Creator<FareInfo> CREATOR
			= new Parcelable.Creator<FareInfo>() {
		public FareInfo createFromParcel(Parcel in) {
			return new FareInfo(in);
		}

		public FareInfo[] newArray(int size) {
			return new FareInfo[size];
		}
	};
}
