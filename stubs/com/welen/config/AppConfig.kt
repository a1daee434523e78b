// Stand-in for the remote config server's AppConfig (a service not served by any registry):
// reads the settings from app_config.properties in the app's files dir (keys
// grade_interval_days, min_clicks, online_version_code, ad_enabled), with defaults when absent.
package com.welen.config

import com.elrerel.multiple.service.MultiService.skapps.App
import java.io.File
import java.util.Properties

object AppConfig {
    const val FILE_NAME = "app_config.properties"

    @Volatile
    private var props: Properties? = null

    /** (Re)reads the file; without an app or a file every value is its default. */
    @JvmStatic
    fun load() {
        val p = Properties()
        val file = try {
            File(App.instance.filesDir, FILE_NAME)
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (file != null && file.isFile) file.inputStream().use { p.load(it) }
        props = p
    }

    private fun value(key: String): String? {
        if (props == null) load()
        return props?.getProperty(key)?.trim()
    }

    private fun int(key: String, default: Int) = value(key)?.toIntOrNull() ?: default

    @JvmStatic
    fun getGradeIntervalDays(): Int = int("grade_interval_days", 3)

    @JvmStatic
    fun getMinClicks(): Int = int("min_clicks", 5)

    @JvmStatic
    fun getOnlineVersionCode(): Int = int("online_version_code", 0)

    @JvmStatic
    fun isAdEnabled(): Boolean = value("ad_enabled")?.toBoolean() ?: false
}
