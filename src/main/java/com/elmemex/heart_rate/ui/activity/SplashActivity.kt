/*
 * On a normal launch the steps run in order: the accept callback of AgreementDialog starts
 * AdConfigLoader.load, and its callback, run after success or failure, shows the ad and schedules
 * goOn after AD_TIME. goOn reads FIRST_RUN_DONE to pick the guide or home, then finishes.
 * onDestroy releases the handler callbacks, the load's Disposable and the AdController, so leaving
 * early stops any pending navigation or config callback.
 */
package com.elmemex.heart_rate.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.net.AdConfigLoader
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.AgreementDialog
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.heart_rate.R
import io.reactivex.disposables.Disposable

/**
 * Launcher: consent, ad config fetch, start_page ad, then the guide on the first run or home.
 * With AD_ONLY (a return from the background) it only shows the ad and closes.
 */
class SplashActivity : AppCompatActivity() {
    companion object {
        const val AD_ONLY = "AD_ONLY"
        const val FIRST_RUN_DONE = "FIRST_RUN_DONE"
        /**
         * Milliseconds the start_page ad stays before goOn or finish runs.
         */
        const val AD_TIME = 2000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var adController: AdController? = null
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // This path skips consent and the config fetch and uses whatever start_page config is
        // already cached.
        if (intent.getBooleanExtra(AD_ONLY, false)) {
            showAd()
            handler.postDelayed({ finish() }, AD_TIME)
        } else {
            // Declining finishes this activity inside AgreementDialog.
            AgreementDialog.showDialog(this) {
                // Kept so onDestroy can dispose it and drop the callback.
                disposable = AdConfigLoader.load {
                    showAd()
                    handler.postDelayed({ goOn() }, AD_TIME)
                }
            }
        }
    }

    private fun showAd() {
        // Only a plain container is set, so only the native_ad kind of start_page can show here.
        adController = AdController.Builder(this, "start_page")
            .setContainer(findViewById<FrameLayout>(R.id.splashAdContainer))
            .create()
        adController?.show()
    }

    private fun goOn() {
        // The flag is written before BootPageActivity starts, so the guide appears on one launch
        // and later launches go home.
        if (SPUtil.getInstance().getBoolean(FIRST_RUN_DONE)) {
            startActivity(Intent(this, ActivityEntrance.HomeActivity.cls))
        } else {
            SPUtil.getInstance().putBoolean(FIRST_RUN_DONE, true)
            startActivity(Intent(this, BootPageActivity::class.java))
        }
        finish()
    }

    override fun onDestroy() {
        // Removing all callbacks stops a delayed goOn or finish from acting after this screen is
        // gone.
        handler.removeCallbacksAndMessages(null)
        disposable?.dispose()
        adController?.destroy()
        super.onDestroy()
    }
}
