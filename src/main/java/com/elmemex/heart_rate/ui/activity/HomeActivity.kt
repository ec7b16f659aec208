/*
 * Hosts the main screen: a ViewPager whose four pages come from the FragmentView enum, with a tab
 * strip that takes each page's icon and title from the same enum. initView builds the adapter and
 * the tabs, then opens a bottom-sheet form when UserBean reports no stored user. initListener must
 * run after that adapter exists, because page changes look up the current fragment through it to
 * recolour the status bar. A result from the measurement screen can switch the pager to the second
 * page, and Back opens an exit dialog except on one channel.
 */
package com.elmemex.heart_rate.ui.activity

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elmemex.ad.ui.ExitDialog
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.toast
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.UserBean
import com.elmemex.heart_rate.ui.fragment.HeartRateFragment
import com.elmemex.heart_rate.ui.fragment.HeartRateTableFragment
import com.elmemex.heart_rate.ui.fragment.HistoryFragment
import com.elmemex.ui.fragment.RulerHomeFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.activity_home_heart.*

class HomeActivity : BaseActivity() {
    // Set in initView and read by getCurrentFragment; reading it before initView throws because it
    // is lateinit.
    private lateinit var viewPagerAdapter: MyViewPagerAdapter

    /**
     * 退出弹窗
     */
    private val exitDialog: ExitDialog by lazy {
        ExitDialog(this)
    }

    companion object {
        /**
         * Request code a caller must use when starting the measurement screen for a result;
         * onActivityResult reacts only to this value.
         */
        const val TO_MEASUREMENT_ACT_REQUEST = 1001
    }

    override fun getLayoutId(): Int = R.layout.activity_home_heart

    override fun initView() {
        // Page order is the enum's declaration order, so index 0 is heartRate and index 3 is
        // ruler; tabs and pages line up because both read values() in that same order.
        viewPagerAdapter =
            MyViewPagerAdapter(supportFragmentManager, FragmentView.values().map { it.fragment })
        viewPager.adapter = viewPagerAdapter
        // setupWithViewPager creates one tab per adapter page, so the loop below can index
        // values() by tab position.
        tabLayout.setupWithViewPager(viewPager)
        for (item in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(item)
            tab?.setIcon(ContextCompat.getDrawable(this, FragmentView.values()[item].drawableRes))
            tab?.setText(FragmentView.values()[item].title)
        }
        // The form appears only while no user is stored; closing it without saving leaves that
        // state as it was, so it appears again the next time initView runs.
        if (UserBean.getUserInfo() == null)
            showInputUserInfo()
        viewPager.pageMargin = FragmentView.values().size
    }

    override fun isActionBar(): Boolean {
        return false
    }

    override fun initListener() {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Checks the type of the instance the adapter returns, so the ruler page gets its
                // own status bar colour and every other page shares the base colour; init applies
                // the change.
                if (getCurrentFragment() is RulerHomeFragment) {
                    immersionBar.statusBarColor(R.color.them_ruler)
                    immersionBar.init()
                } else {
                    immersionBar.statusBarColor(R.color.them_base)
                    immersionBar.init()
                }
            }

        })
    }

    /**
     * 首次打开App需要再主页填写个人信息
     */
    private fun showInputUserInfo() {
        // A fresh dialog and form are built on each call.
        val mBottomSheetDialog = BottomSheetDialog(this)
        mBottomSheetDialog.setContentView(R.layout.dialog_user_info_heart)
        val down = mBottomSheetDialog.findViewById<ImageView>(R.id.down)
        val nickname = mBottomSheetDialog.findViewById<EditText>(R.id.nickname)
        val sexGroup = mBottomSheetDialog.findViewById<RadioGroup>(R.id.sexGroup)
        val age = mBottomSheetDialog.findViewById<EditText>(R.id.age)
        val weight = mBottomSheetDialog.findViewById<EditText>(R.id.weight)
        val height = mBottomSheetDialog.findViewById<EditText>(R.id.height)
        val inputOver = mBottomSheetDialog.findViewById<Button>(R.id.inputOver)
        mBottomSheetDialog.show()
        // One UserBean is filled per accepted press; a press with an empty nickname shows a toast
        // and keeps the dialog open.
        val user = UserBean()
        inputOver?.setOnClickListener {
            if (nickname?.text.isNullOrEmpty()) {
                toast(R.string.nicknameNotNull_heart)
                return@setOnClickListener
            }
            user.userName = nickname?.text.toString()
            // toIntOrNull and toFloatOrNull turn empty or non-numeric input into null instead of
            // throwing, e.g. age "abc" is stored as null while "25" becomes 25.
            user.age = age?.text.toString().toIntOrNull()
            user.height = height?.text.toString().toIntOrNull()
            user.weight = weight?.text.toString().toFloatOrNull()
            // With no radio checked the id matches neither branch, and isMen keeps the value
            // UserBean starts with.
            sexGroup?.run {
                when (checkedRadioButtonId) {
                    R.id.sexMen -> {
                        user.isMen = true
                    }
                    R.id.sexWomen -> {
                        user.isMen = false
                    }
                }
            }
            UserBean.saveUserInfo(user)
            mBottomSheetDialog.dismiss()
        }
        // Closing through this control saves nothing.
        down?.setOnClickListener {
            mBottomSheetDialog.dismiss()
        }
    }

    // Table describing each page: fragment class, tab icon selector and tab title string.
    enum class FragmentView(
        clazz: Class<out Fragment>,
        val drawableRes: Int,
        val title: Int
    ) {
        heartRate(
            HeartRateFragment::class.java,
            R.drawable.selector_home_heart_rate,
            R.string.measurement_heart
        ),
        heartRateTable(
            HeartRateTableFragment::class.java,
            R.drawable.selector_home_table,
            R.string.heartRateTable_heart
        ),
        history(
            HistoryFragment::class.java,
            R.drawable.selector_home_history,
            R.string.history_heart
        ),
        ruler(
            RulerHomeFragment::class.java,
            R.drawable.selector_home_history,
            R.string.ruler
        );

        /**
         * Each constant creates its fragment by reflection on first access and returns that same
         * instance afterwards, so the adapter and getCurrentFragment see one object per page;
         * newInstance needs a public no-argument constructor.
         */
        val fragment by lazy {
            clazz.newInstance()
        }
    }

    // Serves the prebuilt list by position; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the
    // visible page reaches the resumed state.
    class MyViewPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment>) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

    }

    private fun getCurrentFragment(): Fragment {
        return viewPagerAdapter.getItem(viewPager.currentItem)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code and MeasurementActivity.RESULT_CODE must both match, and the pager must
        // hold at least two child views, before it moves to index 1, the heartRateTable page.
        if (requestCode == TO_MEASUREMENT_ACT_REQUEST && resultCode == MeasurementActivity.RESULT_CODE && viewPager.childCount >= 2) {
            viewPager.currentItem = 1
        }
    }

    override fun onBackPressed() {
        // For every channel value other than the one compared here, Back shows the exit dialog
        // instead of closing; for that channel the default Back handling runs.
        if (BaseConstant.channel != "_anzhi")
            exitDialog.show()
        else
            super.onBackPressed()
    }
}
