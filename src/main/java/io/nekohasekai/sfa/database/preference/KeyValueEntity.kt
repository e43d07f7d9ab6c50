package io.nekohasekai.sfa.database.preference

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** One setting: its key, the type it was written as, and the value as text. */
@Entity
class KeyValueEntity(
    @PrimaryKey val key: String,
    val valueType: Int,
    val value: String,
) {
    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM KeyValueEntity WHERE `key` = :key")
        fun get(key: String): KeyValueEntity?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun put(entity: KeyValueEntity)
    }

    companion object {
        const val TYPE_BOOLEAN = 1
        const val TYPE_INT = 2
        const val TYPE_LONG = 3
        const val TYPE_STRING = 4
    }
}
