/*
 * Carries a Season, or none, through a Parcel as a single JSON string made by the SDK's shared
 * mapper; a null season writes a null string and reads back as null.
 */
package app.edit

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.Season

/** Puts a [Season] (or none) into a Bundle, as its JSON. */
class SeasonWrapper(private val season: Season?) : Parcelable {

    fun value(): Season? = season

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(season?.let { ObjectMappers.getSharedMapper().writeValueAsString(it) })
    }

    companion object CREATOR : Parcelable.Creator<SeasonWrapper> {
        /**
         * Reading mirrors writeToParcel: one string, decoded with the same shared mapper into a
         * Season.
         */
        override fun createFromParcel(source: Parcel): SeasonWrapper =
            SeasonWrapper(source.readString()?.let { ObjectMappers.getSharedMapper().readValue(it, Season::class.java) })

        override fun newArray(size: Int): Array<SeasonWrapper?> = arrayOfNulls(size)
    }
}
