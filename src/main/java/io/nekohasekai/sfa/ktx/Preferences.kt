/*
 * Factories that bind a setting key and a default supplier to the store's matching typed getter
 * and setter, wrapped in a PreferenceProxy.
 */
package io.nekohasekai.sfa.ktx

import io.nekohasekai.sfa.database.preference.RoomPreferenceDataStore

/**
 * A key must keep one factory type; reading it through another returns the default.
 */
fun long_(store: RoomPreferenceDataStore, name: String, defaultValue: () -> Long) =
    PreferenceProxy<Long>(name, defaultValue, store::getLong, store::putLong)

fun boolean_(store: RoomPreferenceDataStore, name: String, defaultValue: () -> Boolean) =
    PreferenceProxy<Boolean>(name, defaultValue, store::getBoolean, store::putBoolean)

fun int_(store: RoomPreferenceDataStore, name: String, defaultValue: () -> Int) =
    PreferenceProxy<Int>(name, defaultValue, store::getInt, store::putInt)

fun string(store: RoomPreferenceDataStore, name: String, defaultValue: () -> String) =
    PreferenceProxy<String>(name, defaultValue, store::getString, store::putString)
