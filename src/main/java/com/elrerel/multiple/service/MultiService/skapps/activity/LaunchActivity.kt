/*
 * Shows a splash screen while a package in the virtual environment starts for a given user, and
 * launches it only once both an ad phase and the process start are done. onCreate reads the
 * package, user id and app name from the intent, registers a broadcast receiver, and checks
 * installation; if installed it starts the ads and the process together, otherwise it toasts and
 * finishes. The ad phase ends by a 3-second no-ad timeout, a skip tap, or a 5-second countdown,
 * each setting adsDone. Process readiness comes from the create broadcast or a running-process
 * query, and checkAndLaunch launches only when both flags are true.
 */
package com.elrerel.multiple.service.MultiService.skapps.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.elrerel.multiple.service.MultiService.skapps.R
import com.elrerel.multiple.service.MultiService.skapps.business.AppListManager
import com.elrerel.multiple.service.MultiService.skapps.business.VirtualInstaller
import com.elrerel.multiple.service.MultiService.skapps.extension.showToast
import com.elrerel.multiple.service.MultiService.skapps.util.ThreadUtils
import com.welen.ads.AdListener
import com.welen.ads.AdLoader
import com.welen.virtual.client.ipc.VActivityManager

class LaunchActivity : AppCompatActivity() {

    lateinit var launchPackageName: String
    /**
     * Java callers see this getter as getLaunchUserId; the setter is private, so only onCreate
     * assigns it.
     */
    @get:JvmName("getLaunchUserId")
    var userId:Int=0
        private set
    lateinit var appName:String
    /**
     * True once the ad phase has ended by timeout, skip tap or countdown end; checkAndLaunch does
     * nothing while it is false.
     */
    var adsDone = false
    /**
     * Set by the create broadcast or by the isAppRunning query in checkAndLaunch, so it is written
     * from the receiver and from ThreadUtils tasks.
     */
    var processRunning = false
    private var skipCountdown: CountDownTimer? = null
    /**
     * These two decide which path wins: an ad that arrives after the timeout is never shown, and a
     * timeout that fires after an ad arrived does not launch.
     */
    var adsLoaded = false
    var timeoutReached=false
    private val componentReceiver = ComponentReceiver()
    private val handler = Handler()
    // Launches the app directly when no ad has arrived before the timeout
    private val timeoutRunnable = Runnable {
        timeoutReached=true
        if (!adsLoaded){
            adsDone=true
            if (!isDestroyed){
                Log.d("ctr", "AdsActivity Runnable ads load timeout ,to launch directly")
                checkAndLaunch(launchPackageName, userId, appName)
            }
        } else{
            Log.d("ctr", "AdsActivity Runnable ads load is not timeout")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        startLogoAnimation()
        // The extra is assigned to a non-null lateinit property, so a missing package_name or
        // app_name extra fails here.
        launchPackageName = intent.getStringExtra("package_name")
        userId = intent.getIntExtra("user_id", 0)
        appName = intent.getStringExtra("app_name")
        findViewById<TextView>(R.id.tv_open).text = getString(R.string.app_start,appName)
        registerActionReceiver()
        ThreadUtils.executeOn(true, Runnable{
            if (VirtualInstaller.isInstalledForUser(launchPackageName, userId)) {
                // Ads and process start run side by side; whichever of adsDone and processRunning
                // becomes true last lets checkAndLaunch launch.
                runOnUiThread { showAds();startLaunchTask(launchPackageName, userId, appName) }
            }else{
                runOnUiThread {
                    showToast(this,"application had been uninstalled in Multi Space or in System")
                    finish()
                }
            }
        })
    }

    fun showAds() {
        Log.d("ctr", "AdsActivity showAds")
        handler.postDelayed(timeoutRunnable,3000)
        AdLoader.loadAds(this, object : AdListener {
            override fun onAdLoaded(ads: Any) {
                Log.d("ctr", "AdsActivity ads load success")
                adsLoaded = true
                if (!timeoutReached){
                    // The ad is used as a View and detached from any earlier parent, because
                    // addView throws for a child that already has one.
                    val v = ads as View
                    if (v.parent!=null){
                        (v.parent as ViewGroup).removeView(v)
                    }
                    val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.gravity = Gravity.CENTER
                    findViewById<FrameLayout>(R.id.ads_native).addView(v,layoutParams)
                    Log.d("ctr", "AdsActivity ads loading is not timeout, startTimer countdown")
                    // Only a displayed ad starts the countdown; the pending timeout then finds
                    // adsLoaded true and does nothing.
                    startSkipCountdown()
                }
            }

            // With no ad loaded, timeoutRunnable still ends the ad phase after 3 seconds.
            override fun onAdFailed(errorCode: Int, errorMsg: String) {
            }

        })
    }

    /**
     * Shows the skip button and runs a 5-second countdown with 500 ms ticks; a tap or the
     * countdown end marks the ad phase done and tries the launch.
     */
    fun startSkipCountdown() {
        val skipBtn = findViewById<TextView>(R.id.skip_ads)
        skipBtn.visibility = View.VISIBLE
        findViewById<TextView>(R.id.skip_ads).setOnClickListener {
            // The countdown would launch a second time when it finishes.
            skipCountdown?.cancel()
            adsDone=true
            findViewById<FrameLayout>(R.id.ads_native).visibility=View.GONE
            findViewById<TextView>(R.id.skip_ads).visibility=View.GONE
            checkAndLaunch(launchPackageName, userId, appName)
        }
        skipCountdown = object : CountDownTimer(5000, 500) {
            override fun onTick(millisUntilFinished: Long) {
                // Remaining time rounds to whole seconds: 4500 ms gives 4.5, shown as 5; 2400 ms
                // gives 2.
                findViewById<TextView>(R.id.skip_ads).text = getString(R.string.skip_seconds,Math.round(millisUntilFinished / 1000.toDouble()).toInt())
            }

            override fun onFinish() {
                adsDone=true
                findViewById<TextView>(R.id.skip_ads).visibility=View.GONE
                checkAndLaunch(launchPackageName, userId, appName)
            }

        }
        skipCountdown!!.start()
    }

    private fun registerActionReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(resumeAction)
        intentFilter.addAction(createAction)
        intentFilter.addAction(createErrorAction)
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
        // registered throws.
        registerReceiver(componentReceiver, intentFilter)
    }

