package com.elrerel.multiple.service.MultiService.skapps.view.indicator

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * Row of page dots, one per pager page. The dot of the current page is selected; the others are
 * faded to 0.4 alpha when the alpha flag is on.
 */
class IndicatorView : LinearLayout {

    private var fadeInactive = false
    private var itemClass: Class<out View> = IndicatorItemView::class.java
    private var pager: ViewPager? = null
    private var selected = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setAlpha(fade: Boolean): IndicatorView {
        fadeInactive = fade
        updateDots()
        return this
    }

    /**
     * Each dot is created through the class's (Context) constructor.
     */
    fun setIndicatorClass(cls: Class<out View>): IndicatorView {
        itemClass = cls
        return this
    }

    fun setViewPager(pager: ViewPager): IndicatorView {
        this.pager = pager
        refresh()
        return this
    }

    /**
     * Rebuilds the dots from the adapter's current count, e.g. after pages were added or removed.
     * The selection follows the pager's current item, kept within the new count.
     */
    fun refresh() {
        val viewPager = pager ?: return
        val count = viewPager.adapter?.count ?: 0
        removeAllViews()
        repeat(count) {
            addView(itemClass.getConstructor(Context::class.java).newInstance(context))
        }
        selected = Math.max(0, Math.min(viewPager.currentItem, count - 1))
        updateDots()
    }

    fun onPageScrollStateChanged(state: Int) {
    }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    fun onPageSelected(position: Int) {
        selected = position
        updateDots()
    }

    private fun updateDots() {
        for (i in 0 until childCount) {
            val dot = getChildAt(i)
            dot.isSelected = i == selected
            dot.alpha = if (i == selected || !fadeInactive) 1f else 0.4f
        }
    }
}
