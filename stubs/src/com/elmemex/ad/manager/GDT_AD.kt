// Stand-in for the GDT (广点通, Tencent) ad SDK, not the SDK itself: the SDK can't be had here, so
// this only puts a labelled placeholder view into the container.
package com.elmemex.ad.manager

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class GDT_AD {
    companion object {
        /**
         * Tag of the placeholder view, for findViewWithTag.
         */
        const val VIEW_TAG = "GDT_AD"
    }

    private var activity: Activity? = null
    private val shownViews = ArrayList<View>()

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Adds a placeholder ad of [kind] ("banner" or "native_ad", also its content description) to
     * [container]: a blue view, 50 dp high for a banner, else 120 dp.
     */
    fun showAd(container: ViewGroup, kind: String) {
        val context = activity ?: container.context
        val view = TextView(context).apply {
            text = "广点通广告 (stand-in)"
            tag = VIEW_TAG
            contentDescription = kind
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1E88E5"))
        }
        val height = if (kind == "banner") 50 else 120
        container.addView(
            view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (height * context.resources.displayMetrics.density).toInt()
            )
        )
        shownViews.add(view)
    }

    /**
     * Removes every placeholder this instance added.
     */
    fun destroy() {
        shownViews.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        shownViews.clear()
    }
}
