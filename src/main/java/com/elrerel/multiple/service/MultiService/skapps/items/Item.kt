/*
 * Grid entry contract: a mutable position plus binding into an AppGridHolder.
 */
package com.elrerel.multiple.service.MultiService.skapps.items

import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder

interface Item {
    var position: Int
    fun bindView(holder: AppGridHolder)
}
