package cz.obrirel.mapy.poi

import android.os.Parcel
import android.os.Parcelable
import cz.obrirel.libmapy.core.jni.image.NImageSource

/**
 * POI icon.
 */
data class PoiIcon(
    /**
     * Source type of this image.
     *
     * @see NImageSource
     */
    val type: Int,

    /**
     * Image ID.
     */
    val id: Long,

    /**
     * Image source URI.
     */
    val uri: String
) : Parcelable {

    /**
     * Flag indicating whether the icon is instantiated with non-default values.
     */
    val isValid = type != 0 && !(id == 0L && uri.isBlank())

    /**
     * 16 ms per frame gives about 62.5 frames per second, just above the 60 required (1000 / 60 ≈
     * 16.7 ms).
     */
    companion object {

        /**
         * Creates new instance of this class based on the native [imageSource].
         */
        fun fromNativeImageSource(imageSource: NImageSource): PoiIcon {
            return PoiIcon(imageSource.sourceType, imageSource.id, imageSource.uri)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<PoiIcon> {

            override fun createFromParcel(source: Parcel): PoiIcon {
                // Fields are read in write order: type, id, uri. The uri is never written as null,
                // so a null here throws.
                return PoiIcon(source.readInt(), source.readLong(), source.readString()!!)
            }

            override fun newArray(size: Int): Array<PoiIcon?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Creates new instance of the native object.
     */
    fun toNativeImageSource(): NImageSource {
        return NImageSource(type, id, uri)
    }

    // region Parcelable implementation

    override fun describeContents() = 0

    /**
     * The order must match createFromParcel. PoiImage also embeds these fields inline.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeLong(id)
        dest.writeString(uri)
    }

    // endregion
}
