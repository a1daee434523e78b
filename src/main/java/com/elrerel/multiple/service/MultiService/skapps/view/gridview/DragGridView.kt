package com.elrerel.multiple.service.MultiService.skapps.view.gridview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.BaseAdapter
import android.widget.GridView

import com.elrerel.multiple.service.MultiService.skapps.business.ActionBarController
import com.elrerel.multiple.service.MultiService.skapps.items.ItemWrapper

/**
 * One pager page of app cells. startDrag starts edit mode: a floating copy of the cell follows
 * the finger in a DragPopupWindow, and dropping it on another cell reorders the page.
 */
class DragGridView : GridView {

    private var editing = false
    private var dragPosition = INVALID_POSITION
    /**
     * The popup fed by the current gesture; cleared on release even while the popup stays shown.
     */
    private var popup: DragPopupWindow? = null
    private var downRawX = Float.NaN
    private var downRawY = Float.NaN

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Enters edit mode with the cell at position as the dragged one. The popup is offset by the
     * raw point where the press started, or by the cell's center when no touch was seen.
     */
    fun startDrag(position: Int, view: View) {
        if (popup != null) return
        val item = adapter?.getItem(position) as? ItemWrapper ?: return
        val bitmap = Bitmap.createBitmap(Math.max(view.width, 1), Math.max(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        if (downRawX.isNaN()) {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            downRawX = rect.exactCenterX()
            downRawY = rect.exactCenterY()
        }
        val dragPopup = DragPopupWindow(context, BitmapDrawable(resources, bitmap), item, tag as? Int ?: 0)
        // Every way out (drop, cancel, uninstall) ends with the popup dismissed, which collapses
        // the action bar and finishes editing so the next long press works.
        dragPopup.setOnDismissListener {
            setEditing(false)
            ActionBarController.instance.collapse()
        }
        dragPosition = position
        popup = dragPopup
        editing = true
        dragPopup.startDrag(view, downRawX, downRawY)
        view.alpha = 0.2f
        // Keeps the pager from taking horizontal moves of this gesture.
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * false restores the dragged cell and forgets the popup without dismissing it: the uninstall
     * panel dismisses itself after its explosion.
     */
    fun setEditing(editing: Boolean) {
        this.editing = editing
        if (!editing) {
            for (i in 0 until childCount) {
                getChildAt(i).alpha = 1f
            }
            dragPosition = INVALID_POSITION
            popup = null
        }
    }

    fun finishEditing() {
        setEditing(false)
        (adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    /**
     * Global visible rect of every child, keyed by adapter position. Invisible (blank) cells are
     * included.
     */
    fun getChildVisibleRect(): SparseArray<Rect> {
        val rects = SparseArray<Rect>()
        for (i in 0 until childCount) {
            val rect = Rect()
            getChildAt(i).getGlobalVisibleRect(rect)
            rects.put(firstVisiblePosition + i, rect)
        }
        return rects
    }

    fun findDragView(): View? {
        return if (dragPosition == INVALID_POSITION) null else getChildAt(dragPosition - firstVisiblePosition)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downRawX = ev.rawX
            downRawY = ev.rawY
        }
        val handled = super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            downRawX = Float.NaN
            downRawY = Float.NaN
        }
        return handled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return (editing && popup != null) || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val dragPopup = popup
        if (!editing || dragPopup == null) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> dragPopup.onDragMove(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                release(dragPopup, ev)
                // Resets the list's own touch state without letting it take the release as a tap.
                val cancel = MotionEvent.obtain(ev)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
            }
        }
        return true
    }

    /**
     * A drop on another cell of this page reorders: into a blank cell by swap, otherwise by
     * computeTarget, which shifts through the nearest blank between. The floating copy then flies
     * to the drop cell (or back to its own) and the popup is dismissed.
     */
    private fun release(dragPopup: DragPopupWindow, ev: MotionEvent) {
        popup = null
        // The uninstall panel is up; its own buttons finish the job.
        if (dragPopup.handleRelease()) return

        val rects = getChildVisibleRect()
        val from = dragPosition
        var to = INVALID_POSITION
        if (ev.actionMasked == MotionEvent.ACTION_UP && !overActionTarget(dragPopup)) {
            to = positionAt(rects, ev.rawX.toInt(), ev.rawY.toInt())
        }
        val callback = adapter as? DragAdapterCallback
        if (callback != null && from != INVALID_POSITION && to != INVALID_POSITION && to != from) {
            if ((adapter.getItem(to) as? ItemWrapper)?.isSpacer == true) {
                callback.swapItems(from, to)
            } else {
                callback.computeTarget(from, to)
            }
            dragPosition = to
        } else {
            to = from
        }

        val rect = rects.get(to)
        if (rect == null) {
            dragPopup.dismiss()
            return
        }
        dragPopup.animateBackTo(rect, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                dragPopup.dismiss()
            }
        })
    }

    /**
     * Same test the popup uses for hovering: the floating cell's center inside an action item.
     * Such a drop was already handled by handleRelease (shortcut or rename).
     */
    private fun overActionTarget(dragPopup: DragPopupWindow): Boolean {
        val cell = Rect()
        dragPopup.dragImageView.getHitRect(cell)
        return ActionBarController.instance.items.any { it.rect.contains(cell.centerX(), cell.centerY()) }
    }

    /**
     * Hit test on the children's global rects rather than pointToPosition, which skips the
     * invisible blank cells.
     */
    private fun positionAt(rects: SparseArray<Rect>, rawX: Int, rawY: Int): Int {
        for (i in 0 until rects.size()) {
            if (rects.valueAt(i).contains(rawX, rawY)) return rects.keyAt(i)
        }
        return INVALID_POSITION
    }
}
