/*
 * Runs a camera-based heart-rate measurement and saves the result. A tap on the start button opens
 * camera "0" with the torch lit and streams small YUV frames into an ImageReader on a background
 * handler thread. Each frame is reduced to its mean red value and fed to BeatProcessing, whose
 * callbacks drive the animations and tips and fill a HeartRateBean. A final beat closes the
 * camera, vibrates and opens a dialog where the user picks a state and a feel. Saving inserts the
 * bean into the database, posts it on EventBus and finishes with RESULT_CODE.
 */
package com.elmemex.heart_rate.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.iLog
import com.elmemex.base_library.utils.toast
import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.data_processing.BeatProcessing
import com.elmemex.heart_rate.data_processing.ImageUtil
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.view.CircleView
import com.elmemex.heart_rate.view.PulseView
import com.yanzhenjie.permission.AndPermission

import java.util.Date

import org.greenrobot.eventbus.EventBus

class MeasurementActivity : BaseActivity(), BeatProcessing.BeatCallBack {

    /**
     * Request code for the system permission settings screen; onActivityResult reacts only when
     * this value comes back.
     */
    private val requestCode = 432
    /**
     * Looper of handlerThread: camera state callbacks, session callbacks, the repeating request
     * and the image listener all run here, off the main thread.
     */
    lateinit var childHandler: Handler
    private lateinit var cameraManager: CameraManager
    /**
     * Stays null when getMinSize finds no size, and then no frames ever reach beatProcessing.
     */
    private var imageReader: ImageReader? = null
    private var cameraDevice: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    private lateinit var handlerThread: HandlerThread
    private var adController: AdController? = null
    /**************************** 心率 *****************************/
    private val beatProcessing = BeatProcessing()
    /**
     * Replaced with a fresh instance on every start in openRearCamera, so the callbacks below
     * always fill the bean of the current run.
     */
    private var heartRateBean = HeartRateBean()
    /**************************** 心率 *****************************/

    companion object {
        // Result code set just before finishing, and only after the measurement was saved.
        const val RESULT_CODE = 2001
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_measurement_heart
    }

    /**
     * The handler thread is started before childHandler is built on its looper, because the
     * handler needs a live looper. The reader holds one image at a time at the smallest output
     * size of camera "0".
     */
    override fun initView() {
        setContentText(R.string.measurementHeartRate_heart)
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        handlerThread = HandlerThread("Camera")
        handlerThread.start()
        childHandler = Handler(handlerThread.looper)
        // The ImageReader listener is attached in initListener, so that method relies on
        // imageReader having been created here.
        getMinSize()?.let {
            imageReader = ImageReader.newInstance(it.width, it.height, ImageFormat.YUV_420_888, 1)
        }
        beatProcessing.beatCallBack = this
        findViewById<CircleView>(R.id.circleView).isMeasurementActivity()
        adController = AdController.Builder(this, "heart_rate_measurement")
            .setBannerContainer(findViewById<FrameLayout>(R.id.frameLayoutAd)).create()
        adController?.show()
    }

