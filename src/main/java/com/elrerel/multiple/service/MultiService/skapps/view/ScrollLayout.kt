package com.elrerel.multiple.service.MultiService.skapps.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Bottom panel that is dragged vertically between fully shown (translationY 0) and collapsed, where
 * only minOffset px stay visible. It starts collapsed and settles to the nearer end on release.
 */
class ScrollLayout : FrameLayout {

    private var minOffset = 0
    private var expanded = false
    private var dragging = false
    private var lastY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setMinOffset(offset: Int) {
        minOffset = offset
        requestLayout()
    }

    /**
     * Translation that leaves exactly minOffset px showing; 0 when the panel is not taller.
     */
    private fun collapsedOffset(): Float = Math.max(0, height - minOffset).toFloat()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!dragging) {
            translationY = if (expanded) 0f else collapsedOffset()
        }
    }

    /**
     * Only a vertical move past the touch slop is taken, so taps still reach the banner.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = ev.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (Math.abs(ev.rawY - lastY) > touchSlop) {
                dragging = true
                lastY = ev.rawY
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Raw coordinates, because the local ones shift along with translationY.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = ev.rawY
            MotionEvent.ACTION_MOVE -> {
                dragging = true
                translationY = (translationY + ev.rawY - lastY).coerceIn(0f, collapsedOffset())
                lastY = ev.rawY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                expanded = translationY < collapsedOffset() / 2
                animate().translationY(if (expanded) 0f else collapsedOffset()).setDuration(200).start()
            }
        }
        return true
    }
}
