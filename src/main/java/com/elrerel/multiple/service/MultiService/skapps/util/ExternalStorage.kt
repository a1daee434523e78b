/*
 * Supplies the external storage root path, ending in a slash, computed once and kept in
 * cachedRoot.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.os.Environment
import android.text.TextUtils

object ExternalStorage {
    private val defaultLimit = 10
    private var cachedRoot: String? = null
    private var cachedCode = -1

    val rootDir: String
        get() {
            return getExternalRootDir()
        }

    private fun getExternalRootDir(): String {
        // Recomputed only while the cache is null or empty.
        if (TextUtils.isEmpty(cachedRoot)) {
            cachedRoot = Environment.getExternalStorageDirectory().toString() + "/"
        }
        return cachedRoot!!
    }
}
