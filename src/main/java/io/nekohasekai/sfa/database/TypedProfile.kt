/*
 * Describes a profile's config source: a local file at path, or a remote URL that may be fetched
 * again every autoUpdateInterval minutes. It is written to and read from a Parcel field by field,
 * which is how Profile.Converters store it in the database.
 */
package io.nekohasekai.sfa.database

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/** Where a profile's config comes from and how it is kept up to date. */
class TypedProfile() : Parcelable {

    enum class Type {
        Local,
        Remote,
    }

    var type = Type.Local
    var path = ""
    var remoteURL = ""
    var autoUpdate = false
    var autoUpdateInterval = 0
    /**
     * Starts at the epoch until an update stores the current time.
     */
    var lastUpdated = Date(0)

    constructor(parcel: Parcel) : this() {
        // The type is stored by ordinal, so reordering Type changes how saved profiles read back,
        // and an out-of-range index throws.
        type = Type.entries[parcel.readInt()]
        path = parcel.readString().orEmpty()
        remoteURL = parcel.readString().orEmpty()
        // The flag is stored as 1 or 0.
        autoUpdate = parcel.readInt() == 1
        autoUpdateInterval = parcel.readInt()
        lastUpdated = Date(parcel.readLong())
    }

    /**
     * The write order must match the parcel constructor exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type.ordinal)
        dest.writeString(path)
        dest.writeString(remoteURL)
        dest.writeInt(if (autoUpdate) 1 else 0)
        dest.writeInt(autoUpdateInterval)
        dest.writeLong(lastUpdated.time)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TypedProfile> {
        override fun createFromParcel(parcel: Parcel) = TypedProfile(parcel)

        override fun newArray(size: Int) = arrayOfNulls<TypedProfile>(size)
    }
}
