package com.elmemex.base_library

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elmemex.AppTest
import com.elmemex.base_library.ui.AgreementContentActivity
import com.elmemex.heart_rate.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AgreementPagesTest : AppTest() {

    /** Taps the link over [title] in the consent dialog and returns the intent it started. */
    private fun tapLink(title: String): Intent {
        // Building SplashActivity shows the consent dialog straight away, and the next line reads
        // its text.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.agreementContent)
        val spanned = text.text as Spanned
        // If the title is absent, start is -1 and the span lookup or the range check below fails
        // the test.
        val start = spanned.indexOf(title)
        val span = spanned.getSpans(start, start + title.length, ClickableSpan::class.java).single()
        // The span must start and end exactly at the title. For example, an 8-character title at
        // index 12 needs a span from 12 to 20.
        assertEquals(start to start + title.length, spanned.getSpanStart(span) to spanned.getSpanEnd(span))
        span.onClick(text)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun agreementLinkShowsTheServiceAgreement() {
        val intent = tapLink("《用户服务协议》")
        assertEquals(AgreementContentActivity::class.java.name, intent.component?.className)
        // The agreement_flag value fuwu is what selects the service agreement title and text
        // checked below.
        assertEquals("fuwu", intent.getStringExtra("agreement_flag"))

        val page = Robolectric.buildActivity(AgreementContentActivity::class.java, intent).setup().get()
        assertEquals(page.getString(R.string.agreement_content_base),
            page.findViewById<TextView>(R.id.agreementText).text.toString())
        assertEquals(page.getString(R.string.agreement_title_base),
            page.findViewById<TextView>(R.id.contentText).text.toString())
        page.findViewById<View>(R.id.leftIcon).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun privacyLinkLoadsThePolicyPage() {
        val intent = tapLink("《隐私政策》")
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        val (web, view) = page(intent)
        // The expected URL is built from the label the app reports at runtime and from the fixed
        // package name, both sent as query parameters.
        val label = web.packageManager.getApplicationLabel(web.applicationInfo)
        assertEquals("https://privacy.example/android/privacy_policy.html?app_name=$label&pack_name=com.elmemex.heart_rate",
            shadowOf(view).lastLoadedUrl)
    }

    /** The web page started with [intent] and its WebView. */
    private fun page(intent: Intent = WebViewActivity.getIntent(RuntimeEnvironment.getApplication(), "https://a.example/1")):
        Pair<WebViewActivity, WebView> {
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The WebView is taken as the first child of android.R.id.content, so the page must set it
        // directly as its content view.
        return web to (web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
    }

    @Test
    fun linksToOtherAppsLeaveThePage() {
        val (web, view) = page()
        val client = shadowOf(view).webViewClient
        // Both non-http schemes are intercepted, returning true, and each is forwarded as an
        // ACTION_VIEW intent carrying the same URL. An https URL returns false and starts nothing,
        // so the WebView loads it itself.
        for (url in listOf("alipays://platformapi/startapp?appId=1", "dyhelper://open?id=2")) {
            assertTrue(client.shouldOverrideUrlLoading(view, url))
            val sent = shadowOf(web).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, sent.action to sent.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(view, "https://a.example/2"))
        assertNull(shadowOf(web).nextStartedActivity)
    }

    @Test
    fun alipayWithoutTheAppOffersTheDownload() {
        val (web, view) = page()
        val client = shadowOf(view).webViewClient
        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which is the no-handler case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(view, "dyhelper://open?id=2"))
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?appId=1"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("未检测到支付宝客户端，请安装后重试。", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        // Resolution checking is switched off before the positive button, so the download intent
        // is recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // idle runs the posted work, and the positive button is expected to have opened the
        // download address as a view intent.
        assertEquals("https://d.alipay.com", shadowOf(web).nextStartedActivity.dataString)
    }

    @Test
    fun downloadOrAlipayPageWithNoAppToOpenItKeepsThePage() {
        val (web, view) = page()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // Here checking stays on. A download start from the page, followed by the install prompt's
        // positive button, must both fail to find a handler without finishing the page.
        shadowOf(view).downloadListener.onDownloadStart("https://a.example/f.apk", "", "", "application/octet-stream", 1)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?appId=1"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(web.isFinishing)
    }

    @Test
    fun backWalksThePageHistoryBeforeClosing() {
        val (web, view) = page()
        assertEquals("https://a.example/1", shadowOf(view).lastLoadedUrl)
        // Two history entries make going back possible. The first back moves to a.example/1 and
        // keeps the page open; the second finds no earlier entry and finishes.
        shadowOf(view).pushEntryToHistory("https://a.example/1")
        shadowOf(view).pushEntryToHistory("https://a.example/2")
        web.onBackPressed()
        assertFalse(web.isFinishing)
        assertEquals("https://a.example/1", view.url)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
