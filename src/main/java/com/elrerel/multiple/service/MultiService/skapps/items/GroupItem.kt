package com.elrerel.multiple.service.MultiService.skapps.items

import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder

class GroupItem : BaseItem() {

    /**
     * Must be set before name is read, because the name getter returns it.
     */
    lateinit var groupName: String
    val apps = ArrayList<AppItem>()
    var depth = 0
    private var assignedIndent: Int = 0
    private var summary: String? = ""

    // Reads come from depth/groupName; writes go to separate backing fields.
    override var indent: Int
        get() = depth
        set(indent) {
            this.assignedIndent = indent
        }

    override var name: String?
        get() = groupName
        set(name) {
            this.summary = name
        }

    override fun bindView(holder: AppGridHolder) {
    }
}
