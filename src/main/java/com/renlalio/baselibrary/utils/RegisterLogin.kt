package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.LoginBean
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The account calls to the app's server ([BaseConstant.serverUrl]) and WeChat's token exchange.
 * Every callback runs on the main thread. A sign-in that succeeds updates [LoginBean].
 */
class RegisterLogin(context: Context) {

    /** A server answer: [ret] 200 is success, [data] its payload as text. */
    data class ResultBean(val ret: Int, val msg: String?, val data: String?)

    /** WeChat's answer to a sign-in code; [openid] names the WeChat user. */
    data class WechatToken(val openid: String?)

    companion object {
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET"
        private val client = OkHttpClient()
    }

    /**
     * Signs in with phone and password. [isRegister] marks an account known to be registered,
     * signed in again to refresh it; the request is the same.
     */
    fun loginPhone(
        phone: String,
        password: String,
        successFun: (String) -> Unit,
        failFun: (String) -> Unit,
        isRegister: Boolean = false
    ) = signIn("/user/login", mapOf("mobile" to phone, "password" to password), password, successFun, failFun)

    /** Signs in a QQ ("1") or WeChat ("0") account by its open id. */
    fun doThirdlyLogin(
        thirdlyId: String,
        type: String,
        successFun: (String) -> Unit,
        failFun: (String) -> Unit
    ) = signIn("/user/thirdLogin", mapOf("openid" to thirdlyId, "type" to type), null, successFun, failFun)

    /** Asks the server to send a code to [phone]; success only when the server sent it. */
    fun requestVerificationCode(phone: String, successFun: () -> Unit, failFun: (String) -> Unit) =
        post("/user/code", mapOf("mobile" to phone), { text ->
            result(text, failFun) { if (it.ret == 200) successFun() else failFun(it.msg ?: "") }
        }, failFun)

    /** Registers [phone]; [successFun] gets the server's JSON answer, which may be a refusal. */
    fun registerPhone(phone: String, password: String, code: String, successFun: (String) -> Unit, failFun: (String) -> Unit) =
        post("/user/register", mapOf("mobile" to phone, "password" to password, "code" to code), successFun, failFun)

    /** Sets a new password for [phone]; [successFun] gets the server's JSON answer. */
    fun modifyPassword(phone: String, password: String, code: String, successFun: (String) -> Unit, failFun: (String) -> Unit) =
        post("/user/password", mapOf("mobile" to phone, "password" to password, "code" to code), successFun, failFun)

    /** Deletes the account [id]; [successFun] gets the server's JSON answer. */
    fun writeOff(id: Long, successFun: (String) -> Unit, failFun: (String) -> Unit) =
        post("/user/writeOff", mapOf("id" to id.toString()), successFun, failFun)

    /** [successFun] gets data "1" when the third-party account exists, "0" when not. */
    fun checkRegister(openId: String, type: String, successFun: (ResultBean) -> Unit, failFun: (String) -> Unit) =
        post("/user/checkRegister", mapOf("openid" to openId, "type" to type), { text ->
            result(text, failFun, successFun)
        }, failFun)

    /** Registers a third-party account; ret 700 means it is already there. */
    fun thirdRegister(openId: String, type: String, successFun: (ResultBean) -> Unit, failFun: (String) -> Unit) =
        post("/user/thirdRegister", mapOf("openid" to openId, "type" to type), { text ->
            result(text, failFun, successFun)
        }, failFun)

    /** Exchanges a WeChat sign-in code for a token at [BaseConstant.wechatUrl]. */
    fun getWechatAccessToken(code: String, successFun: (WechatToken) -> Unit, failFun: (String) -> Unit) {
        val url = "${BaseConstant.wechatUrl}/sns/oauth2/access_token".toHttpUrl().newBuilder()
            .addQueryParameter("appid", WECHAT_APP_ID)
            .addQueryParameter("secret", WECHAT_APP_SECRET)
            .addQueryParameter("code", code)
            .addQueryParameter("grant_type", "authorization_code")
            .build()
        enqueue(Request.Builder().url(url).build(), { text ->
            try {
                val json = JSONObject(text)
                if (json.has("openid")) {
                    successFun(WechatToken(json.getString("openid")))
                } else failFun(json.optString("errmsg"))
            } catch (e: Exception) {
                failFun("服务器异常")
            }
        }, failFun)
    }

    private fun signIn(
        path: String,
        form: Map<String, String>,
        password: String?,
        successFun: (String) -> Unit,
        failFun: (String) -> Unit
    ) = post(path, form, { text ->
        try {
            val json = JSONObject(text)
            if (json.optInt("ret") == 200) {
                val user = json.getJSONObject("data")
                password?.let { user.put("password", it) }
                LoginBean.updateUserInfo(user.toString())
                successFun(text)
            } else failFun(json.optString("msg"))
        } catch (e: Exception) {
            failFun("服务器异常")
        }
    }, failFun)

    private fun result(text: String, failFun: (String) -> Unit, use: (ResultBean) -> Unit) {
        val bean = try {
            JSONObject(text).run { ResultBean(optInt("ret"), optString("msg"), optString("data")) }
        } catch (e: Exception) {
            failFun("服务器异常")
            return
        }
        use(bean)
    }

    private fun post(path: String, form: Map<String, String>, successFun: (String) -> Unit, failFun: (String) -> Unit) {
        val body = FormBody.Builder().apply { form.forEach { (key, value) -> add(key, value) } }.build()
        enqueue(Request.Builder().url(BaseConstant.serverUrl + path).post(body).build(), successFun, failFun)
    }

    private fun enqueue(request: Request, successFun: (String) -> Unit, failFun: (String) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                eLog(e.toString(), request.url.encodedPath)
                BaseConstant.mainHandler.post { failFun("网络连接失败") }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = try {
                    response.use { if (it.isSuccessful) it.body?.string() else null }
                } catch (e: IOException) {
                    null
                }
                BaseConstant.mainHandler.post { if (text == null) failFun("服务器异常") else successFun(text) }
            }
        })
    }
}
