package com.elmemex.base_library.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.elmemex.heart_rate.ui.activity.SplashActivity

/**
 * Counts started activities; when the app comes back from the background it shows the start_page
 * ad again through SplashActivity (ad only), unless noShowAd was set before leaving.
 */
class ActivityLifecycleCallbacksImpl private constructor() : Application.ActivityLifecycleCallbacks {
    companion object {
        /**
         * A single instance, so every activity shares one count.
         */
        private val instance = ActivityLifecycleCallbacksImpl()

        fun getInstance() = instance

        /**
         * Set before a system screen (e.g. a permission request) takes the app away; the next
         * return then shows no ad and only clears it.
         */
        var noShowAd = false
    }

    private var startedCount = 0
    /**
     * Starts false, so a cold launch never triggers the ad here.
     */
    private var inBackground = false

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1 && inBackground) {
            inBackground = false
            if (noShowAd) {
                noShowAd = false
            } else if (activity !is SplashActivity) {
                activity.startActivity(
                    Intent(activity, SplashActivity::class.java)
                        .putExtra(SplashActivity.AD_ONLY, true)
                )
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        // A rotation stops and restarts the activity without the app leaving the screen.
        if (startedCount == 0 && !activity.isChangingConfigurations) {
            inBackground = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
