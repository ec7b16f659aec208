/*
 * Runs a camera heart-rate measurement and the screen around it. When a measurement starts, camera
 * "0" opens with its torch on and streams small frames both to the on-screen texture and to an
 * ImageReader. Each frame is reduced to its mean red level and fed to BeatProcessing, which
 * reports back through the BeatCallBack methods. Those callbacks update the animated views and
 * widen min/max ranges in a HeartRateBean that is replaced at every start. A final result
 * vibrates, opens a dialog for activity state and feeling, and stops the camera; the bean reaches
 * the database only from that dialog's button. Camera work and frame analysis run on a dedicated
 * HandlerThread, and the switcher's current view tells whether a measurement is running.
 */
package com.elmemex.heart_rate.ui.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup

import androidx.core.content.ContextCompat

import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.iLog
import com.elmemex.base_library.utils.toast
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.bean.UserBean
import com.elmemex.heart_rate.data_processing.BeatProcessing
import com.elmemex.heart_rate.data_processing.ImageUtil
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.ui.activity.RulerHomeActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.activity_home2_heart.*

import java.util.Date

/**
 * Hosts the measurement screen and is registered in initView as BeatProcessing's callback target;
 * every beat callback reads or writes the shared heartRateBean.
 */
class HomeActivity2 : BaseActivity(), BeatProcessing.BeatCallBack {

    private lateinit var cameraManager: CameraManager
    private lateinit var handlerThread: HandlerThread
    /**
     * Handler on handlerThread's looper; camera state callbacks, session callbacks, the repeating
     * request and frame analysis all run on it, off the main thread.
     */
    lateinit var childHandler: Handler
    /**
     * Set only when the device opens while a measurement is still running; closeRearCamera
     * releases it through this reference.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Stays null when getMinSize finds no size, and then no listener is attached and no frames are
     * analysed.
     */
    private var imageReader: ImageReader? = null
    /**
     * Assigned in onConfigured once the session is ready and closed again by closeRearCamera.
     */
    var cameraCaptureSession: CameraCaptureSession? = null
    /**
     * Request code for the app settings screen opened from toSettingOpenCameraPermission;
     * onActivityResult reacts only to this code.
     */
    private val requestCode = 432
    private val beatProcessing = BeatProcessing()
    /**
     * Replaced by a fresh instance at each start, so the min/max values and feel of an earlier run
     * do not carry over; the result dialog inserts it into the database.
     */
    private var heartRateBean = HeartRateBean()
    private val exitDialog by lazy { ExitDialog(this) }

    override fun getLayoutId(): Int {
        return R.layout.activity_home2_heart
    }

    override fun onState(isRed: Boolean) {
        iLog("红色：$isRed", "心跳")
    }

    override fun onPulse(pulse: Int) {
        iLog("脉冲数：$pulse", "心跳")
        // minPulse and maxPulse keep extremes over one measurement; startMeasurement begins each
        // one with a new heartRateBean.
        if (heartRateBean.minPulse > pulse) {
            heartRateBean.minPulse = pulse
        }
        if (heartRateBean.maxPulse < pulse) {
            heartRateBean.maxPulse = pulse
        }
    }

    /**
     * BeatProcessing has begun detecting beats: the circle animates and the in-progress tip shows;
     * onWaitBeat reverses both and shows the tip for placing the finger.
     */
    override fun onStartBeat() {
        iLog("开始", "心跳")
        circleView.startAnimation()
        if (tips.visibility != View.VISIBLE) {
            tips.visibility = View.VISIBLE
        }
        tips.setText(R.string.inMeasurementTestTips_heart)
    }

    override fun onWaitBeat() {
        iLog("等待", "心跳")
        circleView.cancelAnimation()
        if (tips.visibility != View.VISIBLE) {
            tips.visibility = View.VISIBLE
        }
        tips.setText(R.string.measurementBeforeTips_heart)
    }

