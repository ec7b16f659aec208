package com.elmemex.base_library.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences wrapper; the preferences are fetched from the current application on each call.
 */
class SPUtil private constructor() {

    companion object {
        private const val SP_NAME = "base_sp"

        private val sInstance by lazy { SPUtil() }

        fun getInstance() = sInstance
    }

    /**
     * Same name and mode on every call, so all calls reach one shared file.
     */
    private fun sp(): SharedPreferences =
        BaseConstant.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean = false) = sp().getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        // apply() writes to disk asynchronously, but a later read in this process already sees the
        // value.
        sp().edit().putBoolean(key, value).apply()
    }

    /**
     * Null when the key was never written.
     */
    fun getString(key: String): String? = sp().getString(key, null)

    fun putString(key: String, value: String?) {
        sp().edit().putString(key, value).apply()
    }
}
