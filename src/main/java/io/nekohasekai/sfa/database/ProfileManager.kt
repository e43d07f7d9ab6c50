package io.nekohasekai.sfa.database

import androidx.room.Room
import io.nekohasekai.sfa.Application

/** The profiles, stored with Room in profiles.db. */
object ProfileManager {

    private val instance by lazy {
        Room.databaseBuilder(Application.application, ProfileDatabase::class.java, "profiles.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
    }

    fun get(id: Long): Profile? = instance.profileDao().get(id)

    fun list(): List<Profile> = instance.profileDao().list()

    /** Stores [profile] with a new id; [select] makes it the selected profile. */
    fun create(profile: Profile, select: Boolean): Profile {
        profile.id = instance.profileDao().insert(profile)
        if (select) Settings.selectedProfile = profile.id
        return profile
    }

    fun update(profile: Profile) = instance.profileDao().update(profile)

    fun delete(profile: Profile) = instance.profileDao().delete(profile)
}
