/*
 * Exercises the ruler app's toolbox and the tools it opens: the permission dialogs in front of
 * tools that need one, the flashlight, compass, level, decibel meter, distance meter, tap marker
 * and protractor. Sensor and audio input come from Robolectric's shadows, fed readings chosen so
 * the expected angles and distances can be worked out by hand. CountingCamera and CountingReader
 * both add to the shared releases counter, which each test that counts resets just before the step
 * it measures. open grants permissions, clicks a toolbox button and builds whatever activity the
 * started intent names.
 */
package com.elmemex.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Build
import android.provider.Settings
import android.util.Size
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elmemex.AppTest
import com.elmemex.ruler.R
import com.elmemex.ui.activity.RulerActivity2
import com.elmemex.ui.activity.RulerHomeActivity
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

@Config(shadows = [ToolboxTest.CountingCamera::class, ToolboxTest.CountingReader::class])
class ToolboxTest : AppTest() {

    /** Robolectric's own shadows keep no count of released cameras and closed readers. */
    @Implements(Camera::class)
    class CountingCamera : ShadowCamera() {
        /**
         * Counts the release, then lets Robolectric's own release run.
         */
        @Implementation public override fun release() { releases++; super.release() }
    }

    @Implements(ImageReader::class)
    class CountingReader : ShadowImageReader() {
        /**
         * Counts each close of any ImageReader, then lets Robolectric close it.
         */
        @Implementation public override fun close() { releases++; super.close() }
    }

    /**
     * Shared by both shadows and never reset by the class itself; tests set it to 0 before
     * counting.
     */
    companion object { var releases = 0 }

    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Lazy: the toolbox starts on first use in each test.
     */
    private val home by lazy { Robolectric.buildActivity(RulerHomeActivity::class.java).setup().get() }

    /** Opens a tool through its button on the toolbox, with its permissions granted. */
    private fun open(button: Int, vararg permissions: String): ActivityController<out Activity> {
        // Granted before the click, so the toolbox opens the tool instead of asking.
        shadowOf(app).grantPermissions(*permissions)
        home.findViewById<View>(button).performClick()
        val intent = shadowOf(home).nextStartedActivity
        // Builds the activity named by the started intent, whatever its class, and runs it to
        // resumed; the controller lets a test pause it later.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    }

    /**
     * Sends one reading to the listeners registered with the sensor manager.
     */
    private fun feed(sensor: Sensor, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())

    @Test
    fun toolsExplainTheirPermissionFirstAndOpenAtOnceWhenGranted() {
        // Tools that need the camera, the microphone or location.
        val needing = mapOf(R.id.cycleRulerBtn to CycleRulerActivity::class.java, R.id.dbBtn to SoundActivity::class.java,
            R.id.compassBtn to CompassActivity::class.java, R.id.distanceBtn to DistanceActivity::class.java,
            R.id.markBtn to HandleActivity::class.java)
        val free = mapOf(R.id.rulerBtn to RulerActivity2::class.java, R.id.gradienterBtn to HorizontalActivity::class.java)
        // Without permissions each shows an explanation titled with the permission request text;
        // its negative button starts nothing.
        for (button in needing.keys) {
            ShadowDialog.reset()
            home.findViewById<View>(button).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("申请权限", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            assertNull(shadowOf(home).nextStartedActivity)
        }
        // Tools that need no permission open at once.
        for ((button, tool) in free) {
            home.findViewById<View>(button).performClick()
            assertEquals(tool.name, shadowOf(home).nextStartedActivity.component?.className)
        }
        // With all three permissions granted, the same buttons open their tools directly and no
        // dialog appears.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, ACCESS_COARSE_LOCATION)
        ShadowDialog.reset()
        for ((button, tool) in needing) {
            home.findViewById<View>(button).performClick()
            assertEquals(tool.name, shadowOf(home).nextStartedActivity.component?.className)
        }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun applyingRunsTheRuntimeRequestAndOpensTheToolOnceGranted() {
        home.findViewById<View>(R.id.dbBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the explanation starts AndPermission's BridgeActivity, which makes the runtime
        // request.
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, await { shadowOf(home).nextStartedActivity }).setup().get()
        val request = shadowOf(bridge).lastRequestedPermission
        shadowOf(bridge).clearNextStartedActivities()
        // The decibel meter asks for the microphone only.
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        // The grant is recorded before the result is delivered, so a later check of the permission
        // passes too.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The tool opens from another thread, hence the wait.
        assertEquals(SoundActivity::class.java.name, await { shadowOf(home).nextStartedActivity }.component?.className)
    }

    @Test
    fun aPermanentDenialOffersTheSettingsScreen() {
        home.findViewById<View>(R.id.compassBtn).performClick()
        val explanation = ShadowDialog.getLatestDialog() as AlertDialog
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, await { shadowOf(home).nextStartedActivity }).setup().get()
        val request = shadowOf(bridge).lastRequestedPermission
        shadowOf(bridge).clearNextStartedActivities()
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Waits for a second dialog, distinct from the explanation, that follows the denial.
        val rationale = await { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== explanation } }
        // Its negative button opens the app's details page in system settings.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings?.action)
        assertEquals("package:" + app.packageName, settings?.dataString)
    }

    @Test
    fun flashlightTogglesTheRearTorchAndToastsWithoutAFlash() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The front camera comes last, so it would win if it were not skipped.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            // Both cameras report a flash, so only the facing tells them apart.
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(cameras).addCamera(id, characteristics)
        }
        cameras.setTorchMode("1", false) // the shadow cannot read a torch never set
        // The flash feature decides whether the tool tries the torch at all.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // First press lights camera "0", the rear one, and leaves the front off; the second turns
        // it off.
        home.findViewById<View>(R.id.flashBtn).performClick()
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertFalse(shadowOf(cameras).getTorchMode("1"))
        home.findViewById<View>(R.id.flashBtn).performClick()
        assertFalse(shadowOf(cameras).getTorchMode("0"))

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        // Without the feature the press only shows the no-flash toast and leaves the torch off.
        home.findViewById<View>(R.id.flashBtn).performClick()
        assertEquals(app.getString(R.string.tips_flash), ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun flashlightBelowApi23KeepsTheCameraUntilTheTorchGoesOff() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val flash = home.findViewById<View>(R.id.flashBtn)
        // Makes the tool take its path for API levels below 23, which holds an old-style Camera.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        releases = 0
        flash.performClick()
        // Turning the torch on keeps the camera open.
        assertEquals(0, releases)
        flash.performClick()
        // Turning it off releases the camera once.
        assertEquals(1, releases)
    }

