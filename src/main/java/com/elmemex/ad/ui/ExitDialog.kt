/*
 * Shows a confirm-exit dialog over an Activity and loads an ad into it while it is open. onCreate
 * inflates the layout, stretches the window to full width at the bottom of the screen, wires the
 * two buttons and then requests the ad. Confirming finishes the Activity, while cancelling only
 * closes the dialog.
 */
package com.elmemex.ad.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import com.elmemex.ad.R
import com.elmemex.ad.manager.AdController

class ExitDialog(val activity: Activity, themeResId: Int = R.style.MyDialog) :
    Dialog(activity, themeResId) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_back)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes?.gravity = Gravity.BOTTOM
        initView()
        // This must run after setContentView, because requestAd looks up R.id.frameAd in the
        // inflated layout.
        requestAd()
    }

    private fun initView() {
        findViewById<Button>(R.id.no).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.yes).setOnClickListener {
            activity.finish()
            dismiss()
        }
    }

    private fun requestAd() {
        // The "exit_page" key matches the AdPage property of the same name, and the ad renders
        // into the dialog's frameAd container.
        val controller =
            AdController.Builder(activity, "exit_page").setContainer(findViewById(R.id.frameAd))
                .create()
        controller.show()
    }
}
