// Stand-in for the GDT (广点通, Tencent) ad SDK, not the SDK itself: the SDK can't be had here, so
// this only puts a labelled blue placeholder view into the container.
package com.elmemex.ad.manager

class GDT_AD : PlaceholderAd("广点通广告 (stand-in)", "#1E88E5", VIEW_TAG) {
    companion object {
        /**
         * Tag of the placeholder view, for findViewWithTag.
         */
        const val VIEW_TAG = "GDT_AD"
    }
}
