/*
 * Fills an about screen with the app's own icon, label and version name, read from the package
 * manager. A filing-number line gets one of two texts depending on the build channel. Tapping that
 * line passes a fixed web address to whatever app handles ACTION_VIEW.
 */
package com.elmemex.heart_rate.ui.activity

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.heart_rate.R

/**
 * 关于软件
 */
class AboutActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_about_heart
    }

    override fun initView() {
        setContentText(R.string.aboutUS)
        val appIcon = findViewById<ImageView>(R.id.appIcon)
        val appName = findViewById<TextView>(R.id.appName)
        val version = findViewById<TextView>(R.id.version)
        appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName))
        appName.text = packageManager.getApplicationLabel(applicationInfo)
        // Flags 0 is enough because only versionName is read from the returned PackageInfo.
        version.text = packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun initListener() {
        // Every channel except this single value gets the first number, and only this value gets
        // the second.
        if (BaseConstant.channel != "_vivo") {
            findViewById<TextView>(R.id.appBeiAn).text = "粤ICP备18161391号-11A"
        } else {
            findViewById<TextView>(R.id.appBeiAn).text = "粤ICP备18161391号-26A"
        }
        findViewById<TextView>(R.id.appBeiAn).setOnClickListener {
            val uri = Uri.parse("https://beian.miit.gov.cn/#/Integrated/recordQuery")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
