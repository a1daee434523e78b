/*
 * Shows a full-screen, transparent first-run guide whose steps advance each time a finger lifts.
 * show() must run first: it stores the action view, lines up the guide's clear button with the
 * real one and registers the dismiss listener. Every ACTION_UP goes through advance(), which first
 * reveals the second hint, then slides the action view down and shows the third hint when that
 * ends, and on a later tap dismisses. Dismissal runs the callback and slides the action view back
 * up.
 */
package com.elrerel.multiple.service.MultiService.skapps.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.ActionBarController

/** 第1步引导弹框 */
class GuidePopup(context: Context) : PopupWindow() {

    /**
     * Set by the first tap; together with animationFinished it decides which step the next tap
     * triggers.
     */
    private var firstShown: Boolean = false
    /** 当前的引导动画是否结束 */
    var animationFinished: Boolean = false

    private var dismissible: Boolean = true

    /**
     * Assigned in show() before the popup appears; both slide animations move this view.
     */
    lateinit var actionView: View

    /** The slide-in, started once; taps while it runs are only consumed. */
    private var slideIn: ObjectAnimator? = null

    private var guide1: View
    private var guide2: View
    val guide3: View
    private var clearButton: View

    init {
        // With clipping off, the popup may extend past the screen edges and cover the whole
        // window.
        isClippingEnabled = false
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        contentView = LayoutInflater.from(context).inflate(R.layout.pop_guide, null)

        guide1 = contentView.findViewById(R.id.guide_1)
        guide2 = contentView.findViewById(R.id.guide_2)
        guide3 = contentView.findViewById(R.id.guide_3)
        clearButton = contentView.findViewById(R.id.btn_clear)

        // Only ACTION_UP advances the guide; when advance returns true the event is consumed, and
        // other actions pass through.
        setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    return advance()
                }

                return false
            }
        })
    }

    /** 显示引导弹框 */
    fun show(parent: View, actionView: View, clear: View, callback: () -> Unit) {
        this.actionView = actionView

        // 确定clearButton的位置
        val position = IntArray(2)
        // Copying the clear view's vertical position in the window into topMargin lines the
        // guide's button up with the real one inside the full-window popup.
        clear.getLocationInWindow(position)
        val params = this.clearButton.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = position[1]
        this.clearButton.layoutParams = params

        // Set on each show, so the listener always carries the current actionView and callback.
        setOnDismissListener(GuideDismissListener(actionView, callback))

        showAtLocation(parent, Gravity.CENTER, 0, 0)
    }

    /** 引导到下一步，如果有一个引导步骤没有引导到，就说明动画在播放，需要阻止点击事件 */
    fun advance(): Boolean {
        var consume = false

        // First tap: reveal the second hint.
        if (!firstShown) {
            firstShown = true

            guide2.visibility = View.VISIBLE
            consume = true
        } else if (!animationFinished) {
            actionView.visibility = View.VISIBLE
            // The view starts one action-bar height above its place and slides to 0 over 300 ms.
            slideIn = slideIn ?: ObjectAnimator.ofFloat(actionView, "translationY", -ActionBarController.actionHeight, 0f)
                    .apply {
                        duration = 300
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                super.onAnimationEnd(animation)
                                // Only the end of the slide-in allows dismissal and shows the
                                // third hint.
                                animationFinished = true

                                guide3.visibility = View.VISIBLE
                            }
                        })
                        start()
                    }

            consume = true
        } else if (dismissible && firstShown && animationFinished) {
            dismiss()
            consume = true
        }

        return consume
    }

    /**
     * A nested class rather than an inner one, so it holds only the view and callback, not the
     * popup.
     */
    private class GuideDismissListener(private val actionView: View, private val callback: () -> Unit) : PopupWindow.OnDismissListener {

        override fun onDismiss() {
            // The callback runs at once, before the slide-out finishes.
            callback()
            ObjectAnimator.ofFloat(actionView, "translationY", 0f, -ActionBarController.actionHeight)
                    .apply {
                    duration = 300
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            // INVISIBLE rather than GONE keeps the view's layout space.
                            actionView.visibility = View.INVISIBLE
                        }
                    })
                    start()
                }
        }

    }

}
