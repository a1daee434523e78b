/*
 * Turns a string into the lowercase hex MD5 of its UTF-8 bytes, or an empty string if hashing
 * fails.
 */
package com.elrerel.multiple.service.MultiService.skapps.util

import java.security.MessageDigest

object Md5Hasher {

    private val hexChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

    private fun toHex(bs: ByteArray): String {
        val res = StringBuilder(bs.size * 2)
        for (b in bs) {
            // High nibble first: byte 0xAB gives 'A' then 'B', later lowered to "ab". Masking with
            // 0xF0 before the shift drops the sign extension of negative bytes.
            res.append(hexChars[b.toInt() and 0xF0 ushr 4])
            res.append(hexChars[b.toInt() and 0xF])
        }
        return res.toString()
    }

    fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray(charset("UTF-8")))
            val messageDigest = digest.digest()
            return toHex(messageDigest).toLowerCase()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }
}
