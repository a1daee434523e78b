/*
 * Draws an image with a tinted strip across its bottom and a centered white caption over the
 * strip, and darkens itself while pressed. onDraw renders the drawable into an offscreen ARGB
 * bitmap through the image matrix and paints the strip there with SRC_IN, so the tint shows only
 * where the image has pixels. It then copies that bitmap onto the view canvas and draws the
 * caption. updateTempBitmap builds the bitmap and its canvas lazily, onSizeChanged marks them for
 * rebuilding, and setDesc measures the caption that onDraw centers.
 */
package com.elrerel.multiple.service.MultiService.skapps.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

import com.elrerel.multiple.service.MultiService.skapps.App
import com.elrerel.multiple.service.MultiService.skapps.util.DimenUtils

class CustomImageView : ImageView {

    /**
     * Strip height in pixels, from 16 dp through the application context; at density 2.0 this is
     * 32 px.
     */
    val FLAG_RECT_HEIGHT = DimenUtils.dpToPx(App.instance.applicationContext, 16f)

    private var percent = 100
    /**
     * lateinit: these must be set by updateTempBitmap before onDraw reads them.
     */
    private lateinit var mTempBitmap: Bitmap
    private lateinit var mTempCanvas: Canvas
    private lateinit var clearPaint: Paint
    private val textPaint: Paint
    private var clipRect: RectF? = null
    private var desc: String? = null

    /**
     * All three constructors set up the same two paints, and each must assign textPaint because it
     * is a val. The text is left-aligned, so onDraw works out its own centering offset.
     */
    constructor(context: Context) : super(context) {
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clearPaint.color = Color.TRANSPARENT
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = DimenUtils.dpToPx(App.instance.applicationContext, 9f).toFloat()
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.LEFT
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clearPaint.color = Color.TRANSPARENT
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = DimenUtils.dpToPx(App.instance.applicationContext, 9f).toFloat()
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.LEFT
    }

    constructor(context: Context, attrs: AttributeSet, style: Int) : super(context, attrs, style) {
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        clearPaint.color = Color.TRANSPARENT
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = DimenUtils.dpToPx(App.instance.applicationContext, 9f).toFloat()
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * SRC_IN keeps the destination's alpha, so this fixed color appears only over pixels the
     * drawable has already painted; transparent areas stay clear.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        color = Color.parseColor("#849AFF")
    }
    var textRect = Rect()

    /**
     * Passed as a color to setColorFilter; its alpha byte is partial, so the image shows through
     * the tint.
     */
    private val pressedColor = 0x66000000

    override fun setPressed(pressed: Boolean) {
        // The filter changes only when the pressed state flips, but super.setPressed runs on every
        // call so the view state still updates.
        if (isPressed != pressed) {
            if (pressed) {
                setColorFilter(pressedColor)
            } else {
                clearColorFilter()
            }
        }
        super.setPressed(pressed)
    }

    private var needsUpdate = true

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An overlay with no drawable or no caption is skipped, which leaves only the plain image
        // drawn by super.
        if (drawable == null || desc.isNullOrEmpty()) {
            return
        }

        // needsUpdate starts true and drawable was just checked as non-null, so the first draw
        // creates the lateinit bitmap and canvas before they are used.
        updateTempBitmap()
        canvas.save()
        // This save pairs with the restore after drawing, so the matrix concatenated below does
        // not stay on mTempCanvas.
        mTempCanvas.save()

        if (imageMatrix != null) {
            mTempCanvas.concat(imageMatrix)
        }

        // Each frame is cleared to transparent first; otherwise SRC_IN would tint leftover pixels
        // from the previous frame.
        mTempBitmap.eraseColor(Color.TRANSPARENT)
        drawable.draw(mTempCanvas)

        // Tinted strip along the bottom edge, behind the description text
        mTempCanvas.drawRect(0f, height.toFloat() - FLAG_RECT_HEIGHT , width.toFloat(), height.toFloat(), maskPaint)

        // The bitmap is the same size as the view, so it is drawn at the origin with no paint.
        canvas.drawBitmap(mTempBitmap, 0f, 0f, null)
        // With left alignment, x = (width - textWidth) / 2 centers the caption, and the baseline
        // sits one text height above the bottom. For example, width 200, height 200 and text 60×20
        // give x 70 and baseline 180.
        canvas.drawText(desc, (width - textRect.width()) / 2f, height.toFloat() - textRect.height(), textPaint)
        mTempCanvas.restore()
        canvas.restore()
    }

    private fun updateTempBitmap() {
        if (needsUpdate && drawable != null) {
            val imageBounds = drawable.bounds
            val radius = Math.max(imageBounds.width(), imageBounds.height())
            // For a 100×60 drawable, radius is 100 and expansion is about 41.4, so clipRect spans
            // about -41.4 to 141.4 on both axes.
            val expansion = radius * Math.sqrt(2.0).toFloat() - radius
            clipRect = RectF(-expansion, -expansion, radius + expansion, radius + expansion)

            // The bitmap is sized to the view in ARGB_8888 so that transparency survives;
            // createBitmap throws if width or height is 0.
            mTempBitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            mTempCanvas = Canvas(mTempBitmap)
            needsUpdate = true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bitmap is rebuilt only on a real size change, so it stays matched to the view's
        // width and height.
        if (w != oldw || h != oldh) {
            needsUpdate = true
        }
    }

    fun setPercent(per: Int) {
        percent = per
        invalidate()
    }

    /**
     * The caption is measured into textRect once here, so onDraw can center it without measuring
     * again. Nothing is invalidated, so a new caption appears on the next redraw.
     */
    fun setDesc(description: String?) {
        desc = description
        if (!desc.isNullOrEmpty()) {
            textPaint.getTextBounds(desc, 0, desc!!.length, textRect)
        }
    }
}
