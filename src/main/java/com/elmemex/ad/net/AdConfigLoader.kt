package com.elmemex.ad.net

import android.content.pm.PackageManager
import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.SPUtil
import com.elmemex.base_library.utils.eLog
import com.elmemex.base_library.utils.iLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Fetches the ad config from AdService and caches each page's slot as JSON in SPUtil under the
 * slot's field name, where AdController and SettingActivity read it.
 */
object AdConfigLoader {
    private const val TAG = "AdConfigLoader"
    private const val BASE_URL_KEY = "AD_BASE_URL"
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    /**
     * Overrides the manifest's AD_BASE_URL when set (tests point it at a MockWebServer).
     */
    var baseUrl: String? = null

    /**
     * [done] runs on the main thread once, after success or failure alike (failures are only
     * logged). Disposing the result drops the callback.
     */
    fun load(done: () -> Unit): Disposable {
        val app = BaseConstant.application
        val pm = app.packageManager
        // Lookup order is the baseUrl field, then the manifest meta-data, then the local default.
        // Retrofit requires the URL to end in "/".
        val url = baseUrl
            ?: pm.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(BASE_URL_KEY)
            ?: DEFAULT_BASE_URL
        // A new service is built on each load, so a changed baseUrl takes effect on the next call.
        val service = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(AdService::class.java)
        return service.getADConfig(
            name = app.applicationInfo.loadLabel(pm).toString(),
            chanel = BaseConstant.channel,
            version = pm.getPackageInfo(app.packageName, 0).versionName ?: ""
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                iLog("ad config: $it", TAG)
                // A null data leaves every earlier cached slot as it was. done waits for
                // completion, so it runs after save.
                it.data?.also { page -> save(page) }
            }, {
                // The error path skips save, keeping the old cache, and still calls done so the
                // caller can go on.
                eLog("ad config failed: $it", TAG)
                done()
            }, {
                done()
            })
    }

    private fun save(page: AdPage) {
        // Each key is the property name, e.g. "start_page". A null slot is not written, so its
        // older value stays.
        listOf(
            AdPage::start_page, AdPage::exit_page, AdPage::decibel_meter, AdPage::heart_rate,
            AdPage::ruler, AdPage::setting_page, AdPage::history, AdPage::heart_rate_measurement
        ).forEach { slot ->
            slot.get(page)?.also { SPUtil.getInstance().putString(slot.name, GsonUtils.toJson(it)) }
        }
    }
}
