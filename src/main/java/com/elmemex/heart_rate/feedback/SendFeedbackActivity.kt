/*
 * Checks the typed text, then passes it as plain text with the page title as subject to whichever
 * app the user picks for ACTION_SEND.
 */
package com.elmemex.heart_rate.feedback

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import com.elmemex.heart_rate.R

/**
 * 问题反馈：把填写的内容交给系统的发送
 */
class SendFeedbackActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_send_feedback_heart

    override fun initView() {
        setContentText(R.string.questionFeedback_heart)
    }

    override fun initListener() {
        findViewById<Button>(R.id.send).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedbackContent).text.toString().trim()
            // Text of only spaces counts as empty because of the trim, so the page stays open with
            // a toast.
            if (content.isEmpty()) {
                toast(R.string.feedbackNotNull_heart)
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.questionFeedback_heart))
                putExtra(Intent.EXTRA_TEXT, content)
            }
            startActivity(intent)
            // The page closes right after the hand-off, so coming back from the sending app does
            // not show the filled form again.
            finish()
        }
    }
}
