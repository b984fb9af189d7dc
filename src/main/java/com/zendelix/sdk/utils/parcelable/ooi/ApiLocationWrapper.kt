/*
 * Wraps a nullable ApiLocation so it can go into a Parcel. It writes a presence flag, then
 * latitude, longitude and altitude as doubles, and CREATOR reads them back in that same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.objects.ApiLocation

/**
 * Carries an [ApiLocation] in a Bundle or Intent.
 */
public class ApiLocationWrapper(private val location: ApiLocation?) : Parcelable {

    public fun value(): ApiLocation? = location

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The flag lets a null location survive the round trip, because createFromParcel reads the
        // three doubles only when it finds 1.
        dest.writeInt(if (location != null) 1 else 0)
        location?.let { dest.writeDouble(it.latitude); dest.writeDouble(it.longitude); dest.writeDouble(it.altitude) }
    }

    public companion object CREATOR : Parcelable.Creator<ApiLocationWrapper> {
        override fun createFromParcel(source: Parcel): ApiLocationWrapper =
            ApiLocationWrapper(if (source.readInt() == 1) ApiLocation(source.readDouble(), source.readDouble(), source.readDouble()) else null)

        override fun newArray(size: Int): Array<ApiLocationWrapper?> = arrayOfNulls(size)
    }
}
