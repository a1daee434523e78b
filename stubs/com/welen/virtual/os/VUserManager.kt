// Stand-in for the virtual engine's VUserManager (a host program not served by any registry):
// keeps the virtual users in memory; user 0 always exists.
package com.welen.virtual.os

import java.util.concurrent.ConcurrentHashMap

class VUserInfo(val id: Int, val name: String, val flags: Int)

class VUserManager private constructor() {
    private val users = ConcurrentHashMap<Int, VUserInfo>()

    init {
        clear()
    }

    fun getUserInfo(id: Int): VUserInfo? = users[id]

    /** Creates user [id]; null when that id is taken. */
    fun createUserByUserId(name: String, id: Int, flags: Int): VUserInfo? {
        val info = VUserInfo(id, name, flags)
        return if (users.putIfAbsent(id, info) == null) info else null
    }

    internal fun clear() {
        users.clear()
        users[0] = VUserInfo(0, "Owner", 0)
    }

    companion object {
        private val instance = VUserManager()

        @JvmStatic
        fun get(): VUserManager = instance
    }
}
