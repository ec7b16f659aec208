/*
 * Models the ad configuration that AdsConfig carries in its data field. Each nullable TypeBean
 * property holds the settings for one screen's ad slot, and the nested Advertisement_ holds the
 * app and slot identifiers. Every property is mutable, so a parser can fill in only the keys it
 * receives.
 */
package com.elmemex.ad.net

class AdPage {
    var start_page: TypeBean? = null//启动页
    var exit_page: TypeBean? = null//退出页
    var decibel_meter: TypeBean? = null//分贝仪
    var heart_rate: TypeBean? = null//心率仪（心率检测）
    var ruler: TypeBean? = null//尺子
    var setting_page: TypeBean? = null//设置页
    var history: TypeBean? = null //插屏
    var heart_rate_measurement: TypeBean? = null //心率测试页（历史记录底下的列表广告位）
    var Advertisement: Advertisement_? = null


    /**
     * Each identifier starts with a fixed string, so an instance created without these values
     * still has non-null keys.
     */
    class Advertisement_ {
        var kTouTiaoAppKey: String="TOUTIAO_APP_ID";//头条key
        var kTouTiaoKaiPing: String="TOUTIAO_SPLASH_ID";//自定义开屏id
        var kTouTiaoBannerKey: String="TOUTIAO_BANNER_ID";//自定义横幅id
        var kTouTiaoChaPingKey: String="TOUTIAO_INTERSTITIAL_ID";//自定义插屏id
        var kTouTiaoJiLiKey: String="TOUTIAO_REWARD_ID";//自定义激励id
        var kTouTiaoSeniorKey: String="TOUTIAO_NATIVE_ID";//自定义原生id

        var kGDTMobSDKAppKey: String="GDT_APP_ID";//广电通key
        var kGDTMobSDKChaPingKey: String="GDT_INTERSTITIAL_ID";//广电通插屏id
        var kGDTMobSDKKaiPingKey: String="GDT_SPLASH_ID";//广电通开屏id
        var kGDTMobSDKBannerKey: String="GDT_BANNER_ID";//广电通横幅id
        var kGDTMobSDKNativeKey: String="GDT_NATIVE_ID";//广电通原生id
        var kGDTMobSDKJiLiKey: String="GDT_REWARD_ID";//广电通激励id
    }
}
