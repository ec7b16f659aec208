package com.elmemex.ad.net

/**
 * One page's ad settings, one StatusBean per ad kind; a null kind means no ad of that kind.
 */
class TypeBean {
    /**
     * Field names must match the config's JSON keys for Gson.
     */
    var banner: StatusBean? = null//横幅
    var native_ad: StatusBean? = null//原生
    var incentive_video: StatusBean? = null//激励视频
}
