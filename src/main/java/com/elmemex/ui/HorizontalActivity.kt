/*
 * Turns accelerometer readings into pitch and roll for a spirit level. onResume registers for the
 * accelerometer only if the device has one, and onPause unregisters. Each event computes both
 * angles with the companion functions, prints them, and moves the bubble inside the plate.
 */
package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.ruler.R
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * 水平仪：由加速度计算出前后（俯仰）和左右（横滚）倾角，显示度数，气泡移向较高的一侧。
 */
class HorizontalActivity : BaseActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager

    override fun getLayoutId(): Int {
        return R.layout.activity_horizontal
    }

    override fun initView() {
        setContentText(R.string.toolLevel_ruler)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    override fun initListener() {
    }

    override fun getStatusBarColor() = R.color.them_ruler

    override fun onResume() {
        super.onResume()
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            findViewById<TextView>(R.id.angleText).setText(R.string.noSensor_ruler)
            return
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val pitch = pitch(x, y, z)
        val roll = roll(x, z)
        findViewById<TextView>(R.id.angleText).text = getString(R.string.levelValue_ruler, pitch, roll)

        // The bubble rises to the high side: right when the right edge is up (roll < 0), up when
        // the top edge is up (pitch > 0). 45 degrees puts it on the rim.
        val plate = findViewById<View>(R.id.levelPlate)
        val bubble = findViewById<View>(R.id.levelBubble)
        // Farthest the bubble centre may move from the plate centre. It is 0 before layout, when
        // both widths are 0; a 300 px plate with a 60 px bubble gives 120.
        val maxOffset = (plate.width - bubble.width) / 2f
        var dx = -roll / 45f
        var dy = -pitch / 45f
        val length = hypot(dx, dy)
        // Clamping the vector to length 1 keeps the bubble within a circle: roll -45 with pitch 45
        // gives (1, -1), which is scaled to (0.71, -0.71).
        if (length > 1f) {
            dx /= length
            dy /= length
        }
        bubble.translationX = dx * maxOffset
        bubble.translationY = dy * maxOffset
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        /** Front-back tilt in degrees: positive when the top edge is raised. */
        @JvmStatic
        fun pitch(x: Float, y: Float, z: Float): Float {
            // Angle of y against the x-z plane: lying flat, y is 0 and the result is 0; upright,
            // with gravity all on y, the result is 90.
            return Math.toDegrees(atan2(y.toDouble(), sqrt((x * x + z * z).toDouble()))).toFloat()
        }

        /** Left-right tilt in degrees: 0 when lying flat, positive when the left edge is raised. */
        @JvmStatic
        fun roll(x: Float, z: Float): Float {
            // atan2(-x, z) is 0 when gravity lies only on z; face down, z is negative, so roll is
            // near ±180.
            return Math.toDegrees(atan2(-x.toDouble(), z.toDouble())).toFloat()
        }
    }
}
