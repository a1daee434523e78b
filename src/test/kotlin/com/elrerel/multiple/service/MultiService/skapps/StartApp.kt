/*
 * Wipes process state, registers three packages on the simulated device, starts the app's own
 * launcher activity from its launch intent, waits via settle(50), and renders the window into a
 * PNG.
 */
package com.elrerel.multiple.service.MultiService.skapps

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the application starts, then the manifest's launcher activity, on a
 * device with a few social apps installed; a picture of the screen goes to target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        ProcessState.restart(wipe = true)
        ProcessState.installOnDevice("com.whatsapp", "WhatsApp")
        ProcessState.installOnDevice("com.instagram.android", "Instagram")
        ProcessState.installOnDevice("com.tumblr", "Tumblr")
        // The !! fails the test when no launcher activity is declared; reflection loads the class,
        // so no compile-time reference is needed.
        val launch = App.instance.packageManager.getLaunchIntentForPackage(App.instance.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() drives create, start and resume, so the view is laid out before measuring.
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        ProcessState.settle(50)
        val view = activity.window.decorView
        // createBitmap throws if layout left a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: ${file.absolutePath}")
    }
}