    @Test
    fun compassShowsTheHeadingAndStopsListeningWhenLeft() {
        // Both sensors are registered before the compass starts, so it finds them.
        val (accelerometer, magnetometer) = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .map { SensorBuilder.newBuilder().setType(it).build().also { sensor -> shadowOf(sensors).addSensor(sensor) } }
        val compass = open(R.id.compassBtn, ACCESS_COARSE_LOCATION)
        // Lying flat with its top edge to the east: the field's north part points along -x.
        feed(accelerometer, 0f, 0f, 9.81f)
        feed(magnetometer, -22f, 0f, -40f)
        assertEquals("东 90°", compass.get().findViewById<TextView>(R.id.compassText).text.toString())
        // The dial turns the opposite way to the heading, by -90 degrees, within 0.5.
        assertEquals(-90f, compass.get().findViewById<View>(R.id.compassView).rotation, 0.5f)
        compass.pause()
        // Pausing must unregister the activity as a sensor listener.
        assertFalse(shadowOf(sensors).hasListener(compass.get() as CompassActivity))
    }

    @Test
    fun levelShowsPitchAndRollAndMovesTheBubbleToTheHighSide() {
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build().also { shadowOf(sensors).addSensor(it) }
        val level = open(R.id.gradienterBtn).get()
        // Top edge raised 30 degrees, left edge raised 45.
        feed(accelerometer, -1f, 0.8165f, 1f)
        // 0.8165 / sqrt(1 + 1) = 0.577 = tan 30 degrees for the pitch, and 1 / 1 = tan 45 degrees
        // for the roll.
        assertEquals("俯仰角 30.0°\n横滚角 45.0°", level.findViewById<TextView>(R.id.angleText).text.toString())
        val bubble = level.findViewById<View>(R.id.levelBubble)
        // The bubble moves up and left, toward the raised edges.
        assertTrue(bubble.translationX < 0 && bubble.translationY < 0)
    }

