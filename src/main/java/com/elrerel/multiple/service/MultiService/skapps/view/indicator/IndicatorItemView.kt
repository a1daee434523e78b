package com.elrerel.multiple.service.MultiService.skapps.view.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout

import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils

/**
 * One page dot: an 8dp filled circle with 4dp margins, white when selected and translucent white
 * otherwise.
 */
class IndicatorItemView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val size = DimenUtils.dpToPx(context, 8f)
        val margin = DimenUtils.dpToPx(context, 4f)
        // The params travel with the view, so IndicatorView can add it without building its own.
        layoutParams = LinearLayout.LayoutParams(size, size).apply {
            setMargins(margin, margin, margin, margin)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // setSelected invalidates on change, so the color always follows isSelected.
        paint.color = if (isSelected) Color.WHITE else 0x80FFFFFF.toInt()
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint)
    }
}
