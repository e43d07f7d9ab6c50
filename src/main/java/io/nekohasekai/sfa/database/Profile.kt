/*
 * Room entity for the profiles table; the TypedProfile is stored as a single byte column produced
 * by Converters, which parcel it through RoomKt. The nested Dao gives lookups by id, an id-ordered
 * list, and insert, update and delete.
 */
package io.nekohasekai.sfa.database

import android.os.Parcel
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.Update
import io.nekohasekai.sfa.ktx.RoomKt

@Entity(tableName = "profiles")
@TypeConverters(Profile.Converters::class)
class Profile(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var name: String = "",
    var typed: TypedProfile = TypedProfile(),
) {
    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM profiles WHERE id = :id")
        fun get(id: Long): Profile?

        @Query("SELECT * FROM profiles ORDER BY id")
        fun list(): List<Profile>

        @Insert
        fun insert(profile: Profile): Long

        @Update
        fun update(profile: Profile): Int

        @Delete
        fun delete(profile: Profile): Int
    }

    class Converters {
        @TypeConverter
        fun marshall(typed: TypedProfile): ByteArray = RoomKt.marshall(typed)

        @TypeConverter
        fun unmarshall(bytes: ByteArray): TypedProfile = RoomKt.unmarshall(bytes) { parcel: Parcel -> TypedProfile(parcel) }
    }
}
