/*
 * Decides when to ask for a rating from three stored values: whether the prompt was shown, the
 * first-open time and a click counter.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.welen.config.AppConfig

import java.util.concurrent.TimeUnit

object GradePrompter {

    val intervalMillis: Long
        get() = TimeUnit.DAYS.toMillis(AppConfig.getGradeIntervalDays().toLong())

    val minClicks: Long
        get() = AppConfig.getMinClicks().toLong()

    /**
     * False once shown; otherwise true only when the configured number of days has passed since
     * first open and the clicks have reached the minimum. For example, a 3-day interval is
     * 259,200,000 ms. A missing first-open time defaults to now, so the elapsed time is near zero.
     */
    val shouldShowGrade: Boolean
        get() = if (PreferenceStore.getBoolean(
                "showed_grade",
                false
            )
        ) {
            false
        } else (System.currentTimeMillis() - PreferenceStore.getLong(
            "first_open_time",
            System.currentTimeMillis()
        ) >= intervalMillis) and (PreferenceStore.getInt("app_click_count", 0) >= minClicks)

    fun incrementClickCount() {
        val count = PreferenceStore.getInt("app_click_count", 0)
        PreferenceStore.putInt("app_click_count", count + 1)
    }

    fun recordFirstOpen() {
        PreferenceStore.putLong("first_open_time", System.currentTimeMillis())
    }

    fun markGradeShown() {
        PreferenceStore.putBoolean("showed_grade", true)
    }
}
