/*
 * Reports whether the device's primary ABI is x86-family by reading the hidden ro.product.cpu.abi
 * system property through reflection.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

object CpuArchChecker {
    val isX86Device: Boolean
        get() {
            try {
                val clazz = Class.forName("android.os.SystemProperties")
                val method = clazz.getDeclaredMethod("get", String::class.java)
                val abi = method.invoke(null, "ro.product.cpu.abi") as String
                if (abi.contains("x86") || abi.contains("x32")) {
                    return true
                }
            } catch (ignored: Throwable) {
            }

            // Reached for a non-matching ABI or any Throwable from reflection; the property is
            // read again on every access.
            return false
        }
}
