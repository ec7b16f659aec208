/*
 * Wrappers over android.util.Log that use DEFAULT_TAG when no tag is passed.
 */
package com.elmemex.base_library.utils

import android.util.Log

private const val DEFAULT_TAG = "base_library"

fun iLog(msg: String, tag: String = DEFAULT_TAG) {
    Log.i(tag, msg)
}

fun eLog(msg: String, tag: String = DEFAULT_TAG) {
    Log.e(tag, msg)
}
