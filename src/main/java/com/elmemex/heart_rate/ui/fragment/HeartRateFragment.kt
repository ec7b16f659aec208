/*
 * Shows the heart-rate start screen with pulsing rings and several ways into a measurement. The
 * first ValueAnimator grows view2, then also view3, on each update. When view2 reaches a set
 * scale, that animator hands over to a looping one that grows all three rings and resets each one
 * after it reaches double size. The rings change by a fixed amount on each update callback, not by
 * the animated value, so the pulse speed follows the frame rate. The buttons open settings, a help
 * dialog, or MeasurementActivity for a result with HomeActivity's request code.
 */
package com.elmemex.heart_rate.ui.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.ui.activity.HomeActivity
import com.elmemex.heart_rate.ui.activity.MeasurementActivity
import com.elmemex.heart_rate.ui.activity.SettingActivity

/**
 * 心率
 */
class HeartRateFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_heart_rate_heart
    }

    private var startValueAnimator: ValueAnimator? = null
    private var loopValueAnimator: ValueAnimator? = null

    override fun initView() {
        setContentText(R.string.measurementHeartRate_heart)

        // The 0 to 1 value is never used for sizing; the animator only serves as a per-frame tick,
        // and the infinite repeat keeps it running until it is cancelled.
        startValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        startValueAnimator?.duration = 1000
        startValueAnimator?.repeatCount = ObjectAnimator.INFINITE
        startValueAnimator?.addUpdateListener {
            val value = it.animatedValue
            // Skips the frame when either ring view is not found.
            if (requireView().findViewById<ImageView>(R.id.view2) == null) return@addUpdateListener
            if (requireView().findViewById<ImageView>(R.id.view3) == null) return@addUpdateListener

            if (value is Float) {
                requireView().findViewById<ImageView>(R.id.view2)?.also {
                    // Each frame adds 0.07 to scale and removes 0.07 from alpha. Starting from
                    // scale 1.0, view2 passes 1.3 after 5 frames (1.35) and reaches 1.75 after 11
                    // frames (1.77).
                    it.scaleX += 0.07f
                    it.scaleY += 0.07f
                    it.alpha -= 0.07f
                }
                // The start animator is cancelled before the loop starts, so the two never drive
                // the rings at the same time.
                if (requireView().findViewById<ImageView>(R.id.view2).scaleX >= 1.75f) {
                    startValueAnimator?.cancel()
                    loopValueAnimator?.start()
                } else if (requireView().findViewById<ImageView>(R.id.view2).scaleX >= 1.3f) {
                    requireView().findViewById<ImageView>(R.id.view3)?.also {
                        it.scaleX += 0.07f
                        it.scaleY += 0.07f
                        it.alpha -= 0.07f
                    }
                }
            }
        }
        // The ring views are looked up once here, and the loop listener keeps using these same
        // instances.
        val list = listOf(
            requireView().findViewById<ImageView>(R.id.view2),
            requireView().findViewById<ImageView>(R.id.view3),
            requireView().findViewById<ImageView>(R.id.view4)
        )
        loopValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        loopValueAnimator?.repeatCount = ObjectAnimator.INFINITE
        //repeatMode 重复模式：RESTART (1)，每次重新启动动画。 REVERSE (2)，每次反向播放动画。
        loopValueAnimator?.repeatMode = ObjectAnimator.RESTART
        loopValueAnimator?.addUpdateListener {
            val value = it.animatedValue
            if (value is Float) {
                for (item in list) {
                    // A ring that reaches 2x is reset to 0.6. Growing at 0.009 per frame, going
                    // from 0.6 to 2.0 takes about 156 frames.
                    if (item.scaleX >= 2f || item.scaleY >= 2f) {
                        item.scaleX = 0.6f
                        item.scaleY = 0.6f
                        item.alpha = 1.4f
                    } else {
                        item.scaleX += 0.009f
                        item.scaleY += 0.009f
                        item.alpha -= 0.009f
                    }
                }
            }
        }
        // Only the start animator is started here; the loop animator is started from inside its
        // listener.
        startValueAnimator?.start()
    }

    override fun initListener() {
        getLeftIcon()?.also {
            it.setImageResource(R.mipmap.menu)
            it.setOnClickListener { v ->
                val intent = Intent(v.context, SettingActivity::class.java)
                startActivity(intent)
            }
        }
        getRightIcon()?.also {
            it.setImageResource(R.mipmap.question_n)
            it.setOnClickListener { showHowMeasurement() }
        }
        requireView().findViewById<Button>(R.id.startMeasurement).setOnClickListener {
            // On versions below Lollipop the button does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val context = context
                // Started from the host activity, the result goes to that activity's
                // onActivityResult rather than to this fragment.
                if (context is Activity) {
                    context.startActivityForResult(
                        Intent(context, MeasurementActivity::class.java),
                        HomeActivity.TO_MEASUREMENT_ACT_REQUEST
                    )
                } else {
                    startActivityForResult(
                        Intent(context, MeasurementActivity::class.java),
                        HomeActivity.TO_MEASUREMENT_ACT_REQUEST
                    )
                }
            }
        }
    }

    private fun showHowMeasurement() {
        val context = requireContext()
        val dialog = Dialog(context, R.style.transparentWindowBgDialog)
        dialog.setContentView(R.layout.dialog_how_measurement_heart)
        // Uses the same request code as the main button, then closes the dialog.
        dialog.findViewById<View>(R.id.startMeasurement).setOnClickListener {
            requireActivity().startActivityForResult(
                Intent(
                    context,
                    MeasurementActivity::class.java
                ), HomeActivity.TO_MEASUREMENT_ACT_REQUEST
            )
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled and cleared so no more update callbacks touch the rings after the fragment is
        // destroyed.
        startValueAnimator?.cancel()
        loopValueAnimator?.cancel()
        startValueAnimator = null
        loopValueAnimator = null
    }

    override fun isActionBar(): Boolean {
        return true
    }


}
