package com.elmemex.heart_rate.bean

import com.elmemex.base_library.utils.SPUtil
import com.google.gson.Gson

/**
 * 用户信息，以 JSON 保存在 SPUtil 中
 */
data class UserBean(
    var userName: String? = null,
    var age: Int? = null,
    var height: Int? = null,
    var weight: Float? = null,
    var isMen: Boolean = true
) {
    companion object {
        private const val KEY = "user_info"

        // The JSON the cached user was read from or saved as; a different stored JSON (for
        // example cleared storage) is read again.
        private var cacheJson: String? = null
        private var cacheUser: UserBean? = null

        /**
         * Hands out the same object while the stored info is unchanged, so an edit saved in one
         * screen shows in another that holds it; null when nothing was saved.
         */
        fun getUserInfo(): UserBean? {
            val json = SPUtil.getInstance().getString(KEY)
            if (json != cacheJson) {
                cacheJson = json
                // An empty stored string counts as no user, like a missing one.
                cacheUser = if (json.isNullOrEmpty()) null else Gson().fromJson(json, UserBean::class.java)
            }
            return cacheUser
        }

        fun saveUserInfo(user: UserBean) {
            val json = Gson().toJson(user)
            cacheJson = json
            // The cache is set before the write, so a read right after returns this same object.
            cacheUser = user
            SPUtil.getInstance().putString(KEY, json)
        }
    }
}
