package cz.obrirel.mapy.poi

import android.os.Parcel
import android.os.Parcelable

/**
 * POI image.
 */
data class PoiImage(
        /**
         * POI icon resource ID to be presented by map
         */
        val iconRes: Int,

        /**
         * POI icon image with source to be presented by map.
         */
        val icon: PoiIcon?,

        /**
         * Optional photo URL to be presented by POI details
         */
        val photoUrl: String?
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<PoiImage> {

            // Arguments evaluate left to right, matching the write order. A non-zero flag means
            // icon fields follow.
            override fun createFromParcel(source: Parcel): PoiImage {
                return PoiImage(
                        source.readInt(),
                        if (source.readInt() != 0) PoiIcon.CREATOR.createFromParcel(source) else null,
                        source.readString())
            }

            override fun newArray(size: Int) = arrayOfNulls<PoiImage>(size)
        }
    }

    // region Parcelable implementation

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(iconRes)

        // The int flag lets the reader tell a null icon from one whose fields follow.
        if (icon != null) {
            dest.writeInt(1)
            icon.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }

        dest.writeString(photoUrl)
    }

    // endregion
}
