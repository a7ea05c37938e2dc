/*
 * Wraps one named SharedPreferences file of the Application for reading and writing strings.
 */
package store

import android.content.Context
import android.content.SharedPreferences
import com.lambda.common.utils.utilcode.util.Utils

/**
 * A SharedPreferences file of the app, by name.
 */
class SpStore private constructor(private val preferences: SharedPreferences) {
    /**
     * apply updates memory at once and writes to disk in the background; a null value removes the
     * key.
     */
    fun put(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    /** The value under key, "" when absent. */
    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun getStringOrDefault(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    companion object {
        /**
         * Each call makes a new wrapper, but Android returns the same SharedPreferences for a
         * given name.
         */
        fun getInstance(name: String) = SpStore(Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE))
    }
}
