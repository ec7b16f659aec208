package com.elmemex.base_library

import android.app.Activity

/**
 * Screens that the base library opens without knowing the app module's classes by name.
 */
enum class ActivityEntrance(val cls: Class<out Activity>) {
    /**
     * Opened with Intent(context, HomeActivity.cls), as SplashActivity does.
     */
    HomeActivity(com.elmemex.heart_rate.ui.activity.HomeActivity::class.java)
}
