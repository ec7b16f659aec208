package com.elmemex.base_library.utils

import android.content.Context
import android.os.Looper
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.elmemex.base_library.R

/**
 * Shows the toast at once on the main thread; from any other thread (camera callbacks) it is
 * posted to the main thread.
 */
private fun showToast(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        BaseConstant.mainHandler.post { action() }
    }
}

/**
 * With no argument a generic error message is shown.
 */
fun Context.toast(@StringRes resId: Int = R.string.error_base) {
    // The application context is captured, so a posted toast does not hold on to the activity.
    val context = applicationContext
    showToast { Toast.makeText(context, resId, Toast.LENGTH_SHORT).show() }
}

fun Context.toast(msg: String) {
    val context = applicationContext
    showToast { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
}

/**
 * Does nothing when the fragment is not attached.
 */
fun Fragment.toast(@StringRes resId: Int) {
    // Runs on the calling thread or is posted, as with Context.toast.
    context?.toast(resId)
}
