/*
 * Exercises HomeActivity2 against Robolectric's camera, permission and toast shadows.
 * readyToMeasure supplies what a measurement needs: a surface texture on the preview, the CAMERA
 * permission and one registered camera with id 0. Beats are fed through onCurrentBeat and
 * onResultBeat, and the result dialog's choices are then checked in the record that
 * HeartRateDBManager stores. Other tests follow the buttons to the table, history and ruler pages
 * and check the exit dialog on back.
 */
package com.elmemex.heart_rate

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.view.TextureView
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import com.elmemex.AppTest
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.ui.activity.HeartRateTableActivity
import com.elmemex.heart_rate.ui.activity.HistoryActivity
import com.elmemex.heart_rate.ui.activity.HomeActivity2
import com.elmemex.ui.activity.RulerActivity2
import com.elmemex.ui.activity.RulerHomeActivity
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class Home2Test : AppTest() {

    /**
     * A getter, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun home() = Robolectric.buildActivity(HomeActivity2::class.java).setup().get()

    private fun readyToMeasure(home: HomeActivity2) {
        // Without these three, start only shows the not-prepared toast, as
        // startAndStopSwapTheButtons checks before calling this.
        home.findViewById<TextureView>(R.id.textureView).setSurfaceTexture(SurfaceTexture(0))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    @Test
    fun tableAndHistoryNeedARecordAndTheLastRateShows() {
        var home = home()
        // Both buttons are checked on an empty database: each shows the no-data toast and starts
        // nothing. The toast shadow is reset each time so the second check cannot pass on the
        // first toast.
        for (id in listOf(R.id.table, R.id.history)) {
            ShadowToast.reset()
            home.findViewById<View>(id).performClick()
            assertEquals(app.getString(R.string.noMeasurementData_heart), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(home).nextStartedActivity)
        }

        HeartRateDBManager.instance.insert(HeartRateBean().apply { heartbeat = 75 })
        // A fresh activity is built after the insert, and it must show the stored rate 75.
        home = home()
        assertEquals("75", home.findViewById<TextView>(R.id.resultCount).text.toString())
        home.findViewById<View>(R.id.table).performClick()
        assertEquals(HeartRateTableActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        home.findViewById<View>(R.id.history).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun startAndStopSwapTheButtons() {
        val home = home()
        val switcher = home.findViewById<ViewSwitcher>(R.id.switcherButton)
        val start = home.findViewById<View>(R.id.startMeasurement)
        start.performClick()
        assertEquals(app.getString(R.string.notPrepared_heart), ShadowToast.getTextOfLatestToast())
        assertEquals(start, switcher.currentView)

        readyToMeasure(home)
        start.performClick()
        // Starting flips the ViewSwitcher to the stop button, shows the pulse view and hides the
        // lately area. Stopping flips back and shows lately again.
        assertEquals(R.id.stopMeasurement, switcher.currentView.id)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.pulseView).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.lately).visibility)
        home.findViewById<View>(R.id.stopMeasurement).performClick()
        assertEquals(start, switcher.currentView)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.lately).visibility)
    }

    @Test
    fun eachMeasurementSavesItsOwnRangeWithTheChosenStateAndFeel() {
        val home = home()
        readyToMeasure(home)
        val start = home.findViewById<View>(R.id.startMeasurement)
        start.performClick()
        // The first run reaches 72 and is stopped. The second run's range must start over, so the
        // saved record holds 105 for both min and max rather than 72 and 105.
        home.onCurrentBeat(72)
        home.findViewById<View>(R.id.stopMeasurement).performClick()
        start.performClick()
        home.onCurrentBeat(105)
        home.onResultBeat(105)

        val dialog = ShadowDialog.getLatestDialog()
        // The state and feel chosen in the result dialog are stored as State.runState and
        // Feel.good, and the home page then shows 105.
        dialog.findViewById<View>(R.id.runState).performClick()
        dialog.findViewById<RadioGroup>(R.id.feelState).check(R.id.feelStateGood)
        dialog.findViewById<View>(R.id.generateTestResult).performClick()
        val saved = HeartRateDBManager.instance.getLastHeartRate()!!
        assertEquals(listOf(105, 105), listOf(saved.minHeartbeat, saved.maxHeartbeat))
        assertEquals(HeartRateBean.State.runState, saved.state)
        assertEquals(HeartRateBean.Feel.good, saved.feel)
        assertEquals("105", home.findViewById<TextView>(R.id.resultCount).text.toString())
    }

    @Test
    fun thePermissionExplanationGoesOnToTheSystemRequest() {
        val home = home()
        home.findViewById<TextureView>(R.id.textureView).setSurfaceTexture(SurfaceTexture(0))
        // With a rationale due, start first shows an explanation AlertDialog. Its positive button
        // must go on to the permission library's BridgeActivity.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        home.findViewById<View>(R.id.startMeasurement).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // await polls because the permission request is handed back to the main looper from
        // another thread.
        assertEquals(BridgeActivity::class.java.name, await { shadowOf(home).nextStartedActivity }.component?.className)
    }

    @Test
    fun backAsksBeforeClosingOnTheDefaultChannel() {
        val home = home()
        // On the default channel, back opens an ExitDialog and the activity keeps running.
        home.onBackPressed()
        assertTrue(ShadowDialog.getLatestDialog() is ExitDialog)
        assertFalse(home.isFinishing)
    }

    @Test
    fun toolboxOpensRulerHomeWithItsTools() {
        val home = home()
        home.findViewById<View>(R.id.ruler).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(RulerHomeActivity::class.java.name, intent.component?.className)
        val ruler = Robolectric.buildActivity(RulerHomeActivity::class.java, intent).setup().get()
        // All eight tool buttons must be visible on the ruler home page, and the first opens
        // RulerActivity2.
        listOf(R.id.rulerBtn, R.id.cycleRulerBtn, R.id.flashBtn, R.id.dbBtn, R.id.compassBtn,
            R.id.gradienterBtn, R.id.distanceBtn, R.id.markBtn)
            .forEach { assertEquals(View.VISIBLE, ruler.findViewById<View>(it).visibility) }
        ruler.findViewById<View>(R.id.rulerBtn).performClick()
        assertEquals(RulerActivity2::class.java.name, shadowOf(ruler).nextStartedActivity.component?.className)
    }
}
