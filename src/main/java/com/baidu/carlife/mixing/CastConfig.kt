/*
 * Carries a cast target's width, height, density and optional output Surface through a Parcel.
 * writeToParcel and createFromParcel must keep the same field order, three ints and then the
 * Surface, or every later value is read wrongly.
 */
package com.baidu.carlife.mixing

import android.os.Parcel
import android.os.Parcelable
import android.view.Surface

data class CastConfig(
    val width: Int,
    val height: Int,
    val dpi: Int,
    val surface: Surface?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(dpi)
        // A null surface is written as a null entry and reads back as null.
        dest.writeParcelable(surface, flags)
    }

    companion object CREATOR : Parcelable.Creator<CastConfig> {
        override fun createFromParcel(source: Parcel): CastConfig = CastConfig(
            width = source.readInt(),
            height = source.readInt(),
            dpi = source.readInt(),
            surface = source.readParcelable(Surface::class.java.classLoader)
        )

        override fun newArray(size: Int): Array<CastConfig?> = arrayOfNulls(size)
    }
}
