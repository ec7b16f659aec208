package com.elmemex.base_library.widget

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A dialog holding only a spinning ProgressBar.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        // No layout or text; the default dialog window wraps the spinner.
        setContentView(ProgressBar(context))
    }
}