    /**
     * The start button doubles as a cancel button, and its isSelected flag records whether a
     * measurement is running.
     */
    override fun initListener() {
        setLeftIcon { finish() }

        findViewById<Button>(R.id.cancel).setOnClickListener {
            // Not selected means idle, so a tap tries to start a measurement.
            if (!it.isSelected) {
                // takePreview needs the TextureView's SurfaceTexture, so starting is refused until
                // the view is available.
                if (!findViewById<TextureView>(R.id.textureView).isAvailable) {
                    toast(R.string.notPrepared_heart)
                    return@setOnClickListener
                }
                if (!AndPermission.hasPermissions(
                        this,
                        Manifest.permission.CAMERA
                    )
                ) {
                    ActivityLifecycleCallbacksImpl.noShowAd = true
                    this.requestPermission()
                } else if (cameraManager.cameraIdList.contains("0")) {
                    openRearCamera()
                } else {
                    toast(R.string.notCameraFacingFront_heart)
                }
            } else {
                // Selected means a measurement is running; the tap stops the camera and puts the
                // UI back in its idle state.
                closeRearCamera()
                it.isSelected = !it.isSelected
                findViewById<PulseView>(R.id.pulseView).stopAnimator()
                findViewById<CircleView>(R.id.circleView).cancelAnimation()
                findViewById<TextView>(R.id.tips).visibility = View.INVISIBLE
                findViewById<Button>(R.id.cancel).setText(R.string.startMeasurement_heart)
            }
        }

        // Runs on childHandler for every frame the repeating request delivers into the reader's
        // surface. acquireLatestImage returns null when no new frame is pending.
        imageReader?.setOnImageAvailableListener({ reader: ImageReader ->
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            val width = image.width
            val height = image.height
            val yuvBytes = ImageUtil.getBytesFromImageAsType(
                image,
                ImageUtil.NV21
            ) ?: return@setOnImageAvailableListener
            // The NV21 bytes are decoded to packed RGB ints, one per pixel.
            val rgb =
                ImageUtil.decodeYUV420SP(yuvBytes, width, height)
            // mean of the red channel over the frame
            val rAvg = rgb.map { (it and 0xff0000) shr 16 }.average()
            iLog("rAvg:$rAvg")
            beatProcessing.inputData(rAvg)
            // The image must be closed on every path. With maxImages set to 1 in the ImageReader,
            // an unclosed frame stalls all later frames. The byte conversion closes the image
            // itself when it yields null.
            image.close()
        }, childHandler)
    }

