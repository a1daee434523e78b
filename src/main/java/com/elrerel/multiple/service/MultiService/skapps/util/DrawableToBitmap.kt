package com.elrerel.multiple.service.MultiService.skapps.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

object DrawableToBitmap {

    /**
     * Draws the drawable at its intrinsic size (1 px when it has none) into a new bitmap.
     */
    fun toBitmap(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(Math.max(drawable.intrinsicWidth, 1),
                Math.max(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The icon the view shows; a bitmap drawable gives its own bitmap, no icon a blank one.
     */
    fun convert(view: ImageView): Bitmap {
        val drawable = view.drawable
        return if (drawable is BitmapDrawable) drawable.bitmap else toBitmap(drawable ?: ColorDrawable())
    }
}
