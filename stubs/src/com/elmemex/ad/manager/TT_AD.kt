// Stand-in for the TT (穿山甲, Toutiao / Pangle) ad SDK, not the SDK itself: the SDK can't be had
// here, so this only puts a labelled orange placeholder view into the container.
package com.elmemex.ad.manager

class TT_AD : PlaceholderAd("穿山甲广告 (stand-in)", "#FB8C00", VIEW_TAG) {
    companion object {
        /**
         * Tag of the placeholder view, for findViewWithTag.
         */
        const val VIEW_TAG = "TT_AD"
    }
}
