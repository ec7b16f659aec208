/*
 * Shows the activity_ruler2 layout under the ruler title, using the ruler status-bar colour.
 */
package com.elmemex.ui.activity

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.ruler.R

/**
 * 尺子：按屏幕 dpi 画出的毫米刻度尺（RulerView）。
 */
class RulerActivity2 : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_ruler2
    }

    override fun initView() {
        setContentText(R.string.toolRuler_ruler)
    }

    override fun initListener() {
    }

    override fun getStatusBarColor() = R.color.them_ruler
}
