/*
 * Checks the first launch: the consent dialog, then the guide, a straight path home on later
 * launches, and closing when consent is refused. launch finds the launcher activity from the
 * manifest, as the system would, and starts it; the tests treat it as SplashActivity. Before the
 * first launch, the ad config loader is pointed at a test server, and each launch waits the
 * splash's ad time before the test checks where it went.
 */
package com.elmemex.heart_rate

import android.content.Intent
import android.view.View
import com.elmemex.AppTest
import com.elmemex.ad.net.AdConfigLoader
import com.elmemex.heart_rate.ui.activity.BootPageActivity
import com.elmemex.heart_rate.ui.activity.HomeActivity
import com.elmemex.heart_rate.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {

    private fun launch(): SplashActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.elmemex.heart_rate")
        // single() fails unless the manifest declares exactly one launcher activity in this
        // package.
        val name = RuntimeEnvironment.getApplication().packageManager
            .queryIntentActivities(launcher, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<SplashActivity>).setup().get()
    }

    @Test
    fun consentThenGuideOnFirstRunAndHomeAfterwards() {
        val server = configServer()
        // Set before the splash starts, so its ad configuration is loaded from the test server.
        AdConfigLoader.baseUrl = server.url("/").toString()
        val first = launch()
        // Accepting consent lets the splash go on to the guide.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes).performClick()
        idle(SplashActivity.AD_TIME)
        assertEquals(BootPageActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)

        // Consent is stored: the next start shows no dialog and goes straight home.
        ShadowDialog.reset()
        val second = launch()
        assertNull(ShadowDialog.getLatestDialog())
        idle(SplashActivity.AD_TIME)
        assertEquals(HomeActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)
        server.shutdown()
    }

    @Test
    fun decliningClosesTheApp() {
        val splash = launch()
        // Refusing finishes the splash without starting anything.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.no).performClick()
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
