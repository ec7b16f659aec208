package com.elmemex.ad.net

class StatusBean {
    var status: Boolean = false//广告状态
    var times: Long = 0//广告最大点击次数
    /**
     * Counts are whole numbers starting at zero; zero is the default when a field is absent.
     */
    var change_times: Long = 0//套广告最大替循环次数
    var ad_origin: String= ""
    var ad_percent: String = ""//点击 view 的比例
}
