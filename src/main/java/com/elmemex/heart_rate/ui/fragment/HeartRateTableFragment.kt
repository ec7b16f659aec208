/*
 * Shows the most recent heart-rate record (beat, feeling, high and low values, time) with an ad
 * below it. Records reach the screen in two ways: initView loads the last stored one from
 * HeartRateDBManager, and newer ones arrive as HeartRateBean events on EventBus. Both paths go
 * through onUpdata. The share icon takes a JPEG screenshot of the root view and shares it through
 * a FileProvider URI. The EventBus registration and the ad controller are released in onDestroy.
 */
package com.elmemex.heart_rate.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.manager.HeartRateDBManager
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 心率表
 */
class HeartRateTableFragment : BaseFragment() {

    private var adController: AdController? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_heart_rate_table_heart
    }

    override fun initView() {
        setContentText(R.string.heartRateTable_heart)

        // EventBus throws if the same subscriber registers twice, so a repeated initView is
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // When there is no stored record, the layout keeps its default texts.
        HeartRateDBManager.instance.getLastHeartRate()?.also {
            onUpdata(it)
        }
        //启动广告
        adController = AdController.Builder(requireActivity(), "heart_rate")
            .setContainer(requireView().findViewById<FrameLayout>(R.id.frameLayoutAd))
            .create()
        adController?.show()
    }

    override fun initListener() {
        getRightIcon()?.also {
            it.setImageResource(R.mipmap.share)
            it.setOnClickListener {
                // The bitmap is the full size of the root view in ARGB_8888, so it holds 4 bytes
                // per pixel.
                val bitmap = Bitmap.createBitmap(
                    it.rootView.width,
                    it.rootView.height, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                it.rootView.draw(canvas)
                // The same cache file is overwritten on each share. Without a context the click
                // returns before any file is written.
                val file = File(it.context?.cacheDir ?: return@setOnClickListener, "sc.jpg")
                val outputStream = FileOutputStream(file)
                val dShareIntent = Intent(Intent.ACTION_SEND)
                // The JPEG is written at quality 100, and the stream is closed before the URI is
                // handed out so the receiving app reads a complete file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.close()
                // The authority is packageName + ".provider", which must match a FileProvider
                // declared for this package whose paths cover cacheDir.
                val screenshotUri = FileProvider
                    .getUriForFile(
                        it.context!!,
                        "${it.context!!.packageName}.provider",
                        file
                    )
                dShareIntent.type = "image/*"
                dShareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
                startActivity(dShareIntent)
            }
        }
        // Consuming every touch makes the feeling buttons display only; their selection changes
        // only through check() in onUpdata.
        for (index in 0 until requireView().findViewById<RadioGroup>(R.id.feelState).childCount) {
            requireView().findViewById<RadioGroup>(R.id.feelState).getChildAt(index)
                .setOnTouchListener { _, _ -> true }
        }
    }

    /**
     * Delivered on the main thread because it updates views. Without a view it does nothing: the
     * fragment stays registered, and initView shows the latest record when the view comes back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdata(beatBean: HeartRateBean) {
        view ?: return
        requireView().findViewById<TextView>(R.id.result).text =
            beatBean.heartbeat.toString()
        // A feel value with no matching branch leaves the previous selection in place.
        when (beatBean.feel) {
            HeartRateBean.Feel.veryGood -> requireView().findViewById<RadioGroup>(R.id.feelState).check(
                R.id.feelStateVeryGood
            )
            HeartRateBean.Feel.good -> requireView().findViewById<RadioGroup>(R.id.feelState).check(
                R.id.feelStateGood
            )
            HeartRateBean.Feel.normal -> requireView().findViewById<RadioGroup>(R.id.feelState).check(
                R.id.feelStateNormal
            )
            HeartRateBean.Feel.disease -> requireView().findViewById<RadioGroup>(R.id.feelState).check(
                R.id.feelStateDisease
            )
            HeartRateBean.Feel.veryDisease -> requireView().findViewById<RadioGroup>(R.id.feelState).check(
                R.id.feelStateVeryDisease
            )
        }
        requireView().findViewById<TextView>(R.id.highValue).text =
            beatBean.maxHeartbeat.toString()
        requireView().findViewById<TextView>(R.id.lowValue).text =
            beatBean.minHeartbeat.toString()
        // DateFormat.getInstance formats with the default locale's short date and time style.
        requireView().findViewById<TextView>(R.id.dateTime).text =
            DateFormat.getInstance().format(beatBean.dateTime)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here rather than when the view is destroyed keeps events arriving while
        // the view is gone.
        adController?.destroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun isActionBar(): Boolean {
        return true
    }
}
