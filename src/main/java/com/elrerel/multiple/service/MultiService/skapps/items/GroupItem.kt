/*
 * Collects AppItems under groupName at a given depth, and binding it to a holder draws nothing.
 */
package com.elrerel.multiple.service.MultiService.skapps.items

import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder

class GroupItem : BaseItem() {

    /**
     * The name getter reads this, so reading name before groupName is set throws.
     */
    lateinit var groupName: String
    val apps = ArrayList<AppItem>()
    var depth = 0
    private var assignedId: Int = 0
    private var assignedName: String? = ""

    // Reads come from depth/groupName; writes go to separate backing fields.
    override var id: Int
        get() = depth
        set(id) {
            // Setting id to 5 with depth 0 still reads back 0.
            this.assignedId = id
        }

    override var name: String?
        get() = groupName
        set(name) {
            this.assignedName = name
        }

    override fun bindView(holder: AppGridHolder) {
    }
}
