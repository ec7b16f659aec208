/*
 * Shows one URL in a full-screen WebView and hands links that are not web pages to other apps.
 * Callers build the launch Intent with getIntent or goToPrivacyPolicy, both of which put the
 * address under URL_KEY; onCreate reads it, starts loading it and then configures the view through
 * initSettings. The WebViewClient sends the custom app scheme and Alipay links to external
 * activities, blocks other schemes that do not begin with "http", and cancels pages that raise SSL
 * errors. Back presses step through WebView history before the activity closes.
 */
package com.elmemex.base_library

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val URL_KEY = "url_key"

        /**
         * Only builds the Intent; the caller decides how to start it.
         */
        fun getIntent(context: Context, url: String): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra(URL_KEY, url)
            }
        }

        /**
         * The query string carries the app's label and package name to the privacy page.
         */
        fun goToPrivacyPolicy(context: Context) {
            Intent(context, WebViewActivity::class.java).also {
                it.putExtra(
                    URL_KEY, "https://privacy.example/android/privacy_policy.html?app_name=" +
                        "${context.packageManager.getApplicationLabel(context.applicationInfo)}&pack_name=${context.packageName}"
                )
                // An Application context has no task to start in, so the activity needs
                // FLAG_ACTIVITY_NEW_TASK; other contexts get no extra flag.
                if (context is Application) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(it)
            }
        }
    }

    /**
     * The view is created on first access in onCreate, and onBackPressed uses the same instance.
     */
    private val webView by lazy { WebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(webView)
        val url = intent?.getStringExtra(URL_KEY)
        // With no URL extra the activity shows an empty WebView.
        if (url != null) webView.loadUrl(url)
        initSettings(webView)
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun initSettings(view: WebView) {

        view.settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //适当的此种webview的mix模型
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }

            setSupportZoom(true)
            builtInZoomControls = true
            // Pinch zoom works, but the on-screen zoom buttons stay hidden.
            displayZoomControls = false

            domStorageEnabled = true//开启DOM
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true//允许webview 支持File协议
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8"
            setGeolocationEnabled(true)//开启地理位置支持

        }


        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true stops the WebView from loading this scheme itself; if no app can
                // open it, the error is only logged.
                if (url.startsWith("dyhelper://")) {
                    try {
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return true
                }

                // Because of the plain "alipay" prefix, any URL that starts with alipay is caught
                // here. If no app handles it, a dialog offers a link to the download page instead.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        AlertDialog.Builder(this@WebViewActivity)
                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton(
                                "立即安装"
                            ) {di, i ->
                                val alipayUrl = Uri.parse("https://d.alipay.com")
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, alipayUrl))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }.setNegativeButton("取消", null).show()
                    }
                    return true
                }

                // URLs that begin with "http" return false, so the WebView loads them; any other
                // scheme, such as "tel:123", returns true and is dropped.
                return !url.startsWith("http") && !url.startsWith("https")
            }


            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            //处理SSL请求
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling stops the load, so a page with any certificate error is never shown.
                handler.cancel()
            }
        }

        view.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (isFinishing) {
                // Skips opening the download once the activity is closing.
                return@setDownloadListener
            }
            val uri = Uri.parse(url)
            // Downloads go to whatever app handles the URL, since the WebView cannot save them
            // itself; if no app is found the error is only logged.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun startAlipayActivity(url: String) {
        val intent: Intent
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onBackPressed() {
        // Steps back one page at a time; the activity closes only when no history is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else
            super.onBackPressed()
    }
}