    /**
     * Each intermediate rate is shown in the circle and widens this run's heartbeat range;
     * readings 72, 68 and 75 push minHeartbeat down to 68 and maxHeartbeat up to 75 unless the
     * bean's starting values already lie beyond them.
     */
    override fun onCurrentBeat(dpm: Int) {
        iLog("当前心跳:$dpm", "心跳")
        circleView.setTextContent(dpm.toString())
        if (heartRateBean.minHeartbeat > dpm) {
            heartRateBean.minHeartbeat = dpm
        }
        if (heartRateBean.maxHeartbeat < dpm) {
            heartRateBean.maxHeartbeat = dpm
        }

    }

    override fun onResultBeat(dpm: Int) {
        iLog("心跳结果:$dpm", "心跳")
        circleView.setTextContent(dpm.toString())
        if (tips.visibility == View.VISIBLE) {
            tips.visibility = View.INVISIBLE
        }
        // The final rate and the moment it arrived are stored on the bean; nothing is written to
        // the database at this point.
        heartRateBean.heartbeat = dpm
        heartRateBean.dateTime = Date(System.currentTimeMillis())
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The device's default strength; the vibration lasts 300 ms.
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(300)
        }
        showResultDialog()
        // The dialog is shown before the camera closes. The dialog saves heartRateBean when its
        // result button is tapped.
        stopMeasurement()
    }


    /**
     * Sets up the camera infrastructure once per activity. The background thread must be started
     * before its looper can back childHandler, and the ImageReader gets the smallest preview size
     * so each frame has the fewest pixels to average.
     */
    override fun initView() {
        setContentText(R.string.measurementHeartRate_heart)
        getLeftIcon()?.visibility = View.GONE
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager // 获取摄像头管理
        handlerThread = HandlerThread("Camera")
        handlerThread.start()
        childHandler = Handler(handlerThread.looper)


        val minSize = getMinSize()
        minSize?.let {
            // YUV_420_888 frames with maxImages 1, so only a single frame can be held at any
            // moment.
            imageReader = ImageReader.newInstance(it.width, it.height, ImageFormat.YUV_420_888, 1)
        }
        beatProcessing.beatCallBack = this
        // Asks for a profile only when none is stored; closing the sheet without saving means it
        // is asked for again the next time this screen is created.
        if (UserBean.getUserInfo() == null) {
            showInputUserInfo()
        }
        setLastHeartRate()
        pulseView.setLinePaintColor(ContextCompat.getColor(this, R.color.homeMeasurementLineColor_heart))
        pulseView.setLineWidth(2f)
    }

    /**
     * Wires navigation and per-frame analysis. It relies on initView having run first, because a
     * null imageReader gets no frame listener.
     */
    override fun initListener() {
        setRightIcon(R.mipmap.question_n) {
            showHowMeasurement()
        }
        // The table and history screens open only when the database holds at least one
        // measurement; otherwise a toast explains there is no data.
        table.setOnClickListener {
            if (HeartRateDBManager.instance.getLastHeartRate() == null) {
                toast(R.string.noMeasurementData_heart)
                return@setOnClickListener
            }
            val intent = Intent(this, HeartRateTableActivity::class.java)
            startActivity(intent)
        }
        history.setOnClickListener {
            if (HeartRateDBManager.instance.getLastHeartRate() == null) {
                toast(R.string.noMeasurementData_heart)
                return@setOnClickListener
            }
            val intent = Intent(this, HistoryActivity::class.java)
            startActivity(intent)
        }
        useTip.setOnClickListener {
            val intent = Intent(this, BootPageActivity::class.java)
            intent.putExtra(BootPageActivity.HOME_EXIST, true)
            startActivity(intent)
        }
        setting.setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
        }
        ruler.setOnClickListener {
            val intent = Intent(this, RulerHomeActivity::class.java)
            startActivity(intent)
        }
        // Runs on childHandler for each frame the repeating capture delivers to the reader.
        imageReader?.setOnImageAvailableListener({
            val image = it.acquireLatestImage() ?: return@setOnImageAvailableListener
            val w: Int = image.width
            val h: Int = image.height
            // The frame is converted to NV21 bytes and then to packed RGB ints, one per pixel; a
            // failed conversion drops the frame.
            val data = ImageUtil.getBytesFromImageAsType(image, ImageUtil.NV21) ?: return@setOnImageAvailableListener
            val rgb = ImageUtil.decodeYUV420SP(data, w, h)
            val rArray = IntArray(rgb.size)
            rgb.forEachIndexed { index, i ->
                val r = (i and 0xff0000) shr 16
                rArray[index] = r
            }
            // The frame's mean red level is the only value BeatProcessing receives from it.
            val rAverage = rArray.average()
            iLog("rAvg:$rAverage")
            beatProcessing.inputData(rAverage)
            // The reader was created with maxImages = 1, so this frame must be closed before
            // another can be acquired. The byte conversion closes the image itself when it yields
            // null.
            image.close()
        }, childHandler)
        startMeasurement.setOnClickListener {
            startMeasurement()
        }

        stopMeasurement.setOnClickListener {
            stopMeasurement()
        }
    }


    /**
     * Activity.startActivity routes through this overload, so opening any other screen during a
     * measurement first stops it and releases the camera; when the switcher already shows the
     * start button nothing is stopped.
     */
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        if (switcherButton.currentView != startMeasurement) { //测量状态中
            stopMeasurement()
        }

        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * 获取像素数最少的预览尺寸
     */
    private fun getMinSize(): Size? {
        // Reads the SurfaceTexture output sizes of camera "0" and returns the one with the
        // smallest nonzero pixel count; 640x480 (307200) against 176x144 (25344) yields 176x144.
        try {
            val characteristics = cameraManager.getCameraCharacteristics("0")
            val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
            val sizes = map?.getOutputSizes(SurfaceTexture::class.java)
            if (!sizes.isNullOrEmpty()) {
                var minSize = sizes[0]
                var min = minSize.height * minSize.width
                // A zero area counts as the largest possible, so an empty size never beats a real
                // one; if every size has zero area, sizes[0] is returned.
                if (min == 0) {
                    min = Integer.MAX_VALUE
                }
                for (i in 1..sizes.lastIndex) {
                    val size = sizes[i]
                    val width = size.width
                    val height = size.height
                    var s = width * height
                    if (s == 0) {
                        s = Integer.MAX_VALUE
                    }
                    if (min > s) {
                        min = s
                        minSize = size
                    }
                }
                return minSize
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Shows the most recent stored measurement; with an empty database the views keep what they
     * already display.
     */
    private fun setLastHeartRate() {
        val lastHeartRate = HeartRateDBManager.instance.getLastHeartRate()
        lastHeartRate?.let {
            resultCount.text = it.heartbeat.toString()
            // Progress is the rate as a fraction of 150: 75 bpm gives 0.5 and 150 bpm gives 1.0.
            progressView.setProgress(it.heartbeat / 150f)

        }
    }

    /**
     * Three checks in order: the preview texture must be ready, the camera permission granted (the
     * request flow calls back here on grant), and camera "0" must be in the camera list.
     */
    private fun startMeasurement() {
        if (textureView.isAvailable) {
            if (!AndPermission.hasPermissions(this, Manifest.permission.CAMERA)) {
                ActivityLifecycleCallbacksImpl.noShowAd = true
                requestPermission()
            } else {
                if (cameraManager.cameraIdList.contains("0")) {
                    if (pulseView.visibility != View.VISIBLE) {
                        pulseView.visibility = View.VISIBLE
                    }
                    lately.visibility = View.GONE
                    // Moves the switcher from the start button to the stop button; other code
                    // compares currentView with startMeasurement to learn whether a measurement is
                    // running.
                    switcherButton.showNext()
                    pulseView.startAnimator()
                    // Clears BeatProcessing's accumulated samples so the new run is not mixed with
                    // frames from an earlier one.
                    beatProcessing.cleanData()
                    heartRateBean = HeartRateBean()
                    // Opening is asynchronous; the device becomes usable only in
                    // cameraStateCallback.onOpened.
                    openRearCamera()
                } else {
                    toast(R.string.notCameraFacingFront_heart)
                }
            }
        } else {
            toast(R.string.notPrepared_heart)
        }
    }

    /**
     * Returns to the idle screen with the latest stored result and releases the camera.
     */
    private fun stopMeasurement() {
        lately.visibility = View.VISIBLE
        setLastHeartRate()
        // showNext advances the switcher by one view, undoing the advance made in
        // startMeasurement; the running-state checks elsewhere depend on these two calls pairing
        // up.
        switcherButton.showNext()
        circleView.cancelAnimation()
        pulseView.stopAnimator()
        pulseView.visibility = View.GONE
        closeRearCamera()
    }

    /**
     * 相机状态回调
     */
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // This runs on childHandler's thread. The device is kept so that closeRearCamera can
            // release it; if the measurement was stopped while it opened, it is released here.
            if (switcherButton.currentView == startMeasurement) {
                camera.close()
                return
            }
            this@HomeActivity2.cameraDevice = camera
            takePreview() // 开启预览
        }

        // Only the device is closed here; unlike onError, the measuring UI is left as it is.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            toast()
            camera.close()
            // The UI reset is posted to the main thread and happens only if a measurement still
            // shows as running, so a stop the user already made is not followed by a second
            // showNext.
            runOnUiThread { if (switcherButton.currentView != startMeasurement) stopMeasurement() }
        }
    }

    @Throws(CameraAccessException::class)
    private fun openRearCamera() {
        // Returns without opening when the permission is missing, since openCamera requires it;
        // startMeasurement checks it before calling.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Results for the opened device arrive on childHandler through cameraStateCallback.
        cameraManager.openCamera("0", cameraStateCallback, childHandler)

    }

    private fun closeRearCamera() {
        // The session is closed before the device; either may still be null if the camera never
        // opened or never finished configuring.
        cameraCaptureSession?.close()
        cameraDevice?.close()
    }

    /**
     * Called from onOpened on childHandler. The texture's buffer gets the same minimal size as the
     * ImageReader, and one request targets both surfaces, so every captured frame is both
     * displayed and analysed.
     */
    private fun takePreview() {
        var surfaceTexture = textureView.surfaceTexture
        val size = getMinSize() ?: return
        surfaceTexture?.setDefaultBufferSize(size.width, size.height)
        val previewSurface = Surface(surfaceTexture)
        val builder: CaptureRequest.Builder?
        try {
            builder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // Torch mode keeps the flash lit across every repeated preview frame.
            builder?.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            builder?.addTarget(previewSurface) // 设置Surface作为预览数据的显示界面
            imageReader?.surface?.let {
                builder?.addTarget(it)
            }

            cameraDevice?.createCaptureSession( //创建相机捕获会话，第一个参数是捕获数据的输出Surface列表，第二个参数是CameraCaptureSession的状态回调接口，当它创建好后会回调onConfigured方法，第三个参数用来确定Callback在哪个线程执行，为null的话就在当前线程执行
                listOf(previewSurface, imageReader?.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        try {
                            // The request is built only once the session exists; a null builder
                            // means there was no device, and nothing is started.
                            val request = builder?.build() ?: return
                            cameraCaptureSession = session
                            // No capture callback is passed; frames reach the analysis through the
                            // reader's image listener instead.
                            cameraCaptureSession?.setRepeatingRequest(request, null, childHandler) //设置反复捕获数据的请求，这样预览界面就会一直有数据显示
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        //配置捕获会话失败
                    }
                },
                childHandler
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
    }


    /**
     * AndPermission flow: a grant re-enters startMeasurement; a denial leads to the settings
     * dialog only when the user chose not to be asked again; declining the rationale dialog
     * finishes the activity.
     */
    fun requestPermission() {
        AndPermission.with(this)
            .runtime()
            .permission(Manifest.permission.CAMERA)
            .onDenied {

                if (AndPermission.hasAlwaysDeniedPermission(this, Manifest.permission.CAMERA)) {
                    toSettingOpenCameraPermission()
                }
            }
            .onGranted {
                startMeasurement()
            }
            .rationale { _, _, executor ->
                showAlertDialog(
                    R.string.requestCameraPermissionDes_heart, false,
                    negativeExe = { finish() }
                ) { executor.execute() }
            }
            .start()
    }

    private fun toSettingOpenCameraPermission() {
        // Confirming opens the app's permission settings for a result under requestCode; declining
        // finishes the activity.
        showAlertDialog(R.string.requestCameraPermissionSettingDes_heart, false,
            negativeExe = { finish() }) {
            AndPermission.with(this)
                .runtime()
                .setting()
                .start(requestCode)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from settings the permission is checked again: still denied shows the same
        // dialog, granted starts the measurement, so the loop ends only by granting or by
        // finishing.
        if (requestCode == this.requestCode) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                toSettingOpenCameraPermission()
            } else startMeasurement()
        }
    }

    /**
     * stopMeasurement closes the session and device before the background looper quits, and the
     * reader is closed last.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopMeasurement()
        handlerThread.quit()
        imageReader?.close()
    }

    /**
     * Bottom sheet for the user's profile; only the nickname is required before saving.
     */
    private fun showInputUserInfo() {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.dialog_user_info_heart)
        val downView = bottomSheetDialog.findViewById<ImageView>(R.id.down)
        val nickname = bottomSheetDialog.findViewById<EditText>(R.id.nickname)
        val sexGroup = bottomSheetDialog.findViewById<RadioGroup>(R.id.sexGroup)
        val age = bottomSheetDialog.findViewById<EditText>(R.id.age)
        val weight = bottomSheetDialog.findViewById<EditText>(R.id.weight)
        val height = bottomSheetDialog.findViewById<EditText>(R.id.height)
        val inputOver = bottomSheetDialog.findViewById<Button>(R.id.inputOver)
        bottomSheetDialog.show()
        val userBean = UserBean()
        inputOver?.setOnClickListener {
            if (nickname?.text.isNullOrEmpty()) {
                toast(R.string.nicknameNotNull_heart)
                return@setOnClickListener
            }
            userBean.userName = nickname?.text.toString()
            // Blank or non-numeric age, height and weight are stored as null; "70.5" as weight
            // gives 70.5, while "abc" as age gives null.
            userBean.age = age?.text.toString().toIntOrNull()
            userBean.height = height?.text.toString().toIntOrNull()
            userBean.weight = weight?.text.toString().toFloatOrNull()
            // With no sex button checked, isMen keeps whatever value UserBean starts with.
            when (sexGroup?.checkedRadioButtonId) {
                R.id.sexMen -> {
                    userBean.isMen = true
                }
                R.id.sexWomen -> {
                    userBean.isMen = false
                }
            }
            UserBean.saveUserInfo(userBean)
            bottomSheetDialog.dismiss()
        }
        downView?.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
    }

    private fun showHowMeasurement() {
        val howDialog = Dialog(this, R.style.transparentWindowBgDialog)
        howDialog.setContentView(R.layout.dialog_how_measurement_heart)
        // This button starts a measurement only when none is running, and it closes the dialog
        // either way.
        howDialog.findViewById<View>(R.id.startMeasurement).setOnClickListener {
            if (switcherButton.currentView == startMeasurement) startMeasurement()
            howDialog.dismiss()
        }
        howDialog.show()
    }

    /**
     * Shown when a result arrives, docked at the bottom with full screen width and 80% of the
     * height; a 2000 px tall screen gives a 1600 px dialog.
     */
    private fun showResultDialog() {
        val dialog = Dialog(this, R.style.resultDialog)
        dialog.setContentView(R.layout.dialot_test_finish_heart)
        val window = dialog.window
        val params = window?.attributes
        params?.width = resources.displayMetrics.widthPixels
        params?.height = (resources.displayMetrics.heightPixels * 0.8f).toInt()
        params?.gravity = Gravity.BOTTOM
        window?.attributes = params

        run {
            // If any of these views is missing, run is exited early, which also skips the database
            // insert on the result button.
            val ordinaryState = dialog.findViewById<View>(R.id.ordinaryState) ?: return@run
            val restingState = dialog.findViewById<View>(R.id.restingState) ?: return@run
            val walkingState = dialog.findViewById<View>(R.id.walkingState) ?: return@run
            val runState = dialog.findViewById<View>(R.id.runState) ?: return@run
            // The activity state lives in this local variable, captured by the listeners and
            // copied to the bean only on the result button, while the feel is written to the bean
            // at once.
            var currentState = HeartRateBean.State.ordinaryState
            ordinaryState.isSelected = true
            ordinaryState.setOnClickListener {
                // Tapping the selected state does nothing, and tapping another selects it and
                // clears the other three, so exactly one state stays selected.
                if (it.isSelected) return@setOnClickListener
                it.isSelected = it.isSelected.not()
                restingState.isSelected = false
                walkingState.isSelected = false
                runState.isSelected = false
                currentState = HeartRateBean.State.ordinaryState
            }
            restingState.setOnClickListener {
                if (it.isSelected) return@setOnClickListener
                it.isSelected = it.isSelected.not()
                walkingState.isSelected = false
                runState.isSelected = false
                ordinaryState.isSelected = false

                currentState = HeartRateBean.State.restingState
            }
            walkingState.setOnClickListener {
                if (it.isSelected) return@setOnClickListener
                it.isSelected = it.isSelected.not()
                restingState.isSelected = false
                runState.isSelected = false
                ordinaryState.isSelected = false

                currentState = HeartRateBean.State.walkingState
            }
            runState.setOnClickListener {
                if (it.isSelected) return@setOnClickListener
                it.isSelected = it.isSelected.not()
                restingState.isSelected = false
                walkingState.isSelected = false
                ordinaryState.isSelected = false

                currentState = HeartRateBean.State.runState
            }
            val feelState = dialog.findViewById<RadioGroup>(R.id.feelState) ?: return@run
            // Normal is preselected and also written to the bean directly, because this check runs
            // before the change listener is attached.
            feelState.check(R.id.feelStateNormal)
            heartRateBean.feel = HeartRateBean.Feel.normal
            feelState.setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.feelStateVeryGood -> {
                        heartRateBean.feel = HeartRateBean.Feel.veryGood
                    }
                    R.id.feelStateGood -> {
                        heartRateBean.feel = HeartRateBean.Feel.good
                    }
                    R.id.feelStateNormal -> {
                        heartRateBean.feel = HeartRateBean.Feel.normal
                    }
                    R.id.feelStateDisease -> {
                        heartRateBean.feel = HeartRateBean.Feel.disease
                    }
                    R.id.feelStateVeryDisease -> {
                        heartRateBean.feel = HeartRateBean.Feel.veryDisease
                    }
                }
            }
            val generateTestResult = dialog.findViewById<View>(R.id.generateTestResult) ?: return@run
            // Saves the measurement; on a database error the dialog stays open for another try,
            // otherwise the last-result views are refreshed and the table screen opens.
            generateTestResult.setOnClickListener {
                heartRateBean.state = currentState
                try {
                    HeartRateDBManager.instance.insert(heartRateBean)
                } catch (e: Exception) {
                    e.printStackTrace()
                    toast()
                    return@setOnClickListener
                }
                setLastHeartRate()
                val intent = Intent(this, HeartRateTableActivity::class.java)
                startActivity(intent)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    override fun onBackPressed() {
        // As in HomeActivity: the "_anzhi" channel closes at once on back; every other channel
        // shows the exit dialog.
        if (BaseConstant.channel != "_anzhi") {
            exitDialog.show()
        } else {
            super.onBackPressed()
        }
    }

}