    @Test
    fun decibelMeterShowsTheLevelOfTheRecordedSamples() {
        // Every read returns +1000 and -1000 in turn, an amplitude of 1000, and 20 x log10(1000) =
        // 60 dB.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) data[offset + i] = if (i % 2 == 0) 1000 else -1000
                    return size
                }
            }
        }
        try {
            val meter = open(R.id.dbBtn, RECORD_AUDIO)
            // Waits until the meter replaces its placeholder with a reading.
            assertEquals("60.0 dB", await { meter.get().findViewById<TextView>(R.id.dbText).text.toString().takeIf { it != "-- dB" } })
            // Pausing stops the recording before the source is cleared.
            meter.pause()
        } finally {
            // Cleared in finally so later tests get the default source even when an assertion
            // fails.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun distanceComesFromTheHeightAndTheTilt() {
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build().also { shadowOf(sensors).addSensor(it) }
        val distance = open(R.id.distanceBtn, CAMERA).get()
        val shown = distance.findViewById<TextView>(R.id.distanceText)
        // Held 150 cm (the default) high, the back 60 degrees away from straight down.
        feed(accelerometer, 0f, 8.496f, 4.905f)
        assertEquals("倾角 60.0°", distance.findViewById<TextView>(R.id.distanceAngleText).text.toString())
        assertEquals("距离 2.60 米", shown.text.toString())
        // A new height applies at once: 1.0 m x tan 60 = 1.732.
        distance.findViewById<EditText>(R.id.heightEdit).setText("100")
        assertEquals("距离 1.73 米", shown.text.toString())
        // Above the horizon there is no ground point to measure to.
        feed(accelerometer, 0f, 4.905f, -8.496f)
        assertEquals("距离 --", shown.text.toString())
    }

    @Test
    fun markShowsTheDistanceBetweenTheLastTwoTapsInMillimetres() {
        val mark = open(R.id.markBtn, CAMERA).get()
        val view = mark.findViewById<View>(R.id.markView)
        // 160 px apart at Robolectric's 160 dpi is one inch.
        for ((x, y) in listOf(10f to 10f, 50f to 50f, 146f to 178f)) {
            // Each tap is sent as a single ACTION_UP event.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        assertEquals("25.4 毫米", mark.findViewById<TextView>(R.id.markDistanceText).text.toString())
    }

    /** Opens the protractor on a camera "0" that, like most phones, lists landscape JPEG sizes (0x21 is BLOB). */
    private fun protractor(): Activity {
        // Only the stream map is set, with one landscape JPEG size.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, Size(1920, 1080)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        return open(R.id.cycleRulerBtn, CAMERA).get()
    }

    @Test
    fun protractorClosesTheLastImageReaderWhenTheSurfaceComesBack() {
        // The holder Robolectric gives the surface view; the test calls its callbacks by hand.
        val holder = shadowOf(protractor().findViewById<SurfaceView>(R.id.surface_camera)).fakeSurfaceHolder
        // Counted from here, after the protractor has opened.
        releases = 0
        // Iterates a copy of the callback list; creating the surface opens the camera and its
        // first image reader.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle()
        // Destroying and recreating the surface must give exactly one counted close, that of the
        // first reader.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        idle()
        assertEquals(1, releases)
    }

    @Test
    fun protractorTakeButtonShootsThenReturnsToThePreview() {
        val protractor = protractor()
        val holder = shadowOf(protractor.findViewById<SurfaceView>(R.id.surface_camera)).fakeSurfaceHolder
        // Opens camera "0"; Robolectric's holder has no Surface, so no session and no still follow.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle()
        val take = protractor.findViewById<TextView>(R.id.take)
        // First press shoots and switches the label to preview.
        take.performClick()
        idle()
        assertEquals(app.getString(R.string.preview), take.text.toString())
        // Second press returns to the preview and the photograph label.
        take.performClick()
        idle()
        assertEquals(app.getString(R.string.photograph), take.text.toString())
        take.performClick()
        // Shooting, then pressing the separate preview button, also brings back the photograph
        // label.
        protractor.findViewById<TextView>(R.id.preview).performClick()
        idle()
        assertEquals(app.getString(R.string.photograph), take.text.toString())
    }
}
