/*
 * Runs one screen for either registering a phone account or resetting its password, chosen by a
 * flag in the launching intent. A single text watcher marks the two buttons as selected, and their
 * click handlers read that state before acting. The verification button asks RegisterLogin for a
 * code and then runs a 60-second countdown on a Timer. The sign button validates the fields, sends
 * a register or modify-password request, and reads the JSON reply. On success it stores the phone
 * number and a SHA-256 hash of the password, logs in, and finishes with LOGIN_SUCCESS.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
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
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.utils.RegisterLogin
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

import java.security.MessageDigest
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class RegisterActivity:AppCompatActivity(){
    companion object{
        const val FLAG_PASSWORD="password"
        const val FLAG_REGISTER="register"
        private const val FLAG_KEY="flag_key"
        const val LOGIN_SUCCESS = 201//登录成功
        /**
         * Throws for any flag other than the two constants, so an intent built here always carries
         * a valid mode.
         */
        fun getIntent(context: Context, flag:String):Intent{
            val intent = Intent(context,RegisterActivity::class.java)
            if(flag == FLAG_PASSWORD || flag == FLAG_REGISTER){
                intent.putExtra(FLAG_KEY,flag)
            }else{
                throw IllegalArgumentException("flag只能取“register”和“password”")
            }
            return intent
        }
    }

    /**
     * Resolved on first use, in onCreate; an intent without the extra (one not built by getIntent)
     * falls back to register mode.
     */
    private val flag:String by lazy {
        intent?.getStringExtra(FLAG_KEY)?:FLAG_REGISTER
    }

    /**
     * Assigned only at the end of onCreate; every call goes through ?., so a null value silently
     * skips the request.
     */
    private var registerLogin:RegisterLogin?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent).init()
        // There is no else branch, so an unknown flag value leaves the layout's default title,
        // button text and bottom view.
        when(flag){
            FLAG_REGISTER->{
                findViewById<TextView>(R.id.titleText).text = "账号注册"
                findViewById<Button>(R.id.sign).text = "注册"
                // The sign handler reads this visibility to decide whether the agreement checkbox
                // must be ticked, so only register mode requires it.
                findViewById<LinearLayout>(R.id.bottom_view).visibility = View.VISIBLE
            }
            FLAG_PASSWORD->{
                findViewById<TextView>(R.id.titleText).text = "密码找回"
                findViewById<Button>(R.id.sign).text = "登录"
                findViewById<LinearLayout>(R.id.bottom_view).visibility = View.GONE
            }
        }
        //“《用户协议》”、“《隐私政策》”两个spannableString
        val userAgreement = SpannableString("《用户协议》")
        val privacyPolicy = SpannableString("《隐私政策》")
        val userAgreementClickSpan = object :ClickableSpan(){
            override fun onClick(widget: View) {
                // Opens the web page with index 0; the privacy span below uses 1.
                startActivity(WebViewActivity.getIntent(this@RegisterActivity,0))
            }

            // Lets the default link styling apply first, then removes the underline and forces a
            // fixed colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#002BFF")
            }
        }
        val privacyPolicyClickSpan = object : ClickableSpan(){
            override fun onClick(widget: View) {
                startActivity(WebViewActivity.getIntent(this@RegisterActivity,1))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = Color.parseColor("#002BFF")
            }
        }
        //设置点击
        userAgreement.setSpan(userAgreementClickSpan,0,userAgreement.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyPolicy.setSpan(privacyPolicyClickSpan,0,privacyPolicy.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        //拼接协议内容
        val content = SpannableStringBuilder().append("同意并遵守").append(userAgreement).append("和").append(privacyPolicy)
        //设置TextView并展示
        findViewById<TextView>(R.id.agreement_text).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.agreement_text).text = content

        //返回
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        //文本监听
        val textWatcher = object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The same watcher is shared by all three fields, so it re-reads every field rather
            // than using s. isSelected serves as a flag for the click handlers. For example, 11
            // characters selects the verification button and 10 clears it.
            override fun afterTextChanged(s: Editable?) {
                //改变控件状态
                if(s != null) {
                    findViewById<Button>(R.id.verification).isSelected = (findViewById<EditText>(R.id.userNameEdit).text.length == 11)
                    // This is only a visual state; the click handler re-checks every field.
                    findViewById<Button>(R.id.sign).isSelected =
                        (findViewById<EditText>(R.id.userNameEdit).text.isNotBlank()
                                && findViewById<EditText>(R.id.verificationEdit).text.isNotBlank()
                                && findViewById<EditText>(R.id.passwordEdit).text.isNotBlank()
                                )
                }
            }
        }
        findViewById<EditText>(R.id.userNameEdit).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.verificationEdit).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.passwordEdit).addTextChangedListener(textWatcher)

        //获取验证码
        findViewById<Button>(R.id.verification).setOnClickListener {
            val phoneNum = findViewById<EditText>(R.id.userNameEdit).text.toString()
            // An unselected button means the phone text is not exactly 11 characters; empty input
            // gets its own message.
            if(!it.isSelected){
                if(phoneNum.isEmpty()){
                    toast(this,"请先输入手机号，再获取验证码")
                }else{
                    toast(this,"请输入正确的手机号")
                }
                return@setOnClickListener
            }
            // Disabled while the countdown started in requestVerification is running.
            if(!it.isEnabled){
                toast(this,"请等满60s后再试")
                return@setOnClickListener
            }
            requestVerification(phoneNum,findViewById(R.id.verification))
        }

        //注册/找回密码
        findViewById<Button>(R.id.sign).setOnClickListener {
            // The agreement check applies only when bottom_view is shown, which happens only in
            // register mode.
            if(findViewById<LinearLayout>(R.id.bottom_view).visibility == View.VISIBLE
                && !findViewById<CheckBox>(R.id.check_agreement).isChecked){
                Toast.makeText(this,"请阅读并授权《用户协议》和《隐私政策》",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val phoneNum = findViewById<EditText>(R.id.userNameEdit).text.toString()
            val verificationCode = findViewById<EditText>(R.id.verificationEdit).text.toString()
            val password = findViewById<EditText>(R.id.passwordEdit).text.toString()
            // Repeats the watcher's rules, so a request goes out only with an 11-character number
            // and a non-blank code and password.
            if(phoneNum.length != 11){
                toast(this,"手机号格式错误")
                return@setOnClickListener
            }
            if(verificationCode.isBlank()){
                toast(this,"验证码不能为空")
                return@setOnClickListener
            }
            if(password.isBlank()){
                toast(this,"密码不能为空")
                return@setOnClickListener
            }
            if(flag == FLAG_PASSWORD){
                retrievePassword(phoneNum,password,verificationCode)
            }else if(flag == FLAG_REGISTER){
                register(phoneNum,password,verificationCode)
            }
        }

        // Created last; clicks are only handled after onCreate returns, so it is set by the time
        // any handler runs.
        registerLogin = RegisterLogin(this)
    }
    var timerTask: TimerTask?=null
    /**
     * Reassigned for each countdown and cancelled in onDestroy.
     */
    var timer:Timer = Timer()
    //请求验证码
    private fun requestVerification(phoneNum:String,textView:TextView){
        // The countdown starts only in the success callback, so a failed request leaves the button
        // enabled.
        registerLogin?.requestVerificationCode(phoneNum, {
                //发送成功后倒计时，倒计时结束前不能再次获取
                val originalText = textView.text
                var seconds = 60
                textView.isEnabled = false
                // A cancelled Timer cannot schedule again, so it is replaced. Cancelling first
                // also stops any countdown still running.
                timer.cancel()
                timer = Timer()
                val task = object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            // Runs on the main thread, so seconds and the view change from one
                            // thread only. The first tick fires at once (60→59, "59s"). The 60th
                            // tick, about 59 s later, reaches 0 and restores the text.
                            seconds--
                            if (seconds > 0) {
                                textView.text = "${seconds}s"
                            } else {
                                textView.text = originalText
                                textView.isEnabled = true
                                // Cancels the timer the property holds at that moment, which ends
                                // the ticks.
                                timer.cancel()
                            }
                        }
                    }
                }
                timerTask = task
                timer.schedule(task, 0, 1000)
            }, {

                toast(this,it)
            })
    }

    //注册
    private fun register(phoneNum:String,password:String,code:String){
        registerLogin?.registerPhone(phoneNum,password,code,{
                // A null result means parseAnswer has already reported the error and shown a
                // toast, so the callback simply returns.
                val json=parseAnswer(it)?:return@registerPhone
                // Only ret 200 counts as success; any other value shows the server's msg.
                if(json.getInt("ret") != 200){
                    val msg = json.getString("msg")
                    toast(this,msg)
                }else{
                    toast(this,"注册成功")
                    // Credentials are saved before login, so they stay stored even if the login
                    // request then fails.
                    SPUtil.getInstance()
                        .putString("phone_number_k",phoneNum)
                        .putString("password_k",hashed(password))
                    // Login receives the plain password; only the stored copy is hashed.
                    login(phoneNum,password)
                }

            }, {
                toast(this,it)
            })
    }

    //忘记密码
    private fun retrievePassword(phoneNum:String,password: String,code:String){
        // Follows the same flow as register, with the success branch tested first.
        registerLogin?.modifyPassword(phoneNum,password,code,{
                val json=parseAnswer(it)?:return@modifyPassword
                if(json.getInt("ret") == 200){
                    toast(this,"修改密码成功")
                    SPUtil.getInstance()
                        .putString("phone_number_k",phoneNum)
                        .putString("password_k",hashed(password))
                    login(phoneNum,password)
                }else{
                    toast(this,json.getString("msg"))
                }

            }, {
                toast(this,it)
            })
    }

    //解析服务器的回答，无法解析时上报并提示
    private fun parseAnswer(text:String):JSONObject?=try {
        JSONObject(text)
    }catch (e:Exception){
        MobclickAgent.reportError(this,e)
        toast("服务器异常")
        null
    }

    //只存密码的 SHA-256，不存明文
    private fun hashed(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the current countdown so its tasks do not keep posting to the destroyed activity.
        timer.cancel()
    }

    //登录
    private fun login(phoneNum: String,password: String){
        registerLogin?.loginPhone(phoneNum,password
            , {
                toast(this,"登录成功")
                // The result is set before finish so the caller receives LOGIN_SUCCESS.
                setResult(LOGIN_SUCCESS)
                finish()
            },  {
                // On failure the error is logged and shown, and the activity stays open for
                // another attempt.
                iLog(it,"登录")
                toast(this,it)
            })

    }

}
