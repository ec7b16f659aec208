/*
 * Runs the heart-rate measurement screen under Robolectric with a fake camera whose frames are
 * flat grey images. The tests check that pulsing brightness becomes a saved and posted record, and
 * that a dark frame or a cancel restarts the measurement. They also check that a refused camera
 * permission ends in a settings prompt. startMeasuring registers a 4x4 camera, opens
 * MeasurementActivity and presses its button; frames then posts images whose luma comes from the
 * shared Frame.luma and processes each on the activity's camera handler looper. Other tests feed
 * BeatProcessing directly to check how beats become live and final rates, and check that the home
 * screen launches the measurement and reacts to its result.
 */
package com.elmemex.heart_rate

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.elmemex.AppTest
import com.elmemex.base_library.utils.ActivityLifecycleCallbacksImpl
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.data_processing.BeatProcessing
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.ui.activity.HomeActivity
import com.elmemex.heart_rate.ui.activity.MeasurementActivity
import com.elmemex.heart_rate.view.PulseView
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageReader
import java.nio.ByteBuffer

// BeatProcessing times frames with System.currentTimeMillis, which follows Robolectric's clock only in
// instrumented classes.
@Config(instrumentedPackages = ["com.elmemex.heart_rate.data_processing"], shadows = [MeasurementTest.Frame::class])
class MeasurementTest : AppTest() {

    /** The camera's 4x4 YUV_420_888 frames: grey of the given luma (U = V = 128), so red = 1.164 * (luma - 16). */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class Frame : ShadowImageReader.ShadowSurfaceImage() {
        /**
         * Luma written into every Y byte of the next frame; frames sets it before posting each
         * image, and the shadow reads it when the app asks for the planes.
         */
        companion object { var luma = 0 }

        /**
         * Y plane: 16 bytes with row stride 4 for the 4x4 frame; U and V: 4 bytes each with row
         * stride 2, for chroma at half size both ways. The byte -128 reads as 128 unsigned, so the
         * frame carries no colour.
         */
        @Implementation
        protected fun getPlanes(): Array<Image.Plane> =
            arrayOf(plane(ByteArray(16) { luma.toByte() }, 4), plane(ByteArray(4) { -128 }, 2), plane(ByteArray(4) { -128 }, 2))

        /**
         * Each call wraps the array in a new ByteBuffer at position 0, so every read of a plane
         * starts from its first byte.
         */
        private fun plane(bytes: ByteArray, rowStride: Int) = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
    }

