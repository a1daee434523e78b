/*
 * FrameLayout that makes itself square by replacing its measured height with its measured width.
 */
package com.elrerel.multiple.service.MultiService.skapps.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareLayout : FrameLayout {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Runs after super.onMeasure, so children keep the sizes measured against the original
        // height spec; only this layout's own height is replaced.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context) : super(context) {}
}
