/*
 * Keeps the running Application in a static field and registers a shared lifecycle callbacks
 * instance at startup.
 */
package com.elmemex.base_library

import android.app.Application

import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl

/**
 * 基础类的的Appliction，提供一些基础能力
 */
open class BaseApplication : Application() {

    companion object {
        private lateinit var application: Application

        /**
         * Calling this before onCreate has run throws, because the lateinit field is still unset.
         */
        fun getApplication() = application

    }

    override fun onCreate() {
        super.onCreate()
        application = this
        registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksImpl.getInstance())
    }
}
