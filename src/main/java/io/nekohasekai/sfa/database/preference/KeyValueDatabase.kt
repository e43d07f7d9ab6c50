/*
 * Room database with a single key-value settings table at schema version 1, exposing its DAO.
 */
package io.nekohasekai.sfa.database.preference

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [KeyValueEntity::class], version = 1, exportSchema = false)
abstract class KeyValueDatabase : RoomDatabase() {
    abstract fun keyValuePairDao(): KeyValueEntity.Dao
}
