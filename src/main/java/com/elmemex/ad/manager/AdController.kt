package com.elmemex.ad.manager

import android.app.Activity
import android.view.ViewGroup
import com.elmemex.ad.net.GsonUtils
import com.elmemex.ad.net.StatusBean
import com.elmemex.ad.net.TypeBean
import com.elmemex.base_library.utils.SPUtil
import kotlin.random.Random

/**
 * Shows one page's ads from the config cached under [pageKey] (an AdPage field name): the plain
 * container gets the native_ad kind, the banner container the banner kind.
 */
class AdController private constructor(
    private val activity: Activity,
    private val pageKey: String,
    private val container: ViewGroup?,
    private val bannerContainer: ViewGroup?
) {
    companion object {
        const val NATIVE_AD = "native_ad"
        const val BANNER = "banner"
    }

    /**
     * Created on first use and reused by later shows, so destroy reaches only the networks this
     * controller actually used.
     */
    private var gdt: GDT_AD? = null
    private var tt: TT_AD? = null

    class Builder(private val activity: Activity, private val pageKey: String) {
        private var container: ViewGroup? = null
        private var bannerContainer: ViewGroup? = null

        fun setContainer(view: ViewGroup?): Builder {
            container = view
            return this
        }

        fun setBannerContainer(view: ViewGroup?): Builder {
            bannerContainer = view
            return this
        }

        fun create(): AdController = AdController(activity, pageKey, container, bannerContainer)
    }

    /**
     * Shows nothing when the page has no cached config or the kind is off.
     */
    fun show() {
        // A malformed cached entry also parses to null and shows nothing.
        val typeBean =
            GsonUtils.parseObject(SPUtil.getInstance().getString(pageKey), TypeBean::class.java)
                ?: return
        container?.also { show(it, typeBean.native_ad, NATIVE_AD) }
        bannerContainer?.also { show(it, typeBean.banner, BANNER) }
    }

    private fun show(view: ViewGroup, bean: StatusBean?, kind: String) {
        if (bean == null || !bean.status) return
        // A null origin matches neither branch, so this kind shows nothing.
        when (pickOrigin(bean)) {
            AD.AdOrigin.toutiao.name -> {
                val ad = tt ?: TT_AD().also { it.setActivity(activity); tt = it }
                ad.showAd(view, kind)
            }
            AD.AdOrigin.gdt.name -> {
                val ad = gdt ?: GDT_AD().also { it.setActivity(activity); gdt = it }
                ad.showAd(view, kind)
            }
        }
    }

    /**
     * Origins and percents are "_"-separated lists paired by position ("toutiao_gdt", "30_70");
     * the origin is drawn at random by those weights. Without any usable percent the first known
     * origin is taken; null when no origin is known.
     */
    private fun pickOrigin(bean: StatusBean): String? {
        val percents = bean.ad_percent.split("_")
        val names = AD.AdOrigin.values().map { it.name }
        val weighted = bean.ad_origin.split("_").mapIndexedNotNull { index, origin ->
            if (origin in names) {
                // A missing, non-numeric or negative percent counts as 0, so that origin is never
                // drawn unless every weight is 0.
                origin to (percents.getOrNull(index)?.trim()?.toIntOrNull() ?: 0).coerceAtLeast(0)
            } else null
        }
        if (weighted.isEmpty()) return null
        val total = weighted.sumOf { it.second }
        if (total <= 0) return weighted.first().first
        // With weights 30 and 70, rest is 0..99: 0..29 picks the first origin and 30..99 the
        // second.
        var rest = Random.nextInt(total)
        for ((origin, weight) in weighted) {
            if (rest < weight) return origin
            rest -= weight
        }
        return null
    }

    /**
     * Removes the ad views this controller added.
     */
    fun destroy() {
        gdt?.destroy()
        tt?.destroy()
    }
}
