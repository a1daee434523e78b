package com.elrerel.multiple.service.MultiService.skapps.items

import android.graphics.drawable.Drawable

abstract class BaseItem : Item {
    override var position = 0
    open var id: Int = 0
    /**
     * Nullable but starts empty. Subclasses may override both name and id.
     */
    open var name: String? = ""
    var icon: Drawable? = null
}
