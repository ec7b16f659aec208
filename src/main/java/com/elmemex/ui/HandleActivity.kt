package com.elmemex.ui

import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.ruler.R
import com.elmemex.ui.view.MarkView

/**
 * 标记测量：相机预览上点按放置标记，显示最后两个标记之间在屏幕上的距离（毫米，按屏幕 dpi 换算）。
 */
class HandleActivity : BaseActivity() {

    private var cameraPreview: CameraPreview? = null
    private var surfaceReady = false

    override fun getLayoutId(): Int {
        return R.layout.activity_handle
    }

    override fun initView() {
        setContentText(R.string.toolMark_ruler)
        setLeftIcon { finish() }
        val holder = findViewById<SurfaceView>(R.id.surface_camera).holder
        holder.setKeepScreenOn(true)
        cameraPreview = CameraPreview(this, holder)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                cameraPreview?.open()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
                cameraPreview?.close()
            }
        })
    }

    override fun initListener() {
        findViewById<MarkView>(R.id.markView).onDistanceChanged = { mm ->
            findViewById<TextView>(R.id.markDistanceText).text = getString(R.string.markValue_ruler, mm)
        }
    }

    override fun getStatusBarColor() = R.color.them_ruler

    override fun onResume() {
        super.onResume()
        // When the surface outlived the pause, surfaceCreated will not come again.
        if (surfaceReady) cameraPreview?.open()
    }

    override fun onPause() {
        super.onPause()
        cameraPreview?.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraPreview?.close()
    }
}
