/*
 * Handles the WeChat SDK callback for a sign-in request and turns an approved one into an app
 * login. onCreate passes the launching intent to the SDK, which calls back onReq or onResp with
 * this activity as handler. On approval, the auth code is exchanged for a token. The token's
 * openid is then registered, and the same openid is logged in. Each step runs only from the
 * previous step's success callback, and outcomes close the activity with finish, usually after a
 * toast.
 */
package com.gartavan.gouyufanyi.wxapi

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class WXEntryActivity : ComponentActivity(), IWXAPIEventHandler {

    /**
     * Created on first use, so RegisterLogin receives the fully constructed activity; the token,
     * register and login steps all share this one instance.
     */
    private val registerLogin by lazy {
        RegisterLogin(this)
    }

    init {
        iLog("微信回调成功")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent) // 状态栏颜色
            .statusBarDarkFont(true) // 状态栏字体是深色
            .init()
        // handleIntent reads the callback data carried by the intent and dispatches it to onReq or
        // onResp below.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        iLog("微信回调onReq()方法")
    }

    override fun onResp(baseResp: BaseResp?) {
        if(baseResp != null) {
            // Denied, cancelled and any other result code close the activity with only a log line;
            // only ERR_OK goes on to the network.
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    eLog("用户拒绝授权")
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    eLog("用户取消授权")
                    finish()
                }
                BaseResp.ErrCode.ERR_OK -> {
                    eLog("用户同意授权")
                    // 获取 code
                    val code = (baseResp as SendAuth.Resp).code
                    // The first lambda receives the token and the second handles a failed
                    // exchange; both end in finish.
                    registerLogin.getWechatAccessToken(code, { token ->
                        token.openid?.let {
                            // Registration is keyed by the openid, so a token without one falls
                            // through to the failure toast instead.
                            doWechatRegister(it)
                            finish()
                        } ?: run {
                            toast(this@WXEntryActivity,"登录失败")
                            finish()
                        }
                    }, {
                        // 获取 token 失败
                        toast(this@WXEntryActivity,"登录失败")
                        finish()
                    })
                }
                else -> {
                    finish()
                }
            }
        }

    }

    /** 调用注册 */
    private fun doWechatRegister(openId:String){
        registerLogin.thirdRegister(
            openId,
            "0",
            {
                // Both ret 200 and ret 700 continue to login with the same openId. Any other ret
                // is a failed registration.
                if(it.ret == 200){
                    doWechatLogin(openId)
                }else if(it.ret == 700){
                    doWechatLogin(openId)
                }else{
                    toast(this@WXEntryActivity,"注册失败")
                }
            },
            {
                toast(this@WXEntryActivity,"注册失败")
                finish()
            }
        )
    }

    /** 登录 */
    private fun doWechatLogin(openId:String){
        // Passes the same "0" argument that thirdRegister received for this openid.
        registerLogin.doThirdlyLogin(
            openId,
            "0",
            {
                toast(this@WXEntryActivity,"登录成功")
                finish()
            },
            {
                toast(this@WXEntryActivity,"登录失败")
                finish()
            }
        )
    }

}
