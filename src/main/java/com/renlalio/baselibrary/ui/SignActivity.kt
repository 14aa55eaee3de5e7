/*
 * Runs a sign-in screen offering phone-and-password login plus QQ and WeChat login, with every
 * route gated on the agreement checkbox. Phone login and all QQ steps go through one shared
 * RegisterLogin helper. The QQ route chains Tencent login, then checkRegister, then either
 * thirdRegister followed by doThirdlyLogin, or doThirdlyLogin directly, and keeps the QQ open id
 * in a field between those steps. The WeChat button only sends an auth request through the WeChat
 * SDK. The screen closes when LoginBean.liveData emits a non-null value, first opening
 * OpenMemberActivity when vip is 0.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject

class SignActivity : AppCompatActivity(R.layout.activity_sign) {
    companion object {
        /**
         * Used for both RegisterActivity launches; onActivityResult does not branch on it.
         */
        private const val REQUEST_CODE = 111
        private const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    }

    /**
     * Created on first use with the context held in BaseConstant, not the activity. The login call
     * and the token and open id setters in onComplete share this instance.
     */
    private val tencent: Tencent by lazy {
        Tencent.createInstance(QQ_APP_ID, BaseConstant.context)
    }
    private val mWxapi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(
            this,
            "YOUR_WECHAT_APP_ID", false
        )
    }
    private val registerLogin: RegisterLogin by lazy { RegisterLogin(this) }
    /**
     * Set only in the QQ onComplete callback; doQqRegister and doQQLogin do nothing while it is
     * null.
     */
    private var qqOpenId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent)
            .init()
        // On the "_vivo" channel both third-party icons and linearLayout are hidden with
        // INVISIBLE, so they still take up their space in the layout.
        if (BaseConstant.channel == "_vivo") {
            findViewById<ImageView>(R.id.weIcon).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.qqIcon).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.linearLayout).visibility = View.INVISIBLE
        }
        // Both links open RegisterActivity with a mode string, "register" or "password", under the
        // same request code.
        findViewById<TextView>(R.id.signIn).setOnClickListener {
            startActivityForResult(RegisterActivity.getIntent(this, "register"), REQUEST_CODE)
        }
        findViewById<TextView>(R.id.retrievePassword).setOnClickListener {
            startActivityForResult(RegisterActivity.getIntent(this, "password"), REQUEST_CODE)
        }
        findViewById<ImageView>(R.id.weIcon).setOnClickListener {
            // The agreement check runs first, so an unticked box shows its toast even when WeChat
            // is not installed.
            if (!findViewById<CheckBox>(R.id.check_agreement).isChecked) {
                toast(this, "请阅读并授权《用户协议》和《隐私政策》")
                return@setOnClickListener
            }
            if (!mWxapi.isWXAppInstalled) {
                toast(this, "您的设备未安装微信客户端")
                return@setOnClickListener
            }
            val req = SendAuth.Req()
            //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
            req.scope = "snsapi_userinfo"
            //用于保持请求和回调的状态，授权请求后原样带回给第三方
            req.state = "wechat_sdk_demo_test"
            mWxapi.sendReq(req)
        }

        findViewById<ImageView>(R.id.qqIcon).setOnClickListener {
            if (findViewById<CheckBox>(R.id.check_agreement).isChecked) {
                tencent.login(this, "get_simple_userinfo", iUiListener)
            } else {
                toast(this, "请阅读并授权《用户协议》和《隐私政策》")
            }
        }

        // One watcher serves both fields. After any edit, the sign button becomes selected only
        // when neither field is blank, and the click handler reads that selected state rather than
        // rechecking the text.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.sign).isSelected =
                    findViewById<EditText>(R.id.userNameEdit).text.isNotBlank() && findViewById<EditText>(R.id.userPasswordEdit).text.isNotBlank()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        findViewById<EditText>(R.id.userNameEdit).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.userPasswordEdit).addTextChangedListener(textWatcher)

        // Each label gets its own ClickableSpan over its full length, and the spans are kept when
        // appended into the builder. The LinkMovementMethod set on agreement_text is what makes
        // them respond to taps.
        val userAgreement = SpannableString("《用户协议》")
        val privacyPolicy = SpannableString("《隐私政策》")
        userAgreement.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // WebViewActivity is opened with 0 from the user agreement span and with 1
                    // from the privacy policy span.
                    startActivity(WebViewActivity.getIntent(this@SignActivity, 0))
                }

                // Drops the default link underline and applies a fixed link color.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#002BFF")
                }
            },
            0,
            userAgreement.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicy.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(WebViewActivity.getIntent(this@SignActivity, 1))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#002BFF")
                }
            },
            0,
            privacyPolicy.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val text = SpannableStringBuilder()
            .append("同意并遵守")
            .append(userAgreement)
            .append("和")
            .append(privacyPolicy)

        findViewById<TextView>(R.id.agreement_text).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.agreement_text).text = text

        // The checks run in order: agreement, then the selected state, then a phone length of
        // exactly 11 characters. A blank field makes the tap do nothing, with no toast. A
        // 10-character number, for example, gets the length toast and no login call.
        findViewById<TextView>(R.id.sign).setOnClickListener {
            if (findViewById<CheckBox>(R.id.check_agreement).isChecked) {
                if (it.isSelected) {
                    if (findViewById<EditText>(R.id.userNameEdit).length() != 11) {
                        toast(this, "请输入11位的手机号")
                    } else {
                        login(
                            findViewById<EditText>(R.id.userNameEdit).text.toString(),
                            findViewById<EditText>(R.id.userPasswordEdit).text.toString()
                        )
                    }
                }
            } else {
                toast(this, "请阅读并授权《用户协议》和《隐私政策》")
            }
        }
        // Observed with the activity as lifecycle owner, so a bean already held by the LiveData is
        // delivered once the screen is started. A null value is ignored; a non-null one finishes
        // the screen, starting OpenMemberActivity first when vip is 0.
        LoginBean.liveData.observe(this, Observer {
            it?.run {
                if (it.vip == 0) {
                    startActivity(Intent(this@SignActivity, OpenMemberActivity::class.java))
                }
                finish()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed to the Tencent SDK with iUiListener. Request code 10100 with
        // result code 11101 is also handed to handleResultData.
        Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener)
        when (requestCode) {
            10100 -> {
                if (resultCode == 11101) {
                    Tencent.handleResultData(data, iUiListener)
                }
            }
        }

    }

    /**
     * The success callback only shows a toast; leaving the screen is driven by the LiveData
     * observer in onCreate. The failure callback logs the message under a tag and then toasts it.
     */
    private fun login(phoneNum: String, password: String) = registerLogin.loginPhone(
        phoneNum, password, {
            toast(this, "登录成功")
        }, {
            this.iLog(it, "登录")
            toast(this, it)
        }
    )

    /**
     * This property initializer runs during construction, before onCreate, so the QQ click handler
     * and onActivityResult always see a non-null listener.
     */
    private val iUiListener: IUiListener = object : IUiListener {
        override fun onCancel() {
            // do nothing
        }

        override fun onComplete(any: Any?) {
            // Reads the token, expiry and open id by key and stores them on the Tencent instance
            // before asking the server whether this open id is registered, using type "1". If
            // getString throws for a missing key, the catch ends the flow with no register or
            // login call.
            val jsonObject = any as JSONObject
            try {
                val accessToken = jsonObject.getString("access_token")
                val expires = jsonObject.getString("expires_in")
                qqOpenId = jsonObject.getString("openid")
                tencent.run {
                    setAccessToken(accessToken, expires)
                    setOpenId(qqOpenId)
                }
                qqOpenId?.run {
                    doCheckRegister(this, "1")
                }
            } catch (e: Exception) {
            }
        }

        override fun onError(error: UiError?) {
            // do nothing
        }
    }

    private fun doCheckRegister(openId: String, type: String) {
        registerLogin.checkRegister(
            openId,
            type,
            {
                // Only ret 200 continues. Data "0" leads to doQqRegister and "1" leads to
                // doQQLogin; any other data does nothing and shows no toast.
                if (it.ret == 200) {
                    if (it.data == "0") {
                        doQqRegister()
                    } else if (it.data == "1") {
                        doQQLogin()
                    }
                } else {
                    toast(this, "QQ登陆失败")
                }
            },
            { toast(this, "QQ登陆失败") })
    }

    private fun doQqRegister() {
        qqOpenId?.let { openId ->
            registerLogin.thirdRegister(
                openId,
                "1",
                {
                    // Login follows only when registration returns ret 200; any other ret ends the
                    // flow without a toast.
                    if (it.ret == 200) {
                        doQQLogin()
                    }
                },
                { toast(this, "注册失败") })
        }
    }

    /**
     * Reuses the stored open id with type "1"; both outcomes only show a toast.
     */
    private fun doQQLogin() {
        qqOpenId?.let { openId ->
            registerLogin.doThirdlyLogin(
                openId,
                "1",
                {
                    toast(this, "登录成功")
                },
                {
                    toast(this, "登录失败")
                }
            )
        }
    }
}
