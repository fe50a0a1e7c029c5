/*
 * Holds the user's conference settings in mutable properties and converts them into the
 * values-and-flags pair that a set-config request takes. It is Parcelable, so it can travel in an
 * Intent or Bundle.
 */
package com.lanvino.common.controller.collaboration.rx.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * The user's own conference settings as the collaboration settings screen edits them.
 */
class ConferenceConfig(
        var participantPin: String,
        var moderatorPin: String,
        var isModerated: Boolean,
        var overrunMinutes: Int) : Parcelable {

    /** The PINs and moderation are always sent; the overrun only matters for moderated conferences. */
    fun convertToRequest(): Pair<ConferenceConfigValues, ConferenceConfigFlags> =
            ConferenceConfigValues(participantPin, moderatorPin, isModerated, overrunMinutes) to
                    ConferenceConfigFlags(true, true, true, isModerated)

    /**
     * The field order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(participantPin)
        dest.writeString(moderatorPin)
        // createFromParcel treats only 1 as true.
        dest.writeInt(if (isModerated) 1 else 0)
        dest.writeInt(overrunMinutes)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConferenceConfig> {
            // A null string read back becomes empty, since the properties are non-null.
            override fun createFromParcel(source: Parcel): ConferenceConfig =
                    ConferenceConfig(source.readString() ?: "", source.readString() ?: "", source.readInt() == 1, source.readInt())

            override fun newArray(size: Int): Array<ConferenceConfig?> = arrayOfNulls(size)
        }
    }
}
