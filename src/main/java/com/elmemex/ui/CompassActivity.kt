/*
 * Turns accelerometer and magnetometer readings into a compass heading. onResume registers this
 * activity for both sensors, or shows the no-sensor text and registers neither when either is
 * missing; onPause unregisters it. Each event stores its vector. Once both vectors exist, the
 * rotation matrix and orientation give an azimuth, and that azimuth drives the text and the dial's
 * rotation, so every event recomputes the heading from the newest pair.
 */
package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.ruler.R
import com.elmemex.ui.view.CompassView

/**
 * 指南针：由加速度计和磁力计算出航向，显示度数和方位，并转动表盘使“北”指向北方。
 */
class CompassActivity : BaseActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    /**
     * Last accelerometer and magnetometer vectors. copyOf keeps a snapshot that is independent of
     * the event's array; each stays null until its sensor reports, and no heading is computed
     * before then.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    /**
     * Scratch arrays reused for every event: a 3x3 rotation matrix, and azimuth, pitch and roll in
     * radians.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun getLayoutId(): Int {
        return R.layout.activity_compass
    }

    override fun initView() {
        setContentText(R.string.toolCompass_ruler)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    override fun initListener() {
    }

    override fun getStatusBarColor() = R.color.them_ruler

    override fun onResume() {
        super.onResume()
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (accelerometer == null || magnetometer == null) {
            findViewById<TextView>(R.id.compassText).setText(R.string.noSensor_ruler)
            return
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.copyOf(3)
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.copyOf(3)
            else -> return
        }
        val g = gravity ?: return
        val m = geomagnetic ?: return
        // getRotationMatrix fails while the device is in free fall or the field is unusable.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, g, m)) return
        SensorManager.getOrientation(rotationMatrix, orientation)
        // Azimuth arrives in radians from -pi to pi; adding 360 and taking the remainder maps it
        // into 0..360, so -90 becomes 270.
        val degrees = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
        val directions = resources.getStringArray(R.array.compassDirections_ruler)
        // Rounding can give 360, so the % 360 makes 359.6 display as 0.
        findViewById<TextView>(R.id.compassText).text =
            getString(R.string.compassValue_ruler, directions[directionIndex(degrees)], Math.round(degrees) % 360)
        findViewById<CompassView>(R.id.compassView).rotation = -degrees
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        /** Index into compassDirections_ruler (北, 东北, 东, ... 西北) for a heading in degrees. */
        @JvmStatic
        fun directionIndex(degrees: Float): Int {
            // The double remainder also handles negative input, so -10 gives 350. Adding 22.5
            // centres each 45-degree sector on its direction: 350 gives 372.5 / 45 = 8, which
            // wraps to 0 (north), and 100 gives 2.
            val normalized = (degrees % 360f + 360f) % 360f
            return ((normalized + 22.5f) / 45f).toInt() % 8
        }
    }
}
