package com.elrerel.multiple.service.MultiService.skapps.util

import java.io.File

object DirectoryEnsurer {

    /**
     * Creates the directory and its missing parents; an existing one is left as is.
     */
    fun ensureDir(path: String) {
        val dir = File(path)
        if (!dir.isDirectory) {
            dir.mkdirs()
        }
    }
}
