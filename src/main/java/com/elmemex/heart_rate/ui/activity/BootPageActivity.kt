/*
 * Shows a three-page swipeable intro whose pages are inflated once and served by an inner
 * PagerAdapter. A page-change listener shows the enter button on the last page and the radio
 * indicator on earlier pages, checking the button for the current page. The HOME_EXIST extra, read
 * in initView, decides whether the button also starts the home screen.
 */
package com.elmemex.heart_rate.ui.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elmemex.base_library.ActivityEntrance
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.heart_rate.R
import kotlinx.android.synthetic.main.activity_boot_page_heart.*

class BootPageActivity : BaseActivity() {
    companion object {
        /**
         * Boolean intent extra key. When true, the enter button only finishes this activity and
         * does not start home.
         */
        const val HOME_EXIST = "HOME_EXIST"
    }

    private var isFromSetting = false

    override fun getLayoutId(): Int {
        return R.layout.activity_boot_page_heart
    }

    private val itemViews = ArrayList<View>()

    override fun initView() {
        val mInflater = LayoutInflater.from(this)
        // Inflated with a null parent so the adapter can attach each view to the pager itself. The
        // order of these adds is the page order.
        itemViews.add(mInflater.inflate(R.layout.item_boot_page_heart1, null))
        itemViews.add(mInflater.inflate(R.layout.item_boot_page_heart2, null))
        itemViews.add(mInflater.inflate(R.layout.item_boot_page_heart3, null))
        isFromSetting = intent.getBooleanExtra(HOME_EXIST, false)
        if (isFromSetting)
            goToHome.setText(R.string.know_heart)
        viewPager.adapter = MyPagerAdapter()
    }

    override fun initListener() {
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Last page shows the enter button instead of the page indicator
                if (position == (viewPager.adapter?.count ?: 0) - 1) {
                    if (goToHome.visibility != View.VISIBLE) {
                        goToHome.visibility = View.VISIBLE
                        radioGroup.visibility = View.GONE
                    }
                } else {
                    if (radioGroup.visibility != View.VISIBLE) {
                        radioGroup.visibility = View.VISIBLE
                        goToHome.visibility = View.GONE
                    }
                    // Keeps getChildAt in range if the indicator has fewer buttons than pages.
                    if (position < radioGroup.childCount)
                        (radioGroup.getChildAt(position) as? RadioButton)?.isChecked = true
                }
            }
        })
        goToHome.setOnClickListener {
            // When HOME_EXIST was true, home is not started. In both cases this intro closes.
            if (!isFromSetting)
                startActivity(Intent(this, ActivityEntrance.HomeActivity.cls))
            finish()
        }
    }

    override fun isActionBar(): Boolean {
        return false
    }

    inner class MyPagerAdapter : PagerAdapter() {

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * Returns the cached view for this position, which is both the page content and the key
         * the pager later passes to isViewFromObject and destroyItem.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val mPagerItemView = itemViews[position]
            container.addView(mPagerItemView)
            return mPagerItemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if (obj is View) {
                container.removeView(obj)
            }
        }

        override fun getCount(): Int {
            // Hard-coded to match the three views added in initView, since instantiateItem indexes
            // itemViews by position.
            return 3
        }
    }
}
