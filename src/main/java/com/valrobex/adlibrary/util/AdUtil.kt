/*
 * Fetches the ad configuration with a Volley GET request and writes the fields of the JSON answer
 * into SPUtil. askADConfig builds the URL and queues the request. When the answer arrives, the
 * shared listener saves the settings, and LifecycleCallbacks reads them on later returns to the
 * foreground.
 */
package com.valrobex.adlibrary.util

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import org.json.JSONObject

/**
 * Shared by every request; the answer's ad settings are stored for the screens that read them.
 */
object AdUtil {
    /**
     * Missing keys fall back to false for both flags and to 5 for ad_spread_period, which
     * LifecycleCallbacks reads as a number of seconds.
     */
    private val askADConfigResponseListener = Response.Listener<JSONObject> {
        SPUtil.getInstance().putBoolean("ad_splash_status", it.optBoolean("ad_splash_status"))
            .putInt("ad_spread_period", it.optInt("ad_spread_period", 5))
            .putBoolean("IsShowAD", it.optBoolean("IsShowAD"))
    }

    /**
     * The queue is built on the first askADConfig call, so BaseConstant.context must be set by
     * then.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(BaseConstant.context) }

    /**
     * 广告数据请求
     */
   fun askADConfig(
        version: String = BaseConstant.context.packageManager.getPackageInfo(
            BaseConstant.context.packageName,
            0
        ).versionName,
        channel: String = BaseConstant.channel,
        name: String = BaseConstant.context.packageName
    ) {
        // The defaults are read again on each call; for example, name com.a, version 1.2 and
        // channel x give serverUrl, then the path, then ?name=com.a&version=1.2&channel=x.
        val url = StringBuilder(BaseConstant.serverUrl).append("/ytkapplicaton/anYouHuafanyi")
            .append("?name=$name")
            .append("&version=$version")
            .append("&channel=$channel")
            .toString()
        eLog(this,url,"广告url")
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.GET, url, null, askADConfigResponseListener, AdConfigErrorListener)
        // Every call shares one request queue.
        requestQueue.add(jsonObjectRequest)
    }

}
