/*
 * Shows a camera preview under a MarkView and writes the millimetre distance the view reports into
 * markDistanceText. The preview opens through its surface callback or through resume(). It closes
 * on pause and again on destroy, where close() finds nothing left to release.
 */
package com.elmemex.ui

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

    override fun getLayoutId(): Int {
        return R.layout.activity_handle
    }

    override fun initView() {
        setContentText(R.string.toolMark_ruler)
        cameraPreview = CameraPreview(this, findViewById<SurfaceView>(R.id.surface_camera).holder)
    }

    override fun initListener() {
        // Runs after each mark from the second one on, with the distance between the last two
        // marks.
        findViewById<MarkView>(R.id.markView).onDistanceChanged = { mm ->
            findViewById<TextView>(R.id.markDistanceText).text = getString(R.string.markValue_ruler, mm)
        }
    }

    override fun getStatusBarColor() = R.color.them_ruler

    override fun onResume() {
        super.onResume()
        cameraPreview?.resume()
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
