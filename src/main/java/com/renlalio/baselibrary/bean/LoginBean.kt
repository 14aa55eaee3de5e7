package com.renlalio.baselibrary.bean

import androidx.lifecycle.MutableLiveData
import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject

/**
 * The signed-in user, as the account server returns it. [liveData] holds null when nobody is
 * signed in; the user's JSON is kept in [SPUtil] so that it lasts across starts.
 */
data class LoginBean(
    val id: Long,
    val vip: Int,
    val mobile: String?,
    val password: String?,
    val openid: String?,
    val type: String?
) {
    companion object {
        private const val USER_KEY = "login_user"

        val liveData = MutableLiveData(parse(SPUtil.getInstance().getString(USER_KEY)))

        /** Stores and publishes the user in [json]; "" signs out. */
        fun updateUserInfo(json: String) {
            SPUtil.getInstance().putString(USER_KEY, json)
            liveData.value = parse(json)
        }

        private fun parse(json: String?): LoginBean? {
            if (json.isNullOrBlank()) return null
            return JSONObject(json).run {
                LoginBean(
                    getLong("id"),
                    optInt("vip"),
                    optString("mobile").ifEmpty { null },
                    optString("password").ifEmpty { null },
                    optString("openid").ifEmpty { null },
                    optString("type").ifEmpty { null }
                )
            }
        }
    }
}
