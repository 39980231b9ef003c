/*
 * Carries track metadata and the position within the playlist through a Parcel. writeToParcel
 * writes three nullable strings, one long and two ints, and createFromParcel reads them back in
 * that same order. Reordering either side shifts every later field.
 */
package com.baidu.carlife.mixing

import android.os.Parcel
import android.os.Parcelable

data class MusicInfo(
    val source: String?,
    val song: String?,
    val artist: String?,
    val duration: Long,
    val playlistSize: Int,
    val index: Int
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Null strings come back as null after the round trip.
        dest.writeString(source)
        dest.writeString(song)
        dest.writeString(artist)
        dest.writeLong(duration)
        dest.writeInt(playlistSize)
        dest.writeInt(index)
    }

    companion object CREATOR : Parcelable.Creator<MusicInfo> {
        override fun createFromParcel(source: Parcel): MusicInfo = MusicInfo(
            source = source.readString(),
            song = source.readString(),
            artist = source.readString(),
            duration = source.readLong(),
            playlistSize = source.readInt(),
            index = source.readInt()
        )

        override fun newArray(size: Int): Array<MusicInfo?> = arrayOfNulls(size)
    }
}
