package com.renlalio.baselibrary

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.renlalio.baselibrary.bean.LoginBean

object BaseConstant {

    const val iv = "YOUR_IV_HERE_16B"
    const val key = "YOUR_KEY_HERE_16"

    const val encrypt1 = "K74U8ZZdVFBb7q5Lpb7J9gqsV50lFsnmbzH+pNnK2EY="
    const val encrypt2 = "t/v/+8IIDd0dcgTT1J1Ssd6qUigs+IjaWmSu9YBl/U0="

    /** The app's server: accounts, ad config and sound clips. A host may point it elsewhere. */
    var serverUrl = "http://203.0.113.10:8080"
    /** WeChat's open API, where a sign-in code is exchanged for a token. */
    var wechatUrl = "https://api.weixin.qq.com"

    var homeActivityCls: Class<out Activity>? = null
    var splashActivityCls: Class<out Activity>? = null
    var splashAdActivityCls: Class<out Activity>? = null

    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Read once when the object is first touched, so BaseConstant must not be used before
     * BaseApplication.onCreate sets context.
     */
    val context: Context = BaseApplication.context
    val packageName: String by lazy { context.packageName }
    /**
     * Falls back to "um" when the CHANNEL meta-data is missing.
     */
    val channel: String by lazy { context.packageManager
        .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        .metaData.getString("CHANNEL", "um") ?: "um" }

    /** VIP 用户不显示广告 */
    var isNoAd: Boolean = (LoginBean.liveData.value?.vip ?: 0) > 0
}
