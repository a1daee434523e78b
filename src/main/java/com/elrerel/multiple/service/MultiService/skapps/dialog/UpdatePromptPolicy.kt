/*
 * Decides when the update prompt may appear: an upgrade is needed when the configured online
 * version code is above the installed one. The prompt is due only when more than a day has passed
 * since recordPromptTime last stored the time.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.util.PreferenceStore
import com.elrerel.multiple.service.MultiService.skapps.util.VersionInfo
import com.welen.config.AppConfig

import java.util.concurrent.TimeUnit

/**
 * 检查更新框的业务代码
 */
object UpdatePromptPolicy {
    private const val KEY_LAST_UPDATE_TIME = "LAST_UPDATE_SHOW_TIME"

    /**
     * 检查是否需要升级。如果配置中的线上版本大于本地apk版本，则认为需要升级
     */
    fun needsUpgrade(): Boolean {
        val packageName = App.instance.packageName
        return VersionInfo.getVersionCode(packageName) < AppConfig.getOnlineVersionCode()
    }

    fun isAdEnabled(): Boolean {
        return AppConfig.isAdEnabled()
    }

    /**
     * 检查是否到了弹窗时间
     */
    fun isDueForPrompt(): Boolean {
        // The default of 0 makes the very first check due.
        val lastShowTime = PreferenceStore.getLong(KEY_LAST_UPDATE_TIME, 0)
        return System.currentTimeMillis() - lastShowTime > TimeUnit.DAYS.toMillis(1)
    }


    fun recordPromptTime() {
        PreferenceStore.putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
    }

}