    /**
     * Finds the smallest-area output size that camera "0" offers for SurfaceTexture; the same size
     * is used for both the ImageReader and the preview buffer. With sizes 1920x1080 (2073600),
     * 640x480 (307200) and 176x144 (25344), the loop ends on 176x144.
     */
    private fun getMinSize(): Size? {
        return try {
            val cameraCharacteristics = cameraManager.getCameraCharacteristics("0")
            val outputSizes = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]?.getOutputSizes(SurfaceTexture::class.java)

            // An empty array gives null; a single entry is returned as it is, because the early
            // return@let skips the loop.
            var minSize = outputSizes?.getOrNull(0)
            outputSizes?.lastIndex?.let { lastIndex ->
                if (lastIndex == 0) {
                    return@let
                }
                // a zero area counts as the largest possible
                var minSizeArea = minSize?.let { it.height * it.width }?.takeIf { it != 0 } ?: Int.MAX_VALUE
                for (index in 1..lastIndex) {
                    outputSizes.getOrNull(index)?.let {
                        val area = (it.height * it.width).takeIf { area -> area != 0 } ?: Int.MAX_VALUE
                        // The comparison is strict, so among sizes of equal area the earliest one
                        // is kept.
                        if (minSizeArea > area) {
                            minSize = it
                            minSizeArea = area
                        }
                    }
                }
            }

            minSize
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Bottom sheet that collects the state and feel for the finished measurement; it is full width
     * and not cancelable, so it is left only through the save button.
     */
    private fun showResultDialog() {
        val dialog = Dialog(this).apply {
            setContentView(R.layout.dialot_test_finish_heart)
            val lpWindow = window?.attributes
            lpWindow?.width = this@MeasurementActivity.resources.displayMetrics.widthPixels
            lpWindow?.gravity = Gravity.BOTTOM
            window?.attributes = lpWindow
            setCancelable(false)
        }
        // Listeners are wired only when all four state views are found in the layout.
        dialog.findViewById<View>(R.id.ordinaryState)?.let { ordinaryState ->
            dialog.findViewById<View>(R.id.restingState)?.let { restingState ->
                dialog.findViewById<View>(R.id.walkingState)?.let { walkingState ->
                    dialog.findViewById<View>(R.id.runState)?.let { runState ->
                        var currentState = HeartRateBean.State.ordinaryState
                        // The four state views act as one single-choice group: a tap on an
                        // unselected view selects it, clears the other three and records its state
                        // in currentState, while a tap on the already selected view does nothing.
                        ordinaryState.isSelected = true
                        ordinaryState.setOnClickListener {
                            if (it.isSelected) {
                                return@setOnClickListener
                            }
                            it.isSelected = !it.isSelected

                            restingState.isSelected = false
                            walkingState.isSelected = false
                            runState.isSelected = false
                            currentState = HeartRateBean.State.ordinaryState
                        }
                        restingState.setOnClickListener {
                            if (it.isSelected) {
                                return@setOnClickListener
                            }
                            it.isSelected = !it.isSelected

                            walkingState.isSelected = false
                            runState.isSelected = false
                            ordinaryState.isSelected = false
                            currentState = HeartRateBean.State.restingState
                        }
                        walkingState.setOnClickListener {
                            if (it.isSelected) {
                                return@setOnClickListener
                            }
                            it.isSelected = !it.isSelected

                            restingState.isSelected = false
                            runState.isSelected = false
                            ordinaryState.isSelected = false
                            currentState = HeartRateBean.State.walkingState
                        }
                        runState.setOnClickListener {
                            if (it.isSelected) {
                                return@setOnClickListener
                            }
                            it.isSelected = !it.isSelected

                            restingState.isSelected = false
                            walkingState.isSelected = false
                            ordinaryState.isSelected = false
                            currentState = HeartRateBean.State.runState
                        }

                        // This applies the default ordinary state up front; the user's later
                        // choice is copied into the bean when the save button is tapped.
                        heartRateBean.state = currentState

                        dialog.findViewById<RadioGroup>(R.id.feelState)?.let { radioGroup ->
                            radioGroup.check(R.id.feelStateNormal)
                            // Feel starts as normal to match the pre-checked button; an unknown
                            // checked id keeps the current feel.
                            heartRateBean.feel = HeartRateBean.Feel.normal
                            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                                heartRateBean.feel = when (checkedId) {
                                    R.id.feelStateVeryGood -> HeartRateBean.Feel.veryGood
                                    R.id.feelStateGood -> HeartRateBean.Feel.good
                                    R.id.feelStateNormal -> HeartRateBean.Feel.normal
                                    R.id.feelStateDisease -> HeartRateBean.Feel.disease
                                    R.id.feelStateVeryDisease -> HeartRateBean.Feel.veryDisease
                                    else -> heartRateBean.feel
                                }
                            }
                            // The save button exists only inside the feel RadioGroup branch, so
                            // saving needs that group to be found as well.
                            dialog.findViewById<View>(R.id.generateTestResult)?.setOnClickListener {
                                heartRateBean.state = currentState
                                // The result is posted on EventBus and returned through setResult
                                // only once the database insert succeeded; a failed insert shows
                                // an error and keeps the dialog open.
                                try {
                                    HeartRateDBManager.instance.insert(heartRateBean)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    toast()
                                    return@setOnClickListener
                                }
                                EventBus.getDefault().post(heartRateBean)
                                setResult(RESULT_CODE)
                                finish()
                            }
                        }
                    }
                }
            }
        }
        // Showing a dialog on a finishing activity would attach it to a window that is going away,
        // so it is skipped then.
        if (!isFinishing) {
            dialog.show()
        }
    }

    /**
     * Called from the start button, the permission grant and the return from the settings screen.
     * The UI switches to the measuring state before the permission check.
     */
    private fun openRearCamera() {
        findViewById<Button>(R.id.cancel).setText(R.string.cancel_heart)
        findViewById<PulseView>(R.id.pulseView).startAnimator()
        // Flips the button to selected, which onOpened and the start button read as "measurement
        // running".
        findViewById<Button>(R.id.cancel).isSelected = !findViewById<Button>(R.id.cancel).isSelected

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Old samples and the range are cleared before the camera opens, so a new run does not
        // reuse the previous series, its start time or its lowest and highest rate.
        beatProcessing.cleanData()
        heartRateBean = HeartRateBean()
        // Opening is asynchronous, and its callbacks arrive on childHandler.
        cameraManager.openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // A measurement cancelled while the camera opened releases it here.
                if (!findViewById<Button>(R.id.cancel).isSelected) {
                    camera.close()
                    return
                }
                this@MeasurementActivity.cameraDevice = camera
                takePreview()
            }

