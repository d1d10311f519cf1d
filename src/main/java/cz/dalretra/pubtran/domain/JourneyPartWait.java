/*
 * A journey part that adds no fields or behaviour of its own: struct parsing, parcel writing and
 * parcel reading all go straight to JourneyPart, so its parcel layout is exactly the superclass's.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucStruct;

public class JourneyPartWait extends JourneyPart {

    /**
     * Rebuilds a part through the private Parcel constructor.
     */
    public static final Parcelable.Creator<JourneyPartWait> CREATOR = new Parcelable.Creator<JourneyPartWait>() {
        public JourneyPartWait createFromParcel(Parcel in) {
            return new JourneyPartWait(in);
        }

        public JourneyPartWait[] newArray(int size) {
            return new JourneyPartWait[size];
        }
    };

    public JourneyPartWait(AnucStruct struct) {
        super(struct);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private JourneyPartWait(Parcel in) {
        super(in);
    }
}
