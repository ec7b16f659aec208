/*
 * Declares the Retrofit GET request that fetches the ad configuration as an RxJava Observable of
 * AdsConfig, sending name, channel and version as query parameters.
 */
package com.elmemex.ad.net

import com.elmemex.base_library.utils.BaseConstant
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface AdService {
    @GET
    fun getADConfig(
        @Url url: String = getPath(),
        @Query("name") name: String,
        @Query("channel") chanel: String,
        @Query("version") version: String
    ):
            Observable<AdsConfig>

    companion object {
        // The path depends on the running app: only "com.feisu.xinlv" gets the Vivo-suffixed path,
        // and every other package gets the shared one.
        private fun getPath(): String {
            return when (BaseConstant.application.packageName) {
                "com.feisu.xinlv" -> "/ytkapplicaton/anxinlvjianceyiVivo"
                else -> "/ytkapplicaton/anxinlvjianceyi"
            }
        }
    }
}