    /**
     * With cancelAtOnce the button is pressed twice while the camera handler's looper is paused,
     * so the start and the cancel are both queued before any camera work runs; the looper is
     * drained at the end either way, so the camera is opened (or not) before the method returns.
     */
    private fun startMeasuring(cancelAtOnce: Boolean = false): MeasurementActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A bare camera carrying only a stream configuration map, which is where the activity
        // finds a preview size.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        // 0x22 is the HAL format that getOutputSizes(SurfaceTexture) reads
        val sizes = StreamConfigurationMap(arrayOf(StreamConfiguration(0x22, 4, 4, false)), arrayOf(), arrayOf(),
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, false)
        Shadow.extract<ShadowCameraCharacteristics>(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes)
        // Registered under id "0".
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        val activity = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        // Robolectric never draws the TextureView's layer, so it gets its SurfaceTexture here.
        activity.findViewById<TextureView>(R.id.textureView).setSurfaceTexture(SurfaceTexture(0))
        // The same button starts and stops the measurement; the first press here starts it.
        val button = activity.findViewById<Button>(R.id.cancel)
        if (cancelAtOnce) shadowOf(activity.childHandler.looper).pause() // the camera opens after the cancel
        button.performClick()
        if (cancelAtOnce) button.performClick()
        // Runs the work posted to the camera handler thread, such as opening the camera and its
        // session.
        shadowOf(activity.childHandler.looper).idle()
        return activity
    }

    /** One frame every 100 ms into the camera's ImageReader; by default a pulse of 800 ms (75 bpm). */
    private fun frames(activity: MeasurementActivity, count: Int, luma: (Int) -> Int = { if (it % 8 < 4) 200 else 190 }) {
        // imageReader is private, so it is read by reflection; it is the reader the activity
        // created when the camera started.
        val reader = MeasurementActivity::class.java.getDeclaredField("imageReader")
            .apply { isAccessible = true }.get(activity) as ImageReader
        // Default pattern: 4 frames at luma 200 (red about 214.2), then 4 at 190 (red about
        // 202.5); one period is 8 x 100 ms = 800 ms, and 60000 / 800 = 75 bpm.
        repeat(count) {
            // Advances the clock one frame period before each frame, so the measurement sees
            // frames 100 ms apart.
            idle(100)
            // Stops once a result dialog is showing, so callers may ask for more frames than the
            // measurement needs.
            if (ShadowDialog.getLatestDialog() != null) return
            Frame.luma = luma(it)
            // Posting an empty canvas makes the shadow reader queue a new image, whose planes then
            // come from Frame.
            reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
            // Handles the new image on the camera handler thread before the next frame is posted.
            shadowOf(activity.childHandler.looper).idle()
        }
    }

    /**
     * The status line; its text tells which phase the measurement is in.
     */
    private fun tips(activity: MeasurementActivity) = activity.findViewById<TextView>(R.id.tips).text.toString()

    @Test
    fun pulseFramesEndInASavedRecordWithTheChosenStateAndFeel() {
        // Collects every HeartRateBean posted on the default EventBus during the run.
        val posted = mutableListOf<HeartRateBean>()
        EventBus.getDefault().register(object {
            @Subscribe
            fun on(bean: HeartRateBean) { posted += bean }
        })
        val activity = startMeasuring()
        // 400 frames = 40 s, more than the 30 s measurement plus the wait before it; frames stops
        // at the result dialog.
        frames(activity, 400)

        // On the result dialog: pick the running state, a good feel, then generate the record.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.runState).performClick()
        dialog.findViewById<RadioGroup>(R.id.feelState).check(R.id.feelStateGood)
        dialog.findViewById<View>(R.id.generateTestResult).performClick()

        val saved = HeartRateDBManager.instance.getLastHeartRate()!!
        // Both the stored record and the single posted event carry the pulse's 75 bpm.
        assertEquals(listOf(75, 75), listOf(saved.heartbeat, posted.single().heartbeat))
        assertEquals(HeartRateBean.State.runState, saved.state)
        assertEquals(HeartRateBean.Feel.good, saved.feel)
        // The activity returns RESULT_CODE to its caller and finishes.
        assertEquals(MeasurementActivity.RESULT_CODE, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDarkFrameRestartsTheWait() {
        val activity = startMeasuring()
        frames(activity, 300) // measuring since about frame 56: 24 s of the 30
        assertEquals(activity.getString(R.string.inMeasurementTestTips_heart), tips(activity))

        // Luma 140 gives red 1.164 x (140 - 16) = 144.3, well below the 202 to 214 of the pulse
        // frames.
        frames(activity, 1) { 140 } // red 144
        // Lets the main looper apply the state change to the tip.
        idle()
        assertEquals(activity.getString(R.string.measurementBeforeTips_heart), tips(activity))

        // Past the first start's 30 s: the beats before the dark frame are gone, a new measurement runs.
        frames(activity, 100)
        // 24 s before the dark frame plus 10 s after it is 34 s since the first start, so a kept
        // timer would have shown the result by now.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(activity.getString(R.string.inMeasurementTestTips_heart), tips(activity))
    }

    @Test
    fun cancellingBeforeTheCameraOpensStartsNoPreview() {
        // The camera open is queued behind the cancel, so no capture session may exist afterwards;
        // cameraCaptureSession is private and read by reflection.
        val activity = startMeasuring(cancelAtOnce = true)
        assertNull(MeasurementActivity::class.java.getDeclaredField("cameraCaptureSession")
            .apply { isAccessible = true }.get(activity))
    }

    @Test
    fun startingAgainAfterCancelBeginsANewMeasurement() {
        val activity = startMeasuring()
        val button = activity.findViewById<Button>(R.id.cancel)
        // cancelled and started again within the pulse line's 320 ms step: its first worker still ends
        fun pulseWorkers() = Thread.getAllStackTraces().keys.count { thread ->
            thread.stackTrace.any { it.className.startsWith(PulseView::class.java.name) } }
        // Counts live threads with any PulseView frame on their stack, taken before the cancel and
        // restart.
        val workers = pulseWorkers()
        // Cancel, then start again at once.
        repeat(2) { button.performClick() }
        // 700 ms is more than two 320 ms steps, time for the first worker to notice the cancel and
        // end.
        Thread.sleep(700)
        assertTrue("${pulseWorkers()} > $workers", pulseWorkers() <= workers)

        frames(activity, 150) // measuring for about 9 s
        // Cancels in the middle of a measurement, then lets 30 s pass.
        button.performClick()
        idle(30_000)
        // Starts again and feeds one frame; no result dialog may come from the cancelled run's
        // timer.
        button.performClick()
        frames(activity, 1)
        idle()
        assertNull(ShadowDialog.getLatestDialog())

        // 3 frames high, 3 low: a 600 ms period, and 60000 / 600 = 100 bpm.
        frames(activity, 400) { if (it % 6 < 3) 200 else 190 } // 100 bpm
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.generateTestResult).performClick()
        // The 90..110 window allows for frame timing; any rate from the first run would fall
        // outside it.
        val saved = HeartRateDBManager.instance.getLastHeartRate()!!
        // only the second run's rates: the cancelled run at 75 bpm read as low as 67
        assertTrue("${saved.minHeartbeat}..${saved.maxHeartbeat}", saved.minHeartbeat >= 90 && saved.maxHeartbeat <= 110)
    }

    @Test
    fun refusedCameraPermissionAsksForSettingsAndCancelCloses() {
        // No camera permission is granted here, so the button starts a runtime request instead of
        // the camera.
        val activity = Robolectric.buildActivity(MeasurementActivity::class.java).setup().get()
        activity.findViewById<TextureView>(R.id.textureView).setSurfaceTexture(SurfaceTexture(0))
        activity.findViewById<Button>(R.id.cancel).performClick()
        // The press sets the flag that keeps ads from showing.
        assertTrue(ActivityLifecycleCallbacksImpl.noShowAd)

        // AndPermission asks through its BridgeActivity, started from its own thread.
        val request = await { shadowOf(activity).nextStartedActivity }
        // The request intent must resolve to an activity declared in the manifest.
        assertNotNull(activity.packageManager.resolveActivity(request, 0))
        // The bridge is built from the very intent it was started with, so it makes the request
        // the test answers.
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, request).setup().get()
        val asked = shadowOf(bridge).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        // The denial shows a dialog with the settings description; its negative button must finish
        // the measurement screen.
        val prompt = await { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals(activity.getString(R.string.requestCameraPermissionSettingDes_heart),
            prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun beatsBecomeARateAbout3sApartWithin20To180AndTheResultIsTheRoundedMean() {
        val calls = mutableListOf<String>()
        // BeatProcessing alone, with no camera or activity; each callback is recorded as text so
        // the order of events can be compared.
        val beat = BeatProcessing()
        beat.beatCallBack = object : BeatProcessing.BeatCallBack {
            override fun onResultBeat(dpm: Int) { calls += "result $dpm" }
            override fun onCurrentBeat(dpm: Int) { calls += "$dpm" }
            override fun onWaitBeat() { calls += "wait" }
            override fun onStartBeat() { calls += "start" }
            override fun onPulse(pulse: Int) {}
            override fun onState(isRed: Boolean) {}
        }
        // a beat: red falls below the mean of the last 50 frames, then rises above it `every` ms later
        fun beats(count: Int, every: Long) = repeat(count) { beat.inputData(190.0); idle(every); beat.inputData(210.0) }

        idle(400)
        // 50 frames at 200 fill the window, so the mean is 200, with 190 below it and 210 above
        // it.
        repeat(50) { beat.inputData(200.0) } // the baseline
        beats(1, 0)       // the first beat starts the test
        // 4 / 3.3 s x 60 = 72.7; the live rate is cut down to 72.
        beats(3, 1100)    // 4 beats in 3.3 s: 72.7 bpm
        // 60000 / 320 = 187.5, above the 180 limit.
        beats(10, 320)    // 187.5 bpm: dropped
        // 60000 / 3200 = 18.75, below the 20 limit.
        beats(1, 3200)    // 18.75 bpm: dropped
        // 60000 / 740 = 81.1 bpm.
        beats(5, 740)     // 81.1 bpm
        // Past the 30 s measurement time, so the next frame gives the result and then a wait.
        idle(30_000)
        // calls is compared with repeats removed, since the same live rate may be reported more
        // than once.
        beat.inputData(190.0)
        idle()

        // live rate: the mean cut down (76.9 -> 76); result: rounded (77)
        assertEquals(listOf("start", "72", "76", "result 77", "wait"), calls.distinct())
    }

    @Test
    fun heartRatePageOpensMeasurementAndItsResultShowsTheTable() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.startMeasurement).performClick()
        // The button starts MeasurementActivity for a result, with request code 1001.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(MeasurementActivity::class.java.name, started.intent.component?.className)
        assertEquals(1001, started.requestCode)

        // A RESULT_CODE reply moves the pager to its second page, index 1.
        shadowOf(home).receiveResult(started.intent, MeasurementActivity.RESULT_CODE, null)
        assertEquals(1, home.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // the how-to dialog's button sends the same request
        HomeActivity.FragmentView.heartRate.fragment.requireView().findViewById<View>(R.id.rightIcon_fragment).performClick()
        // The how-to dialog's start button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.startMeasurement).performClick()
        assertEquals(1001, shadowOf(home).nextStartedActivityForResult.requestCode)
    }
}
