/*
 * Derives the app's working directories. Base, backup, logs and saved images sit under the
 * external storage root, while tmp sits under the private data directory. Getters rebuild each
 * path from appDirName on every call, and the init block passes five of them to
 * DirectoryEnsurer.ensureDir the first time the object is touched.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import android.content.Context
import android.text.TextUtils
import com.elrerel.multiple.service.MultiService.skapps.App
import java.io.File

object PathManager {
    private var appDirName = "launcher"

    val saveImageDir: String
        get() {
            return ExternalStorage.rootDir + appDirName + "/saveImage/"
        }

    val baseDir: String
        get() {
            return ExternalStorage.rootDir + appDirName + "/"
        }

    /**
     * The getters have no backing fields, so backupDir and logDir already give full paths here,
     * before their declarations.
     */
    init {
        DirectoryEnsurer.ensureDir(baseDir)
        DirectoryEnsurer.ensureDir(backupDir)
        DirectoryEnsurer.ensureDir(tmpDir)
        DirectoryEnsurer.ensureDir(saveImageDir)
        DirectoryEnsurer.ensureDir(logDir)
        appDirName = "launcher"
    }

    val backupDir: String
        get() {
            return ExternalStorage.rootDir + appDirName + "/backup/"
        }

    val logDir: String
        get() {
            return ExternalStorage.rootDir + appDirName + "/logs/"
        }

    val dataDir: String
        get() {
            val context = App.instance.applicationContext
            if (context != null) {
                val filesDir = context.filesDir
                if (filesDir != null && filesDir.isDirectory) {
                    // Parent of the files directory, for example /data/user/0/pkg/files gives
                    // /data/user/0/pkg/; it is used only if writable.
                    val dataPath = filesDir.parent
                    if (!TextUtils.isEmpty(dataPath)) {
                        val f = File(dataPath)
                        if (f.isDirectory && f.canWrite()) {
                            return f.absolutePath + "/"
                        }
                    }
                }
            }

            // Fallback is /data/data/<package>/, or /data/data// when there is no context.
            return "/data/data/" + getPackageNameOf(App.instance.applicationContext) + "/"
        }

    val tmpDir: String
        get() {
            return dataDir + appDirName + "/tmp/"
        }


    fun getPackageNameOf(context: Context?): String {
        return if (context == null) "" else context.packageName
    }
}