            // A disconnected camera is only closed here, so the UI keeps its measuring state.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            // The device is closed and an error toast shown; no field refers to it yet, because
            // only onOpened stores it.
            override fun onError(camera: CameraDevice, error: Int) {
                toast()
                camera.close()
            }
        }, childHandler)
    }

    /**
     * Used by cancel, by the final result and by onDestroy; it closes the session before the
     * device.
     */
    private fun closeRearCamera() {
        findViewById<PulseView>(R.id.pulseView).stopAnimator()
        cameraCaptureSession?.close()
        cameraDevice?.close()
    }

    /**
     * Sets up the preview once the device is open. Without a SurfaceTexture or a size it returns
     * quietly, and the camera stays open without capturing.
     */
    private fun takePreview() {
        val surfaceTexture =
            findViewById<TextureView>(R.id.textureView).surfaceTexture ?: return
        // The preview buffer takes the same smallest size as the ImageReader.
        val previewSize = getMinSize() ?: return
        surfaceTexture.setDefaultBufferSize(
            previewSize.width,
            previewSize.height
        )
        val surface = Surface(surfaceTexture)

        try {
            // The request targets both the on-screen surface and the reader, and FLASH_MODE_TORCH
            // keeps the flash lit for every frame of the repeating request.
            val builder =
                cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.apply {
                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                    addTarget(surface)

                    imageReader?.surface?.let {
                        addTarget(it)
                    }
                }

            // Both surfaces are registered with the session; a request may only target surfaces
            // that its session was created with.
            cameraDevice?.createCaptureSession(
                listOf(surface, imageReader?.surface),
                object : CameraCaptureSession.StateCallback() {
                    // Once configured, the session is stored so closeRearCamera can release it,
                    // and the repeating request keeps frames flowing into the image listener until
                    // the session closes.
                    override fun onConfigured(session: CameraCaptureSession) {
                        // Once the CameraCaptureSession has been configured, we can start previewing
                        try {
                            builder?.build()?.let {
                                cameraCaptureSession = session
                                cameraCaptureSession?.setRepeatingRequest(it, null, childHandler)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // A failed configuration is ignored, so no frames arrive and no beat callbacks
                    // fire.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                    }
                },
                childHandler
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**************************** 心率 *****************************/
    override fun onState(isRed: Boolean) {
        // Logged only; the red state does not change the UI.
        iLog("红色：" + isRed, "心跳")
    }

    /**
     * Keeps the lowest and highest pulse values reported during this run in the current bean.
     */
    override fun onPulse(pulse: Int) {
        iLog("脉冲数：" + pulse, "心跳")
        if (heartRateBean.minPulse > pulse) {
            heartRateBean.minPulse = pulse
        }
        if (heartRateBean.maxPulse < pulse) {
            heartRateBean.maxPulse = pulse
        }
    }

    /**
     * Detection has begun, so the circle animates and the tips switch to the in-measurement text.
     */
    override fun onStartBeat() {
        iLog("开始", "心跳")
        findViewById<CircleView>(R.id.circleView).startAnimation()
        if (findViewById<TextView>(R.id.tips).visibility != View.VISIBLE) {
            findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tips).setText(R.string.inMeasurementTestTips_heart)
    }

    /**
     * Detection is waiting, so the circle stops animating and the tips show the text for before
     * measuring.
     */
    override fun onWaitBeat() {
        iLog("等待", "心跳")
        findViewById<CircleView>(R.id.circleView).cancelAnimation()
        if (findViewById<TextView>(R.id.tips).visibility != View.VISIBLE) {
            findViewById<TextView>(R.id.tips).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tips).setText(R.string.measurementBeforeTips_heart)
    }

    /**
     * Each interim rate is shown in the circle right away.
     */
    override fun onCurrentBeat(dpm: Int) {
        iLog("当前心跳:$dpm", "心跳")
        findViewById<CircleView>(R.id.circleView).setTextContent(dpm.toString())
        // The range of the current beat is tracked over the whole measurement. Each start gets a
        // new bean in openRearCamera, so a cancelled run's range does not carry over.
        if (heartRateBean.minHeartbeat > dpm) {
            heartRateBean.minHeartbeat = dpm
        }
        if (heartRateBean.maxHeartbeat < dpm) {
            heartRateBean.maxHeartbeat = dpm
        }
    }

    /**
     * Final rate: it ends the run, closes the camera and shows the save dialog. The button text
     * goes back to start, but isSelected is not changed here.
     */
    override fun onResultBeat(dpm: Int) {
        iLog("心跳结果:$dpm", "心跳")
        findViewById<CircleView>(R.id.circleView).setTextContent(dpm.toString())
        findViewById<PulseView>(R.id.pulseView).stopAnimator()
        closeRearCamera()
        if (findViewById<TextView>(R.id.tips).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tips).visibility = View.INVISIBLE
        }
        findViewById<Button>(R.id.cancel).setText(R.string.startMeasurement_heart)
        // The result and its timestamp complete the bean that the dialog will save.
        heartRateBean.heartbeat = dpm
        heartRateBean.dateTime = Date(System.currentTimeMillis())
        // 兼容 8.0
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // The VibrationEffect form requires API 26, so older releases use the plain millisecond
        // overload; both vibrate for 300 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE)) //API>=26
        } else {
            vibrator.vibrate(300)
        }
        showResultDialog()
    }
    /**************************** 心率 *****************************/

    private fun requestPermission() {
        // Runtime request for CAMERA through AndPermission; a grant goes straight into
        // openRearCamera.
        AndPermission.with(this@MeasurementActivity)
            .runtime()
            .permission(Manifest.permission.CAMERA)
            .onDenied { permissions: List<String> ->
                if (AndPermission.hasAlwaysDeniedPermission(this, Manifest.permission.CAMERA)) {
                    // Only a permanent denial leads to the settings prompt; an ordinary denial
                    // just leaves the UI as it is.
                    toSettingOpenCameraPermission()
                }
            }
            .onGranted {
                openRearCamera()
            }
            .rationale { _, _, executor ->
                showAlertDialog(
                    R.string.requestCameraPermissionDes_heart,
                    false,
                    positiveExe = {
                        executor.execute()
                    },
                    negativeExe = {
                        executor.cancel()
                    })
            }
            .start()
    }

    /**
     * Leaving via the negative button closes the activity, while the positive button opens the
     * app's permission settings with requestCode so the result returns to onActivityResult.
     */
    private fun toSettingOpenCameraPermission() {
        showAlertDialog(
            R.string.requestCameraPermissionSettingDes_heart,
            false,
            negativeExe = { finish() },
            positiveExe = {
                AndPermission.with(this@MeasurementActivity)
                    .runtime()
                    .setting()
                    .start(requestCode) // 你的请求码。
            })
    }

    /**
     * On return from settings, the permission is checked again: still denied reopens the prompt,
     * and granted starts the measurement. The user either grants it or leaves through the negative
     * button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            // 你可以在这里处理跳转回来之后的逻辑。
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                toSettingOpenCameraPermission()
            } else {
                openRearCamera()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The camera is released before the handler thread quits, which stops its looper, and
        // before the reader that the session writes into is closed.
        closeRearCamera()
        adController?.destroy()
        handlerThread.quit()
        imageReader?.close()
    }
}
