/*
 * Shows the stored user profile and links to other screens from the settings page. initView
 * attaches both ad objects to this activity, fills the profile rows from the UserBean read at
 * construction, and reads per-network proportions from a cached JSON string. Editing the profile
 * goes through startActivityForResult with REQUEST_RESULT. When that returns, the profile is read
 * again and the rows are redrawn, so the field user and the displayed text stay in step.
 */
package com.elmemex.heart_rate.ui.activity

import android.content.Intent
import com.elmemex.ad.manager.AD
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.ad.net.GsonUtils
import com.elmemex.ad.net.TypeBean
import com.elmemex.base_library.WebViewActivity
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.ui.AgreementContentActivity
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.UserBean
import com.elmemex.heart_rate.feedback.SendFeedbackActivity
import kotlinx.android.synthetic.main.activity_setting_heart.*

class SettingActivity : BaseActivity() {
    companion object {
        /**
         * Request code for the profile editor; onActivityResult reloads the profile for this code
         * whatever the resultCode is.
         */
        const val REQUEST_RESULT = 1854
    }

    // Read when the activity is created and again after an edit; it can be null if the user never
    // saved info.
    private var user = UserBean.getUserInfo()
    /**
     * 激励广告点击服务器返回的广告概率
     */
    private var gdtProportion = 1
    private var ttProportion = 1

    // Both receive this activity in initView, before any other use on this screen.
    private val gdt = GDT_AD()
    private val tt = TT_AD()

    override fun getLayoutId(): Int = R.layout.activity_setting_heart

    override fun initView() {
        setContentText(R.string.setting)
        gdt.setActivity(this)
        tt.setActivity(this)
        setUserInfo()
        refreshSeeAdVideoButton()
    }

    override fun initListener() {
        setLeftIcon {
            finish()
        }
        userInfo.setOnClickListener {
            startActivityForResult(
                Intent(this, UserInfoEditActivity::class.java),
                REQUEST_RESULT
            )
        }
        questionFeedback.setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }
        aboutUs.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        howMeasurement.setOnClickListener {
            /**
             * 再次查看
             */
            val intent = Intent(this, BootPageActivity::class.java)
            intent.putExtra(BootPageActivity.HOME_EXIST, true)
            startActivity(intent)
        }
        privacyClause.setOnClickListener {
            WebViewActivity.goToPrivacyPolicy(this)
        }
        userProtocol.setOnClickListener {
            // 跳转到服务协议
            val intent = Intent(this, AgreementContentActivity::class.java)
            intent.putExtra("agreement_flag", "fuwu")
            startActivity(intent)
        }
    }

    /**
     * 获取激励广告点击服务器返回的广告概率
     */
    private fun refreshSeeAdVideoButton() {
        // If the cached JSON under this key is absent or fails to parse, or incentive_video is
        // missing or its status is false, the proportions keep their defaults.
        val json = SPUtil.getInstance().getString("setting_page")
        if (json != null) {
            GsonUtils.parseObject(json, TypeBean::class.java)?.incentive_video?.also {
                if (it.status) {
                    // Origins and percents are paired by position, e.g. ad_origin "toutiao_gdt"
                    // with ad_percent "30_70" gives ttProportion 30 and gdtProportion 70; lists of
                    // different lengths are skipped entirely.
                    val ads = it.ad_origin.split("_")
                    val ad_percent = it.ad_percent.split("_")
                    if (ads.size == ad_percent.size) {
                        ads.forEachIndexed { index, ad ->
                            if (ad == AD.AdOrigin.toutiao.name) {
                                // A non-integer percent throws NumberFormatException, which is
                                // swallowed, so that network keeps its earlier value.
                                try {
                                    ttProportion = ad_percent[index].toInt()
                                } catch (ignored: Exception) {
                                }
                            } else if (ad == AD.AdOrigin.gdt.name) {
                                try {
                                    gdtProportion = ad_percent[index].toInt()
                                } catch (ignored: Exception) {
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_RESULT -> {
                // Reloaded on any result, including a cancelled edit, so the screen matches what
                // is stored.
                user = UserBean.getUserInfo()
                setUserInfo()
            }
        }
    }

    // Each row shows the not-filled text when its value or the whole user is null; with no user at
    // all, isMen is not false, so the men image and label are shown.
    private fun setUserInfo() {
        user?.userName.also {
            if (it == null) {
                nickName.setText(R.string.notFilledIn_heart)
            } else {
                nickName.text = it
            }
        }
        if (user?.isMen == false) {
            headImage.setImageResource(R.mipmap.women)
            sex.setText(R.string.sexWomen_heart)
        } else {
            headImage.setImageResource(R.mipmap.men)
            sex.setText(R.string.sexMen_heart)
        }
        // Age, height and weight each go through their own resource pattern via String.format;
        // weight is a Float, so its pattern must accept a floating value.
        user?.age.also {
            if (it == null)
                age.setText(R.string.notFilledIn_heart)
            else
                age.text = String.format(getString(R.string.ageDes_heart), it)
        }
        user?.height.also {
            if (it == null)
                height.setText(R.string.notFilledIn_heart)
            else
                height.text = String.format(getString(R.string.heightDes_heart), it)
        }
        user?.weight.also {
            if (it == null)
                weight.setText(R.string.notFilledIn_heart)
            else
                weight.text = String.format(getString(R.string.weightDes_heart), it)
        }
    }


}
