/*
 * Stores each setting as text together with a type tag, so a read succeeds only through the same
 * typed getter that wrote it. Every read falls back to the caller's default instead of throwing.
 */
package io.nekohasekai.sfa.database.preference

import io.nekohasekai.sfa.database.preference.KeyValueEntity.Companion.TYPE_BOOLEAN
import io.nekohasekai.sfa.database.preference.KeyValueEntity.Companion.TYPE_INT
import io.nekohasekai.sfa.database.preference.KeyValueEntity.Companion.TYPE_LONG
import io.nekohasekai.sfa.database.preference.KeyValueEntity.Companion.TYPE_STRING

/** Typed reads and writes over the key-value table; a missing key or another type reads the default. */
class RoomPreferenceDataStore(private val dao: KeyValueEntity.Dao) {

    /**
     * A stored row with a different type tag reads as missing; a key written with putInt and read
     * with getLong yields the default.
     */
    private fun read(key: String, type: Int): String? = dao.get(key)?.takeIf { it.valueType == type }?.value

    /**
     * The put replaces any row with that key, type tag included.
     */
    private fun write(key: String, type: Int, value: String) = dao.put(KeyValueEntity(key, type, value))

    /**
     * toBoolean is true only for "true" in any case; putBoolean writes only "true" or "false".
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = read(key, TYPE_BOOLEAN)?.toBoolean() ?: defaultValue

    fun putBoolean(key: String, value: Boolean) = write(key, TYPE_BOOLEAN, value.toString())

    /**
     * Text that does not parse as a number yields the default.
     */
    fun getInt(key: String, defaultValue: Int): Int = read(key, TYPE_INT)?.toIntOrNull() ?: defaultValue

    fun putInt(key: String, value: Int) = write(key, TYPE_INT, value.toString())

    fun getLong(key: String, defaultValue: Long): Long = read(key, TYPE_LONG)?.toLongOrNull() ?: defaultValue

    fun putLong(key: String, value: Long) = write(key, TYPE_LONG, value.toString())

    /**
     * Strings need no parsing, so only a missing key or another type gives the default.
     */
    fun getString(key: String, defaultValue: String): String = read(key, TYPE_STRING) ?: defaultValue

    fun putString(key: String, value: String) = write(key, TYPE_STRING, value)
}
