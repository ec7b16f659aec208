package com.elmemex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.SurfaceHolder

import androidx.core.content.ContextCompat

/**
 * Live preview of camera "0" into a SurfaceView, the camera2 way CycleRulerActivity does it: it
 * opens when the surface is created and closes when it goes. open() does nothing without the
 * CAMERA permission; close() releases the camera and its thread.
 */
class CameraPreview(private val context: Context, private val holder: SurfaceHolder) : SurfaceHolder.Callback {

    /**
     * Camera and session callbacks are delivered here, on the same thread as close(). Checks of
     * wanted and cameraDevice therefore never race with close().
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var childThread: HandlerThread? = null
    private var childHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null

    /** True from open() to close(); a camera that opens after close() is closed at once. */
    private var wanted = false
    /**
     * Tracks whether the holder's surface exists now. resume() uses it because surfaceCreated is
     * not repeated for a surface that survived a pause.
     */
    private var surfaceReady = false

    init {
        // The screen stays on while this surface is shown.
        holder.setKeepScreenOn(true)
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        open()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        close()
    }

    /**
     * For onResume: when the surface outlived the pause, surfaceCreated will not come again.
     */
    fun resume() {
        if (surfaceReady) open()
    }

    fun open() {
        // A second open() is ignored until close(). This matters because resume() and
        // surfaceCreated can both call open().
        if (wanted) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            return
        }
        // This is set before openCamera so that onOpened sees it true, unless close() runs in
        // between.
        wanted = true
        val thread = HandlerThread("CameraPreview")
        thread.start()
        childThread = thread
        // The repeating preview request reports on this thread, not the main one.
        childHandler = Handler(thread.looper)
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The callbacks run on the main thread, like close(), so they never race with it.
            cameraManager.openCamera("0", stateCallback, mainHandler)
        } catch (e: Exception) {
            e.printStackTrace()
            // Resets wanted and frees the thread, so a later open() can try again.
            close()
        }
    }

    fun close() {
        // This is cleared first so that a camera opening after close() is closed in onOpened.
        wanted = false
        // The session is closed before the device that owns it.
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        childThread?.quitSafely()
        childThread = null
        childHandler = null
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            if (!wanted) {
                camera.close()
                return
            }
            cameraDevice = camera
            startPreview(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            // The field is cleared only if it still holds this camera. After close() it is already
            // null.
            if (cameraDevice == camera) cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            if (cameraDevice == camera) cameraDevice = null
        }
    }

    private fun startPreview(camera: CameraDevice) {
        val surface = holder.surface
        // The surface may be gone by the time the camera opens. The camera then stays open without
        // a preview until close().
        if (surface == null || !surface.isValid) return
        try {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera may have been closed while the session was being made.
                    if (cameraDevice != camera) return
                    captureSession = session
                    try {
                        // Autofocus is set on the same builder before each build of the repeating
                        // request.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        session.setRepeatingRequest(builder.build(), null, childHandler)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                }
            }, mainHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
