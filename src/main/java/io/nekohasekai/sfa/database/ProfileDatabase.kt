/*
 * Room database holding only the profiles table, at schema version 1, exposing its DAO.
 */
package io.nekohasekai.sfa.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Profile::class], version = 1, exportSchema = false)
abstract class ProfileDatabase : RoomDatabase() {
    abstract fun profileDao(): Profile.Dao
}