    fun startLogoAnimation() {
        // Spins the logo endlessly at a constant speed, one full turn per second.
        val animator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.img_ads), "rotation", 0f, 360f)
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration=1000
        animator.start()
    }

    /**
     * Asks the virtual activity manager whether the process runs only after the ad phase is done
     * and while it is not yet known to run, then launches if both flags hold; a failed launch
     * toasts unless the screen is destroyed. Example: skip is tapped before the process is up, the
     * query says not running, nothing happens; the later create broadcast sets processRunning and
     * calls this again, which launches.
     */
    fun checkAndLaunch(packageName: String, userId: Int, appName: String) {
        ThreadUtils.executeOn(true, Runnable{
            if (adsDone&&!processRunning){
                processRunning = VActivityManager.get().isAppRunning(launchPackageName, userId)
            }
            if (adsDone&&processRunning){
                if (!VirtualInstaller.launchApp(packageName, userId, null)&&!isDestroyed) {
                    runOnUiThread {
                        showToast(
                            this,
                            getString(R.string.app_invalid_tips, appName)
                        )
                    }
                }
            }
        })
    }


    fun startLaunchTask(packageName: String, userId: Int, appName: String) {
        ThreadUtils.executeOn(true, Runnable{
            // Only starts the process; readiness is picked up later by the create broadcast or by
            // the query in checkAndLaunch.
            VirtualInstaller.startProcess(packageName,userId)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Receiver, countdown and timeout are removed so none of them can trigger a launch after
        // the screen is gone.
        unregisterReceiver(componentReceiver)
        skipCountdown?.cancel()
        handler.removeCallbacks(timeoutRunnable)
    }

    companion object{
        /**
         * Action names matched by ComponentReceiver; outside code can read them but not assign
         * them.
         */
        var resumeAction="activity.resume"
            private set
        var createAction="application.create"
            private set
        var createErrorAction="application.create.error"
            private set
    }

    /**
     * Each branch acts only when the package_name extra equals launchPackageName, so broadcasts
     * for other packages are ignored.
     */
    inner class ComponentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action==resumeAction){
                if (intent.getStringExtra("package_name")!=null
                        &&intent.getStringExtra("package_name")==launchPackageName){
                    // When the launched package reports a resume, the app list is flagged for
                    // refresh and this splash closes.
                    AppListManager.pendingRefresh = true
                    finish()
                }
            }
            if (intent.action==createAction){
                if (intent.getStringExtra("package_name")!=null
                        &&intent.getStringExtra("package_name")==launchPackageName){
                    // The process is up: launch now if the ad phase is over (a launch already
                    // made once the process was seen running is not repeated).
                    if (!processRunning) {
                        // Setting the flag before calling checkAndLaunch keeps a second create
                        // broadcast from calling it again.
                        processRunning=true
                        checkAndLaunch(launchPackageName, userId, appName)
                    }
                }
            }
            if (intent.action==createErrorAction){
                if (intent.getStringExtra("package_name")!=null
                        &&intent.getStringExtra("package_name")==launchPackageName){
                    // A create failure only toasts; the splash stays open.
                    showToast(this@LaunchActivity,getString(R.string.app_invalid_tips, appName))
                }
            }
        }

    }
}
