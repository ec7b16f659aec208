/*
 * Checks how ad slot configs travel from the config server through SPUtil storage to what pages
 * display. AdConfigLoader.load fetches the served JSON and stores one string per slot key, such as
 * ruler or exit_page. Each page then reads its key, parses it with GsonUtils into a TypeBean and
 * puts a view tagged GDT_AD.VIEW_TAG or TT_AD.VIEW_TAG in its slot. Most tests write the stored
 * string directly with config(), build the page and inspect the slot. One test covers the
 * lifecycle callbacks that reopen SplashActivity in ad-only mode after a return from the
 * background.
 */
package com.elmemex.ad

import android.view.View
import android.view.ViewGroup
import com.elmemex.AppTest
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.ad.net.AdConfigLoader
import com.elmemex.ad.net.GsonUtils
import com.elmemex.ad.net.TypeBean
import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.heart_rate.bean.UserBean
import com.elmemex.heart_rate.feedback.SendFeedbackActivity
import com.elmemex.heart_rate.ui.activity.HomeActivity
import com.elmemex.heart_rate.ui.activity.SettingActivity
import com.elmemex.heart_rate.ui.activity.SplashActivity
import com.elmemex.ui.activity.RulerHomeActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdTest : AppTest() {

    /**
     * Builds a one-slot config such as
     * {"native_ad":{"status":true,"ad_origin":"gdt","ad_percent":"100"}}. status goes in as a raw
     * boolean, while the percent stays a string.
     */
    private fun config(kind: String, on: Boolean, origin: String, percent: String) =
        """{"$kind":{"status":$on,"ad_origin":"$origin","ad_percent":"$percent"}}"""

    /** The tags of the ads shown in the ruler page's ad slot under the given stored config. */
    private fun rulerAds(json: String?): List<Any?> {
        // Storing null here leaves getString returning null, which is how the no-config case is
        // covered (the failed-fetch check relies on the same behaviour).
        SPUtil.getInstance().putString("ruler", json)
        val page = Robolectric.buildActivity(RulerHomeActivity::class.java).setup().get()
        val slot = page.findViewById<ViewGroup>(com.elmemex.ruler.R.id.frameLayoutAd)
        // One entry per child of the slot, so the list is empty when the page added no ad view.
        return (0 until slot.childCount).map { slot.getChildAt(it).tag }
    }

    @Test
    fun fetchStoresTheServedSlotsAndSendsTheApp() {
        val server = configServer()
        AdConfigLoader.baseUrl = server.url("/").toString()
        var done = false
        // done is asserted as soon as load returns. This works because AppTest routes the Rx io
        // and main schedulers to trampoline, so the fetch and its callback run synchronously.
        AdConfigLoader.load { done = true }
        assertTrue(done)
        val request = server.takeRequest().requestUrl!!
        // The served path and the name, channel and version query values must match what the build
        // sends. _default is the channel value in the test setup.
        assertEquals("/ytkapplicaton/anxinlvjianceyi", request.encodedPath())
        assertEquals("心率测量", request.queryParameter("name"))
        assertEquals("_default", request.queryParameter("channel"))
        assertEquals("1.0", request.queryParameter("version"))
        server.shutdown()

        // Every listed key must have been stored and must parse with a native_ad section; !! turns
        // a missing key into a test failure. Only decibel_meter is served with status false.
        val stored = listOf("start_page", "exit_page", "decibel_meter", "heart_rate", "ruler", "history")
            .map { GsonUtils.parseObject(SPUtil.getInstance().getString(it), TypeBean::class.java)!!.native_ad!!.status }
        assertEquals(listOf(true, true, false, true, true, true), stored)
        assertEquals("30_70", parse("setting_page").incentive_video!!.ad_percent)
        assertEquals("toutiao_gdt", parse("heart_rate_measurement").banner!!.ad_origin)

        // A failed fetch still lets the start go on and keeps what was stored.
        val broken = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); start() }
        AdConfigLoader.baseUrl = broken.url("/").toString()
        // ruler is cleared first, so that the null check below proves the failed fetch wrote
        // nothing. history, stored by the first fetch, must survive the failure.
        SPUtil.getInstance().putString("ruler", null)
        done = false
        AdConfigLoader.load { done = true }
        assertTrue(done)
        assertNull(SPUtil.getInstance().getString("ruler"))
        assertNotNull(SPUtil.getInstance().getString("history"))
        broken.shutdown()
    }

    private fun parse(key: String) = GsonUtils.parseObject(SPUtil.getInstance().getString(key), TypeBean::class.java)!!

    @Test
    fun aPageShowsTheNetworkItsConfigNamesOnlyWhenOn() {
        // Origin gdt shows the GDT_AD view. toutiao_gdt picks by the percent split: 100_0 gives
        // TT_AD and 0_100 gives GDT_AD, so the first number is the TT_AD share.
        assertEquals(listOf(GDT_AD.VIEW_TAG), rulerAds(config("native_ad", true, "gdt", "100")))
        assertEquals(listOf(TT_AD.VIEW_TAG), rulerAds(config("native_ad", true, "toutiao_gdt", "100_0")))
        assertEquals(listOf(GDT_AD.VIEW_TAG), rulerAds(config("native_ad", true, "toutiao_gdt", "0_100")))
        // An off status, a config with only a banner section, no stored value and unparsable JSON
        // all leave the slot empty rather than failing the page.
        assertEquals(emptyList<Any>(), rulerAds(config("native_ad", false, "gdt", "100")))
        assertEquals(emptyList<Any>(), rulerAds(config("banner", true, "gdt", "100")))
        assertEquals(emptyList<Any>(), rulerAds(null))
        assertEquals(emptyList<Any>(), rulerAds("{not json"))
    }

    @Test
    fun leavingThePageRemovesItsAd() {
        SPUtil.getInstance().putString("ruler", config("native_ad", true, "gdt", "100"))
        val page = Robolectric.buildActivity(RulerHomeActivity::class.java).setup()
        val slot = page.get().findViewById<ViewGroup>(com.elmemex.ruler.R.id.frameLayoutAd)
        assertEquals(1, slot.childCount)
        // Taking the activity through pause, stop and destroy must empty the slot it filled.
        page.pause().stop().destroy()
        assertEquals(0, slot.childCount)
    }

    @Test
    fun theExitDialogShowsItsAd() {
        // With a user saved, HomeActivity opens no user info sheet on start, so the latest dialog
        // after back is the exit dialog.
        UserBean.saveUserInfo(UserBean("Tom"))
        SPUtil.getInstance().putString("exit_page", config("native_ad", true, "toutiao", "100"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.onBackPressed()
        val frame = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.frameAd)
        assertNotNull(frame.findViewWithTag<View>(TT_AD.VIEW_TAG))
    }

    @Test
    fun aReturnFromTheBackgroundShowsTheLaunchAdUnlessNoShowAd() {
        val page = Robolectric.buildActivity(SendFeedbackActivity::class.java).setup()
        val shadow = shadowOf(page.get())
        // A pause, stop and restart cycle counts as leaving the app and returning. The callbacks
        // then start SplashActivity with AD_ONLY set to true.
        page.pause().stop().restart()
        val ad = shadow.nextStartedActivity
        assertEquals(SplashActivity::class.java.name, ad.component?.className)
        assertTrue(ad.getBooleanExtra(SplashActivity.AD_ONLY, false))
        // Starting and stopping a different activity without a restart must not make the feedback
        // page record another start.
        Robolectric.buildActivity(SettingActivity::class.java).setup().pause().stop()
        assertNull(shadow.nextStartedActivity)

        // noShowAd suppresses exactly one return. It is back to false after the skipped launch, so
        // the next round trip starts the ad page again.
        ActivityLifecycleCallbacksImpl.noShowAd = true
        page.pause().stop().restart()
        assertNull(shadow.nextStartedActivity)
        assertFalse(ActivityLifecycleCallbacksImpl.noShowAd)
        page.pause().stop().restart()
        assertNotNull(shadow.nextStartedActivity)

        // The ad-only launcher shows the start_page ad, asks nothing and closes.
        SPUtil.getInstance().putString("start_page", config("native_ad", true, "gdt", "100"))
        // The recorded intent itself is used, so the splash sees AD_ONLY and shows the start_page
        // ad instead of the consent dialog.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, ad).setup().get()
        assertNotNull(splash.findViewById<View>(com.elmemex.heart_rate.R.id.splashAdContainer)
            .findViewWithTag<View>(GDT_AD.VIEW_TAG))
        assertNull(ShadowDialog.getLatestDialog())
        // After AD_TIME ms of looper time the ad-only splash finishes on its own, without starting
        // any other activity.
        idle(SplashActivity.AD_TIME)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /**
     * Reads SettingActivity's private ttProportion and gdtProportion fields by reflection, after
     * the activity has parsed the stored setting_page config during setup.
     */
    private fun proportions(json: String): List<Any?> {
        SPUtil.getInstance().putString("setting_page", json)
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        return listOf("ttProportion", "gdtProportion").map {
            SettingActivity::class.java.getDeclaredField(it).apply { isAccessible = true }.get(setting)
        }
    }

    @Test
    fun settingsSplitsTheVideoAdShares() {
        // 30_70 gives 30 and 70. A percent with no underscore, or a config with status false,
        // falls back to 1 and 1, an even split.
        assertEquals(listOf(30, 70), proportions(config("incentive_video", true, "toutiao_gdt", "30_70")))
        assertEquals(listOf(1, 1), proportions(config("incentive_video", true, "toutiao_gdt", "30")))
        assertEquals(listOf(1, 1), proportions(config("incentive_video", false, "toutiao_gdt", "30_70")))
    }
}
