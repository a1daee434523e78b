package com.elrerel.multiple.service.MultiService.skapps.view.explosion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import java.util.Random

/**
 * Overlay that breaks a view's snapshot into small square particles which fly outward and fade.
 * The listener is told when the animation ends.
 */
class ExplosionField(context: Context) : View(context) {

    private class Particle(val x: Float, val y: Float, val dx: Float, val dy: Float, val color: Int)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var particles: List<Particle> = emptyList()
    private var particleSize = 0f
    private var progress = 0f
    private var listener: Animator.AnimatorListener? = null

    fun setAnimatorListener(listener: Animator.AnimatorListener) {
        this.listener = listener
    }

    /**
     * Particles are kept in screen coordinates and mapped to this field when drawn. The source
     * view is hidden at once, since the particles replace it.
     */
    fun explode(view: View) {
        val width = Math.max(view.width, 1)
        val height = Math.max(view.height, 1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val origin = IntArray(2)
        view.getLocationOnScreen(origin)

        // About 15 particles per side; only non-transparent pixels become particles.
        val step = Math.max(Math.max(width, height) / 15, 2)
        val random = Random()
        val list = ArrayList<Particle>()
        for (x in step / 2 until width step step) {
            for (y in step / 2 until height step step) {
                val color = bitmap.getPixel(x, y)
                if (Color.alpha(color) == 0) continue
                list.add(Particle(origin[0] + x.toFloat(), origin[1] + y.toFloat(),
                        (random.nextFloat() - 0.5f) * width * 2, (random.nextFloat() - 0.7f) * height * 2, color))
            }
        }
        bitmap.recycle()
        particles = list
        particleSize = step.toFloat()
        view.visibility = View.INVISIBLE

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 800
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                particles = emptyList()
                invalidate()
            }
        })
        listener?.let { animator.addListener(it) }
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        val self = IntArray(2)
        getLocationOnScreen(self)
        // Particles shrink a little and fade out while they fly, with a slight fall at the end.
        val size = particleSize * (1f - progress * 0.5f)
        for (p in particles) {
            val x = p.x + p.dx * progress - self[0]
            val y = p.y + p.dy * progress + progress * progress * particleSize * 10 - self[1]
            paint.color = p.color
            paint.alpha = (Color.alpha(p.color) * (1f - progress)).toInt()
            canvas.drawRect(x - size / 2, y - size / 2, x + size / 2, y + size / 2, paint)
        }
    }
}
