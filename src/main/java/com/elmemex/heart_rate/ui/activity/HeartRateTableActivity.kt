/*
 * Displays the latest heart-rate record (value, feel, high, low and time) and refreshes whenever a
 * HeartRateBean is posted on the default EventBus. initView registers the subscriber, then feeds
 * the last stored record from HeartRateDBManager through the same onUpdata handler, and onDestroy
 * unregisters. The action bar's right icon saves the window as a JPEG in the cache directory and
 * shares it through a FileProvider.
 */
package com.elmemex.heart_rate.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.FileProvider
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.manager.HeartRateDBManager
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import kotlinx.android.synthetic.main.fragment_heart_rate_table_heart.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HeartRateTableActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_heart_rate_table_heart
    }

    override fun initView() {
        setContentText(R.string.heartRateTable_heart)
        EventBus.getDefault().register(this)
        // Null when no record is stored, in which case the views keep their layout defaults.
        HeartRateDBManager.instance.getLastHeartRate()?.let {
            onUpdata(it)
        }
    }

    override fun isActionBar(): Boolean {
        return true
    }

    override fun initListener() {
        getRightIcon()?.let {
            it.setImageResource(R.mipmap.share)
            // Shares a screenshot of the whole window as a JPEG from the cache dir
            it.setOnClickListener { _ ->
                val bm = Bitmap.createBitmap(
                    it.rootView.width,
                    it.rootView.height, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bm)
                it.rootView.draw(canvas)
                val cacheDir = it.context?.cacheDir ?: return@setOnClickListener
                // Uses a fixed name, so each share overwrites the previous screenshot.
                val cacheFile = File(cacheDir.absolutePath, "sc.jpg")
                val out = FileOutputStream(cacheFile)
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.close()
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // The authority is packageName plus ".provider". It has to match a declared
                    // provider, otherwise getUriForFile throws IllegalArgumentException.
                    val uri =
                        FileProvider.getUriForFile(
                            it.context,
                            it.context.packageName + ".provider",
                            cacheFile
                        )
                    // A generic image type lets any app that accepts images be offered.
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                startActivity(intent)
            }
        }

        // The feel state is display-only, so touches on its buttons are swallowed
        for (i in 0 until feelState.childCount) {
            feelState.getChildAt(i).setOnTouchListener { _, _ -> true }
        }
    }

    /**
     * MAIN mode delivers posts from any thread on the UI thread, so views can be set directly.
     * initView also calls this handler directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdata(beatBean: HeartRateBean) {
        result.text = beatBean.heartbeat.toString()
        // Each of the five Feel values checks exactly one button in the display-only group.
        when (beatBean.feel) {
            HeartRateBean.Feel.veryGood -> feelState.check(R.id.feelStateVeryGood)
            HeartRateBean.Feel.good -> feelState.check(R.id.feelStateGood)
            HeartRateBean.Feel.normal -> feelState.check(R.id.feelStateNormal)
            HeartRateBean.Feel.disease -> feelState.check(R.id.feelStateDisease)
            HeartRateBean.Feel.veryDisease -> feelState.check(R.id.feelStateVeryDisease)
        }
        highValue.text = beatBean.maxHeartbeat.toString()
        lowValue.text = beatBean.minHeartbeat.toString()
        // Uses the default locale's short date-time style.
        dateTime.text = DateFormat.getInstance().format(beatBean.dateTime)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checked first so unregister runs only for a registered subscriber.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }
}
