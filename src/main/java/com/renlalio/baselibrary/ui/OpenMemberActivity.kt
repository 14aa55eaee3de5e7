/*
 * Drives the membership purchase screen, where the user picks a plan and a payment method, accepts
 * the agreement and starts a payment. Tapping open runs pay(), which builds a trade string and
 * payment URL in payByWxOrAli() and then either loads the URL in an AgentWeb instance through
 * load() or opens PlayActivity when the matching app is missing. Eight seconds after the request,
 * a dialog asks whether payment finished, and either answer calls check() to log in again. The
 * login LiveData observer then sees the refreshed user, and a changed vip value shows a success
 * toast. currentCombo, currentPayType, currentInfo, agentWeb and loadingDialog are shared state
 * between these steps.
 */
package com.renlalio.baselibrary.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.SmoothCheckBox
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.bean.PayBean
import com.renlalio.baselibrary.dialog.ConfirmPaymentDialog
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.utils.RegisterLogin

import kotlin.random.Random

/**
 * 开通会员
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member) {
    /**
     * Set only by load(); destroyed when the user answers the completion dialog.
     */
    var agentWeb: AgentWeb? = null
    private var isPay = false
    /**
     * Created in load() and reused by the delayed dialog and by check(), so it stays null until a
     * URL has been loaded in-app.
     */
    var loadingDialog: LoadingDialog? = null

    companion object {
        private const val ALI = "ALI"
        private const val WX = "WX"
        private const val PAY_ALI_URL = "https://www.payserver.example/pay/aliv2/wappay/pay.php"
        private const val PAY_WX_URL = "https://www.payserver.example/pay/wxh5/dafa.php"
        private const val REQUEST_CODE = 999
    }

    /**
     * Each plan carries the price sent in the URL, the grade code that starts the trade string,
     * and the subject text appended to the app name.
     */
    enum class Combo(val price: Float, val trade: String, val subject: String) {
        perpetual(22.88f, "VIP13", "永久卡"),
        year(20.88f, "VIP12", "年卡"),
        quarter(19.88f, "VIP3", "季卡"),
        month(18.88f, "VIP1", "月卡"),
    }

    /**
     * type is the text placed in the trade string, e.g. ALI or WX.
     */
    enum class PayType(val type: String) {
        ali(ALI),
        wx(WX)
    }

    //当前选择的套餐
    private var currentCombo = Combo.perpetual

    //当前选择的支付方式
    private var currentPayType = PayType.ali
    private val registerLogin by lazy { RegisterLogin(this) }
    private var currentInfo: LoginBean? = null //当前登录的用户信息
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .init()
        findViewById<ImageView>(R.id.goBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleText).text = "会员"
        findViewById<TextView>(R.id.agree_text).also {
            it.movementMethod = LinkMovementMethod()
            it.text = getAgreeText()
        }

        // Seeds currentInfo before observing, so the first callback, which delivers the same
        // current value, finds no vip change and shows no toast.
        currentInfo = LoginBean.liveData.value
        LoginBean.liveData.observe(this) {
            if (it != null) {
                //如果支付成功
                if (currentInfo != null && it.vip != currentInfo?.vip) {
                    toast(this, "支付成功")
                }
                currentInfo = it
            }
        }

        // Pairs each plan view with its Combo so one click handler can update both the selection
        // highlight and currentCombo.
        val group = listOf(
            findViewById<ConstraintLayout>(R.id.perpetual) to Combo.perpetual,
            findViewById<ConstraintLayout>(R.id.year) to Combo.year,
            findViewById<ConstraintLayout>(R.id.quarter) to Combo.quarter,
            findViewById<ConstraintLayout>(R.id.month) to Combo.month
        )
        // Highlights the first view, matching the default currentCombo of perpetual.
        group.firstOrNull()?.first?.isSelected = true

        val onClick: (View) -> Unit = { view ->
            for (item in group) {
                // Exactly one view ends up selected: the clicked one, with every other view
                // cleared.
                if (view == item.first) {
                    currentCombo = item.second
                    item.first.isSelected = true //设置选中
                } else {
                    item.first.isSelected = false
                }
            }
        }
        for (i in 0 until group.size) {
            group[i].first.setOnClickListener(onClick)
        }

        //设置支付方式
        findViewById<ConstraintLayout>(R.id.alipay).isSelected = true
        findViewById<ConstraintLayout>(R.id.alipay).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.wechat).isSelected = false
            it.isSelected = true
            currentPayType = PayType.ali
        }
        findViewById<ConstraintLayout>(R.id.wechat).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.alipay).isSelected = false
            it.isSelected = true
            currentPayType = PayType.wx
        }

        findViewById<TextView>(R.id.open).setOnClickListener {
            // With the agreement unchecked, ConfirmPaymentDialog's callback ticks the box and then
            // pays, so payment only proceeds once the box is checked.
            if (findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked) {
                pay()
            } else {
                ConfirmPaymentDialog(this) {
                    findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked = true
                    pay()
                }.show()
            }
        }
    }

    fun pay() {
        // Without a logged-in user this opens SignActivity, and the let block below is skipped, so
        // no payment starts.
        if (currentInfo == null) {
            Toast.makeText(this, "请先注册账户", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, SignActivity::class.java))
        }

        currentInfo?.let {
            it.id.toString().let {
                payByWxOrAli(
                    activity = this,
                    type = currentPayType,
                    payBean = PayBean(
                        userId = it,
                        grade = currentCombo.trade,
                        price = currentCombo.price,
                        subject = currentCombo.subject
                    )
                )
                // The completion prompt is scheduled whether the payment went to the in-app web
                // view or to PlayActivity.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        // Skips the prompt if the screen was closed during the 8000 ms delay.
                        if (isFinishing || isDestroyed) return@postDelayed
                        loadingDialog?.dismiss()
                        // Both buttons run check() through apply, which runs even when agentWeb is
                        // null, because apply acts on the nullable result of destroy().
                        AlertDialog.Builder(this@OpenMemberActivity)
                            .setNegativeButton(
                                "否"
                            ) { _, _ -> agentWeb?.destroy().apply { check() } }
                            .setPositiveButton(
                                "是"
                            ) { _, _ -> agentWeb?.destroy().apply { check() } }
                            .setMessage("是否完成支付？")
                            .setCancelable(false)
                            .show()
                    }, 8000
                )
            }
        }
    }

    /**
     * Builds the agreement text; only the bracketed title is tappable and coloured, since both
     * spans cover 0 to the length of that piece alone.
     */
    private fun getAgreeText(): SpannableStringBuilder {
        return SpannableStringBuilder().apply {
            val sp = SpannableString("《会员协议》").apply {
                this.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Opens the agreement page; this only works because onCreate sets
                        // LinkMovementMethod on the TextView.
                        startActivity(WebViewActivity.getIntent(this@OpenMemberActivity, 2))
                    }
                }, 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                this.setSpan(
                    ForegroundColorSpan(Color.parseColor("#002BFF")),
                    0,
                    this.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            append("我已阅读并同意")
                .append(sp)
                .append("。")
        }
    }


    /**
     * 重新登录以刷新用户的会员状态
     */
    fun check() {
        // Shows the dialog only if load() created it; the success and failure callbacks both
        // dismiss it.
        loadingDialog?.show()
        currentInfo?.let {
            // Users with a mobile number log in again by phone and password; others log in again
            // with their openid and type.
            if (!it.mobile.isNullOrBlank()) {
                //手机号登录
                registerLogin.loginPhone(
                    it.mobile,
                    it.password.toString(),
                    successFun = {
                        //登录成功
                        loadingDialog?.dismiss()
                    },
                    failFun = {
                        //登录失败
                        loadingDialog?.dismiss()
                    },
                    isRegister = true
                )
            } else {
                registerLogin.doThirdlyLogin(
                    thirdlyId = it.openid.toString(),
                    type = it.type.toString(),
                    successFun = {
                        //登录成功
                        loadingDialog?.dismiss()
                    },
                    failFun = {
                        //登录失败
                        loadingDialog?.dismiss()
                    },
                )
            }
        }
    }

    /**
     * Any result from the PlayActivity launched with REQUEST_CODE counts, whatever resultCode it
     * carries.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            isPay = true
        }
    }

    /**
     * 微信支付宝支付
     */
    private fun payByWxOrAli(activity: Context, type: PayType, payBean: PayBean) {
        //获取渠道后缀
        var channel = BaseConstant.channel.removePrefix("_")
        // The channel suffix drops its leading underscore, and 360 is replaced, e.g. _360 becomes
        // 360 and then SLL.
        if (channel == "360") {
            channel = "SLL"
        }
        //拼凑Url
        val trade =
            StringBuilder().append(payBean.grade)
                .append('_')
                .append(payBean.userId)
                .append('_')
                .append(channel.uppercase(BaseConstant.context.resources.configuration.locale))
                .append('_')
                .append(type.type).append('_').append(Random.nextInt(10000, 99999)).toString()
        // The app label is added before the plan subject in both the subject and body parameters.
        val appName = applicationInfo.loadLabel(packageManager)
        val url = StringBuilder().append(
            when (type) {
                PayType.ali -> PAY_ALI_URL
                PayType.wx -> PAY_WX_URL
            }
        )
            .append("?trade=").append(trade)
            .append("&subject=").append(appName).append(' ').append(payBean.subject)
            .append("&price=").append(payBean.price)
            .append("&body=").append(appName).append(' ').append(payBean.subject)
            .toString()
        iLog(url, "支付URL")
        when (type) {
            PayType.ali -> {
                try {
                    // getPackageInfo throws when the package is absent, so the catch block is the
                    // path for users without the app, where the payment opens in PlayActivity
                    // instead.
                    packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                    load(url)
                } catch (e: Exception) {
                    toast("未安装支付宝")
                    startActivityForResult(PlayActivity.getIntent(activity, url), REQUEST_CODE)
                }
            }
            PayType.wx -> {
                try {
                    // Same check for the WeChat package before loading in-app.
                    packageManager.getPackageInfo("com.tencent.mm", 0)
                    load(url)
                } catch (e: Exception) {
                    toast("未安装微信")
                    startActivityForResult(PlayActivity.getIntent(activity, url), REQUEST_CODE)
                }
            }
        }
    }

    /**
     * 加载
     */
    private fun load(url: String) {
        isPay = true
        // The web view is hosted in a new LinearLayout that is not added to this screen's layout,
        // and go(url) starts loading right away.
        agentWeb =
            AgentWeb.with(this)
                .setAgentWebParent(
                    LinearLayout(this),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
                .useDefaultIndicator()
                .createAgentWeb()
                .ready()
                .go(url)
        // A new non-cancelable loading dialog replaces any earlier one each time a URL is loaded;
        // the delayed prompt in pay() dismisses it.
        loadingDialog = LoadingDialog(this)
        loadingDialog?.setTitleText("加载中...")
            ?.setCancelable(false)?.show()
    }
}
