/*
 * Fills BaseActivity's hooks: with the "fuwu" flag the shared bar title and the agreementText view
 * get the agreement strings; any other flag leaves the layout as inflated.
 */
package com.elmemex.base_library.ui

import android.widget.TextView

import com.elmemex.base_library.R
import com.elmemex.base_library.baseclass.BaseActivity

/**
 * Shows the user service agreement when started with the extra "agreement_flag" = "fuwu".
 */
class AgreementContentActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_agreement_content

    override fun initView() {
        if (intent.getStringExtra("agreement_flag") == "fuwu") {
            setContentText(R.string.agreement_title_base)
            findViewById<TextView>(R.id.agreementText).setText(R.string.agreement_content_base)
        }
    }

    /**
     * Needs no listener, because BaseActivity already makes the back arrow finish the page.
     */
    override fun initListener() {
    }
}
