/*
 * Measures ground distance from the accelerometer and a typed height while a camera preview runs.
 * Each accelerometer event sets angle and calls showDistance, and so does each edit of the height
 * field, so either input refreshes the result. The preview follows the activity: resume() on
 * resume, close() on pause and on destroy.
 */
package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.text.Editable
import android.text.TextWatcher
import android.view.SurfaceView
import android.widget.EditText
import android.widget.TextView

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.ruler.R
import kotlin.math.acos
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 测距仪：对准物体底部（与地面的交点），由手机离地高度和手机背面偏离竖直向下的角度算出水平距离：
 * 距离 = 高度 × tan(角度)。
 */
class DistanceActivity : BaseActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var cameraPreview: CameraPreview? = null

    /** Angle in degrees between the phone's back and straight down; NaN before the first reading. */
    private var angle = Double.NaN

    override fun getLayoutId(): Int {
        return R.layout.activity_distance
    }

    override fun initView() {
        setContentText(R.string.toolDistance_ruler)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The preview adds itself as a callback on the SurfaceView's holder and opens the camera
        // when the surface is created.
        cameraPreview = CameraPreview(this, findViewById<SurfaceView>(R.id.surface_camera).holder)
    }

    override fun initListener() {
        findViewById<EditText>(R.id.heightEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                showDistance()
            }
        })
    }

    override fun getStatusBarColor() = R.color.them_ruler

    override fun onResume() {
        super.onResume()
        // Called before the sensor check, so the preview runs even on a device with no
        // accelerometer.
        cameraPreview?.resume()
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometer == null) {
            // With no accelerometer, angle stays NaN, so showDistance never overwrites this text.
            findViewById<TextView>(R.id.distanceText).setText(R.string.noSensor_ruler)
            return
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
        cameraPreview?.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // close() nulls every field it releases, so calling it again after onPause finds nothing
        // left to release.
        cameraPreview?.close()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        angle = angleFromDown(event.values[0], event.values[1], event.values[2])
        showDistance()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    private fun showDistance() {
        // Until the first reading there is no angle, so height edits change nothing yet.
        if (angle.isNaN()) return
        findViewById<TextView>(R.id.distanceAngleText).text = getString(R.string.distanceAngle_ruler, angle)
        val height = findViewById<EditText>(R.id.heightEdit).text.toString().toDoubleOrNull()
        // An empty, unparsable, zero or negative height gives NaN and the invalid text; so does an
        // angle of 90 degrees or more.
        val distance = if (height == null || height <= 0) Double.NaN else distance(height, angle)
        val text = findViewById<TextView>(R.id.distanceText)
        if (distance.isNaN()) {
            text.setText(R.string.distanceInvalid_ruler)
        } else {
            // distance is in cm, and dividing by 100 gives metres: a height of 150 cm at 60
            // degrees gives 259.8 cm, shown from 2.598.
            text.text = getString(R.string.distanceValue_ruler, distance / 100)
        }
    }

    companion object {
        /**
         * Angle in degrees between the phone's back (the camera's direction, -z) and straight down,
         * from an accelerometer reading: 0 when lying face up, 90 when held upright.
         */
        @JvmStatic
        fun angleFromDown(x: Float, y: Float, z: Float): Double {
            val g = sqrt((x * x + y * y + z * z).toDouble())
            // A zero reading has no direction, so NaN is returned.
            if (g == 0.0) return Double.NaN
            // coerceIn stops rounding error from pushing z / g past ±1, where acos would return
            // NaN. Face down, z is negative, which gives angles over 90.
            return Math.toDegrees(acos((z / g).coerceIn(-1.0, 1.0)))
        }

        /**
         * Horizontal distance in cm to the point the camera looks at on the ground, from the
         * phone's height in cm; NaN when the camera does not point below the horizon.
         */
        @JvmStatic
        fun distance(heightCm: Double, angleDegrees: Double): Double {
            // At 90 degrees or more the line of sight never meets the ground, and near 90 tan
            // grows without bound.
            if (angleDegrees.isNaN() || angleDegrees < 0 || angleDegrees >= 90) return Double.NaN
            return heightCm * tan(Math.toRadians(angleDegrees))
        }
    }
}
