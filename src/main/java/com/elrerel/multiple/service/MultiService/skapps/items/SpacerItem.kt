/*
 * Placeholder for a slot: binding hides the cell with INVISIBLE, so it still takes up layout
 * space.
 */
package com.elrerel.multiple.service.MultiService.skapps.items

import android.view.View
import com.elrerel.multiple.service.MultiService.skapps.adapter.AppGridHolder

class SpacerItem(override var position: Int) : Item {

    override fun bindView(holder: AppGridHolder) {
        holder.rootView.visibility = View.INVISIBLE
    }
}
