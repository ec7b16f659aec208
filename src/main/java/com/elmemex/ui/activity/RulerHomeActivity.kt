/*
 * Hosts RulerHomeFragment in rulerHomeContainer and turns off the base activity's action bar.
 */
package com.elmemex.ui.activity

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.ruler.R
import com.elmemex.ui.fragment.RulerHomeFragment

/**
 * 工具箱页面：只承载 RulerHomeFragment，标题栏由 Fragment 自己提供。
 */
class RulerHomeActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_ruler_home
    }

    override fun isActionBar() = false

    override fun initView() {
        // After a recreation the fragment manager has already restored the fragment.
        if (supportFragmentManager.findFragmentById(R.id.rulerHomeContainer) == null) {
            // commit() schedules the transaction, so the fragment appears once the main thread
            // runs it.
            supportFragmentManager.beginTransaction()
                .add(R.id.rulerHomeContainer, RulerHomeFragment())
                .commit()
        }
    }

    override fun initListener() {
    }

    override fun getStatusBarColor() = R.color.them_ruler
}
