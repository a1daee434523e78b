/*
 * Plays a rocket "clearing" animation while a worker stops virtual apps that are not on the white
 * list. Everything starts when the window gains focus. The rocket background spins forever while
 * the icon flies upward for 1000 ms. When the flight ends, a tip text fades and scales in over 600
 * ms. After a further 1500 ms, the spin is cancelled and the screen closes with a custom exit
 * animation.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.util.ThreadUtils
import com.welen.virtual.client.ipc.VActivityManager
import android.support.v7.app.AppCompatActivity
import android.os.Bundle

class AccelerateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear)
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Waiting for focus means layout has run, so the icon's bottom used as the flight distance
        // is already measured; this branch runs on every gain of focus.
        if (hasFocus) {
            startClearAnimation()
            // Kill every virtual app except the white-listed ones
            ThreadUtils.executeOn(true, Runnable {
                // The white list must be set before killAllApps so those apps are spared by that
                // call.
                VActivityManager.get().setProcessWhiteList(ArrayList(AppListManager.whiteList.keys))
                VActivityManager.get().killAllApps()
            })
        }
    }


    fun startClearAnimation() {
        val animatorSet = AnimatorSet()
        // This rotation repeats forever, so the set it joins never ends. It is cancelled when the
        // screen closes.
        val animatorRotate  = ObjectAnimator.ofFloat(findViewById<View>(R.id.img_rocket_bg), "rotation", 0f, 360f).also {
            it.interpolator = LinearInterpolator()
            it.repeatCount = ObjectAnimator.INFINITE
            it.duration = 1000
        }
        // Moving from 0 to minus the icon's bottom lifts its bottom edge to the parent's top; with
        // a bottom of 800 px it ends at -800, just out of view.
        val animatorTranslate = ObjectAnimator.ofFloat(findViewById<View>(R.id.img_rocket_icon), "translationY", 0f,
            -findViewById<ImageView>(R.id.img_rocket_icon).bottom.toFloat()).also {
            it.interpolator = AccelerateInterpolator()
            it.duration = 1000
        }
        animatorSet.playTogether(animatorRotate, animatorTranslate)
        // This listener sits on the translation, not on the set, because the set never ends while
        // the rotation repeats.
        animatorTranslate.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                val set = AnimatorSet()

                // Alpha starts at 0 in the fade below, so making the text visible first does not
                // flash it at full size.
                findViewById<TextView>(R.id.tv_clear_tips).visibility = View.VISIBLE

                val alpha = ObjectAnimator.ofFloat(
                    findViewById<TextView>(R.id.tv_clear_tips),
                    "alpha",
                    0f,
                    1f
                )
                val scaleX = ObjectAnimator.ofFloat(
                    findViewById<TextView>(R.id.tv_clear_tips),
                    "scaleX",
                    0f,
                    1f
                )

                val scaleY = ObjectAnimator.ofFloat(
                    findViewById<TextView>(R.id.tv_clear_tips),
                    "scaleY",
                    0f,
                    1f
                )

                set.playTogether(alpha, scaleX, scaleY)

                set.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The Handler has no argument, so it binds to the current thread's looper,
                        // the one running this animation callback.
                        Handler().postDelayed({
                            // Cancelling the set stops the endless rotation before the screen
                            // goes.
                            animatorSet.cancel()
                            finish()
                            overridePendingTransition(0, R.anim.clear_translucent_exit)
                        }, 1500)
                    }
                })
                // The set's duration applies to all three child animators.
                set.duration = 600

                set.start()
            }

        })
        animatorSet.start()
    }

}
