/*
 * Wraps SharedPreferences with typed get and put helpers that take an optional file name. Every
 * call first goes through getPrefs, which opens each file once and keeps it in prefsCache; a null
 * or empty name maps to the <package>_preferences file. Writes use apply, so they reach memory at
 * once and disk in the background.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.content.SharedPreferences
import android.text.TextUtils
import com.elrerel.multiple.service.MultiService.skapps.App

object PreferenceStore {

    /**
     * Keyed by file name and locked on the map itself, so concurrent first calls for one file
     * store a single instance.
     */
    private val prefsCache = HashMap<String, SharedPreferences>()


    private fun getPrefs(fileName: String?): SharedPreferences {
        var p: SharedPreferences?
        if (!TextUtils.isEmpty(fileName)) {
            synchronized(prefsCache) {
                p = prefsCache[fileName]
                if (p == null) {
                    p = App.instance.getSharedPreferences(fileName, android.content.Context.MODE_PRIVATE)
                    prefsCache[fileName!!] = p!!
                }
            }
        } else {
            synchronized(prefsCache) {
                val defaultFileName = App.instance.packageName + "_preferences"
                p = prefsCache[defaultFileName]
                if (p == null) {
                    p = App.instance.getSharedPreferences(defaultFileName, android.content.Context.MODE_PRIVATE)
                    prefsCache[defaultFileName] = p!!
                }
            }
        }
        return p!!

    }

    fun putLong(key: String, value: Long, fileName: String? = null) {
        val editor = getPrefs(fileName).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun getLong(key: String, defaultValue: Long, fileName: String? = null): Long {
        val prefs = getPrefs(fileName)
        var result = defaultValue
        try {
            // If the key holds a non-long value, getLong throws and the value is parsed as a
            // string instead: "42" gives 42. A missing, non-string or unparsable value leaves
            // defaultValue.
            result = prefs.getLong(key, defaultValue)
        } catch (e: Exception) {
            try {
                result = java.lang.Long.valueOf(prefs.getString(key, null))
            } catch (ee: Exception) {
            }

        }

        return result
    }

    fun putInt(key: String, value: Int, fileName: String? = null) {
        val editor = getPrefs(fileName).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getInt(key: String, defaultValue: Int, fileName: String? = null): Int {
        val prefs = getPrefs(fileName)
        var result = defaultValue
        try {
            // Same string fallback as getLong, for ints.
            result = prefs.getInt(key, defaultValue)
        } catch (e: Exception) {
            try {
                result = java.lang.Integer.valueOf(prefs.getString(key, null))
            } catch (ee: Exception) {
            }

        }

        return result
    }

    fun getBoolean(key: String, defaultValue: Boolean, fileName: String? = null): Boolean {
        val prefs = getPrefs(fileName)
        // No fallback here: a key holding another type makes getBoolean throw to the caller.
        return prefs.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean, fileName: String? = null) {
        val editor = getPrefs(fileName).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putAll(fileName: String, maps: HashMap<String, Boolean>) {
        val editor = getPrefs(fileName).edit()
        // The file is cleared first, so afterwards it holds exactly the entries of maps; an empty
        // map leaves it empty.
        editor.clear().apply()
        for ((key, value) in maps) {
            editor.putBoolean(key, value).apply()
        }
    }

    fun getAll(fileName: String): HashMap<String, *> {
        val prefs = getPrefs(fileName)
        // Values keep the types they were stored with, so callers must check each one.
        return prefs.all as HashMap<String, Any>
    }

}
