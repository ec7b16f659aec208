/*
 * Drives a cold start through the real launch path and records each screen. The test resolves the
 * one activity that answers a MAIN/LAUNCHER intent in this package and builds it, then captures
 * the splash together with any dialog over it. It then points AdConfigLoader at a MockWebServer,
 * taps yes, and lets two seconds of main-looper time pass. Next it builds whatever activity the
 * splash started and captures that too. show prints the visible text of every window through
 * printTexts and composites the windows into one PNG.
 */
package com.elmemex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.heart_rate.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as Android does, from the manifest's MAIN/LAUNCHER entry, prints what each screen
 * shows and saves it as target/screen-N.png: the consent dialog, then, once agreed, the guide.
 * Run with `mvn -B test -Dtest=StartApp` (the normal test run leaves it out).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        // single() fails the test if the manifest declares no launcher activity or more than one.
        val info = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launcher, 0).single()
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name) as Class<Activity>, launcher).setup().get()
        show(1, splash)
        val server = configServer()
        // The base URL is pointed at the mock server before the tap, so requests made after
        // accepting go there.
        com.elmemex.ad.net.AdConfigLoader.baseUrl = server.url("/").toString()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes).performClick()
        // Advances the main-looper clock by 2000 ms so delayed posts from the splash run before
        // its next started activity is read.
        idle(2000)
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        show(2, Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get())
        server.shutdown()
    }

    private fun show(n: Int, activity: Activity) {
        // The activity window always comes first. The latest dialog's window is added only while
        // it is still showing, so a dismissed dialog is neither printed nor drawn.
        val windows = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        println("== screen $n: ${activity.javaClass.simpleName}")
        windows.forEach { printTexts(it) }
        val root = windows.first()
        // The bitmap takes the activity window's size, and each window is centered on it. For
        // example, a 1080x1920 root and a 900x600 dialog give a dialog offset of (90, 660), while
        // the root itself gets (0, 0).
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { w ->
            canvas.save()
            canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        File("target/screen-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved target/screen-$n.png")
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with its whole subtree, and a TextView
        // with blank text prints nothing.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("   ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
