/*
 * Shows a live Camera2 preview on a SurfaceView and takes a single JPEG still, switching between
 * the two with buttons. When the surface is created, initCamera2 starts a background handler
 * thread, builds a one-image JPEG ImageReader and opens camera "0". stateCallback.onOpened then
 * calls takePreview, which builds a session over the preview surface and the reader surface and
 * starts a repeating preview request. takePicture sends a still request into that session, and the
 * reader listener closes the device and copies out the bytes. Going back to preview runs
 * initCamera2 again.
 */
package com.elmemex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.SparseIntArray
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import com.elmemex.ruler.R

class CycleRulerActivity : BaseActivity(), View.OnClickListener {

    private var mCameraManager: CameraManager? = null
    private var mCameraID: String? = null
    private var mImageReader: ImageReader? = null
    private var mCameraDevice: CameraDevice? = null
    private var mCameraCaptureSession: CameraCaptureSession? = null
    private var mSurfaceView: SurfaceView? = null
    private var mSurfaceHolder: SurfaceHolder? = null
    /**
     * False while preview runs and true after a still was requested. onClick flips it and swaps
     * the take button's label with it.
     */
    private var hasCapture = false
    /**
     * childHandler runs session callbacks and capture results on the Camera2 background thread.
     * mainHandler delivers the open callbacks and image arrival on the main thread.
     */
    private var childHandler: Handler? = null
    private var mainHandler: Handler? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_cycler_ruler
    }

    override fun initView() {
        setContentText(R.string.protractor)
        mSurfaceHolder = findViewById<SurfaceView>(R.id.surface_camera).holder
        mSurfaceHolder?.setKeepScreenOn(true)
        findViewById<TextView>(R.id.take).setOnClickListener(this)
        findViewById<TextView>(R.id.preview).setOnClickListener(this)
        // The camera opens only once the surface exists, because takePreview needs
        // mSurfaceHolder.surface as a session target.
        mSurfaceHolder?.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    initCamera2()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            // Closing the device here releases the camera when its preview target goes away.
            // takePicture then returns early, since mCameraDevice is null.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (mCameraDevice != null) {
                    mCameraDevice?.close()
                    mCameraDevice = null
                }
            }
        })
    }

    override fun getStatusBarColor() = R.color.them_ruler

    /**
     * The first press of take sends a still and relabels the button; the second press reopens the
     * camera and restores the label. preview acts only when a still was taken. Ids are compared by
     * looking the views up on each click.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == findViewById<TextView>(R.id.take).id) {
            if (!hasCapture) {
                takePicture()
                hasCapture = true
                findViewById<TextView>(R.id.take).setText(R.string.preview)
            } else {
                // Below Lollipop nothing happens, so hasCapture stays true and the label keeps
                // saying preview.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    initCamera2()
                    hasCapture = false
                    findViewById<TextView>(R.id.take).setText(R.string.photograph)
                }
            }
        } else if (id == findViewById<TextView>(R.id.preview).id) {
            if (hasCapture) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    initCamera2()
                    hasCapture = false
                    findViewById<TextView>(R.id.take).setText(R.string.photograph)
                }
            }
        }
    }

    private fun initCamera2() {
        // Each call quits the last HandlerThread, closes the last ImageReader, starts new ones and
        // reopens the camera. This happens when the surface is created and when switching back
        // from a captured still to preview.
        childHandler?.looper?.quitSafely()
        val localHandlerThread = HandlerThread("Camera2")
        localHandlerThread.start()
        childHandler = Handler(localHandlerThread.looper)
        mainHandler = Handler(mainLooper)
        // The same fixed id drives both the JPEG size lookup and openCamera.
        mCameraID = "0"
        mCameraManager = (getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // maxImages is 1, so each still is closed once read. The size is the largest the camera
        // lists for JPEG, as an unsupported one makes session configuration fail.
        val size = mCameraManager!!.getCameraCharacteristics(mCameraID.toString())
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(ImageFormat.JPEG).maxBy { it.width * it.height }
        // The old reader is closed before it is replaced. The new surface is then picked up by the
        // next session built in takePreview.
        mImageReader?.close()
        mImageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 1)
        // This listener runs on mainHandler. Closing the device first stops the repeating preview.
        // The bytes are copied out before image.close, because the buffer belongs to the image,
        // and with maxImages 1 no further image can be acquired until that one is closed.
        mImageReader?.setOnImageAvailableListener({ reader ->
            mCameraDevice?.close()
            mSurfaceView?.visibility = View.GONE
            val image = reader.acquireNextImage()
            val buffer = image.planes[0].buffer
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            image.close()
        }, mainHandler)
        // Without CAMERA permission the method stops here, after the thread and reader are already
        // built. Nothing opens, and the permission is not requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            return
        }
        try {
            // The result comes back asynchronously through stateCallback on mainHandler. The
            // device can't be used before onOpened.
            mCameraManager?.openCamera(mCameraID.toString(), stateCallback, mainHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
            toast(R.string.takePreview)
        }

    }

    /**
     * A single instance, reused by every openCamera call that initCamera2 makes.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            mCameraDevice = camera
            // mCameraDevice must be assigned before this call, since takePreview reads it to build
            // the request and the session.
            takePreview()
        }

        override fun onDisconnected(camera: CameraDevice) {
            if (mCameraDevice != null) {
                mCameraDevice?.close()
                mCameraDevice = null
            }
        }

        override fun onError(camera: CameraDevice, error: Int) {

        }
    }

    private fun takePreview() {
        try {
            // The preview request targets only the SurfaceView surface. The session also includes
            // the reader surface, so later still requests can target it without rebuilding the
            // session.
            val previewRequestBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            val surface = mSurfaceHolder?.surface
            surface ?: let { toast(R.string.takePreview); return }
            previewRequestBuilder?.addTarget(surface)

            mCameraDevice?.createCaptureSession(listOf(mSurfaceHolder?.surface, mImageReader?.surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigureFailed(session: CameraCaptureSession) {

                        }

                        override fun onConfigured(session: CameraCaptureSession) {
                            // The device may be closed before configuration finishes, by a surface
                            // destroy or a disconnect. In that case the session is not stored and
                            // no preview starts.
                            if (null == mCameraDevice) {
                                return
                            }
                            mCameraCaptureSession = session
                            try {
                                // Continuous-picture autofocus and auto-flash exposure go on the
                                // repeating request. takePicture sets the same modes on its still.
                                previewRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                                previewRequestBuilder?.build()?.let { capture ->
                                    mCameraCaptureSession?.setRepeatingRequest(capture, null, childHandler)
                                }
                            } catch (e: CameraAccessException) {
                                toast(R.string.takePreview)
                            }
                        }
                    }, childHandler)
        } catch (e: CameraAccessException) {
            toast(R.string.takePreview)
        }

    }

    /**
     * The request goes into the existing session, and the JPEG arrives through the ImageReader
     * listener set up in initCamera2.
     */
    private fun takePicture() {
        if (mCameraDevice == null) {
            return
        }
        try {
            val mCaptureBuilder = mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            val surface = mImageReader?.surface
            surface ?: let { toast(R.string.takePicture); return }
            mCaptureBuilder?.addTarget(surface)
            mCaptureBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            mCaptureBuilder?.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            // The display rotation is looked up in ORIENTATIONS. For example, a portrait display
            // at ROTATION_0 gives JPEG_ORIENTATION 90.
            val rotation = windowManager.defaultDisplay.rotation
            mCaptureBuilder?.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS[rotation])
            val mCaptureRequest = mCaptureBuilder?.build()
            mCameraCaptureSession?.capture(mCaptureRequest, null, childHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun initListener() {
    }

    companion object {
        // Display rotation -> JPEG orientation
        private val ORIENTATIONS = SparseIntArray().apply {
            // Each value is 90 minus the display rotation in degrees, wrapped into 0 to 359. For
            // ROTATION_180, 90 − 180 = −90, which is stored as 270.
            append(Surface.ROTATION_0, 90)
            append(Surface.ROTATION_90, 0)
            append(Surface.ROTATION_180, 270)
            append(Surface.ROTATION_270, 180)
        }
    }
}
