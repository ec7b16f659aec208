package com.elmemex.base_library.utils

import android.app.Application
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

import com.elmemex.base_library.BaseApplication

/**
 * App-wide values: the application, a main-thread handler and the channel from the manifest.
 */
object BaseConstant {

    /**
     * Read from BaseApplication on every access, never cached.
     */
    val application: Application
        get() = BaseApplication.getApplication()

    /**
     * Bound to the main looper, so anything posted runs on the UI thread, whichever thread posts
     * it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The manifest's <meta-data android:name="CHANNEL">, or "" when it is absent.
     */
    val channel: String
        get() = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
}
