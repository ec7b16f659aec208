/*
 * Shows a consent dialog that must be accepted before a caller's action may run. showDialog checks
 * a stored boolean flag through SPUtil: if it is true the action runs at once, otherwise a
 * non-cancelable dialog is built, its two buttons are wired and it is shown. Accepting dismisses
 * the dialog, stores the flag and runs the action; declining finishes the host activity, so the
 * action does not run. onCreate fills the message with two tappable spans, one opening
 * AgreementContentActivity and the other the privacy page in WebViewActivity.
 */
package com.elmemex.base_library

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.elmemex.base_library.ui.AgreementContentActivity
import com.elmemex.base_library.utils.SPUtil

/**
 * The constructor is private, so showDialog is the only way to create this dialog.
 */
class AgreementDialog private constructor(context: Context) : Dialog(context) {

    companion object {
        private const val AGREEMENT_KEY = "AGREEMENT_KEY"


        fun showDialog(activity: Activity, agreementAction: () -> Unit) {
            // A stored true means the user accepted earlier, so no dialog is shown again.
            if (SPUtil.getInstance().getBoolean(AGREEMENT_KEY)) {
                agreementAction()
            } else {
                AgreementDialog(activity).apply {
                    // Back presses and outside touches cannot close the dialog, so one of the two
                    // buttons must be tapped.
                    setCancelable(false)
                    setOnPositiveClick {
                        dismiss()
                        // The flag is written only on accept, so after a decline the dialog
                        // appears again on the next call.
                        SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
                        agreementAction()
                    }
                    setOnNegativeClick {
                        dismiss()
                        activity.finish()
                    }
                }.show()
            }
        }
    }

    init {
        // Inflating in init lets findViewById work in setOnPositiveClick and setOnNegativeClick,
        // which showDialog calls before show() and before onCreate runs.
        setContentView(R.layout.dialog_agreement)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appName = context.applicationInfo.loadLabel(context.packageManager)
        val serviceSpanContent = SpannableString("《用户服务协议》")
        val privacySpanContent = SpannableString("《隐私政策》")

        with(serviceSpanContent) {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(context, AgreementContentActivity::class.java)
                    intent.putExtra("agreement_flag", "fuwu")
                    context.startActivity(intent)
                }
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        with(privacySpanContent) {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.goToPrivacyPolicy(context)
                }
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val content = SpannableStringBuilder()
            .append("尊敬的用户欢迎使用“${appName}“\n在您使用前请仔细阅读")
            .append(serviceSpanContent)
            .append("和")
            .append(privacySpanContent)
            .append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。\n点击“同意”意味着您以阅读并同意。")
        findViewById<TextView>(R.id.agreementContent).text = content
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan
        // objects.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()
    }


    private fun setOnPositiveClick(action: Dialog.() -> Unit) {
        // The action takes Dialog as its receiver, so the lambdas in showDialog can call dismiss()
        // directly.
        findViewById<TextView>(R.id.yes).setOnClickListener { action() }
    }

    private fun setOnNegativeClick(action: Dialog.() -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener { action() }
    }
}
