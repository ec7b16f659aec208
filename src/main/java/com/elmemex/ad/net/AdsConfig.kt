/*
 * Wraps the AdPage ad configuration payload in a BaseNetBean response.
 */
package com.elmemex.ad.net

/**
 * 广告配置文件
 */
class AdsConfig : BaseNetBean() {
    var data: AdPage? = null
    override fun toString(): String {
        return "AdsConfig(data=$data)"
    }
}
