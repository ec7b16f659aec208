// Shared body of the two ad SDK stand-ins (GDT_AD, TT_AD), not an SDK: the SDKs can't be had
// here, so an "ad" is a labelled placeholder view put into the container.
package com.elmemex.ad.manager

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

open class PlaceholderAd(private val label: String, private val color: String, private val viewTag: String) {
    private var activity: Activity? = null
    private val shownViews = ArrayList<View>()

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Adds a placeholder ad of [kind] ("banner" or "native_ad", also its content description) to
     * [container]: 50 dp high for a banner, else 120 dp.
     */
    fun showAd(container: ViewGroup, kind: String) {
        val context = activity ?: container.context
        val view = TextView(context).apply {
            text = label
            tag = viewTag
            contentDescription = kind
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor(color))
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
