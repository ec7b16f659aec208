package com.elmemex.ad.manager

object AD {
    /**
     * The ad networks; the names are the ones used in the config's ad_origin ("toutiao_gdt").
     */
    enum class AdOrigin {
        /**
         * Matched exactly, case included, against each "_"-separated token of ad_origin.
         */
        toutiao, gdt
    }
}
