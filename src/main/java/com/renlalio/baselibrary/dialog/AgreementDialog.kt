/*
 * Shows a consent dialog whose text names the app and holds two tappable links and three black
 * permission headings, plus a tick image that toggles an agree flag. The layout is set in init, so
 * the views exist right after construction, while the spanned text is built later in onCreate. The
 * positive button runs the caller's callback only while the flag is set and toasts otherwise. The
 * negative button runs its callback with no check.
 */
package com.renlalio.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.toast

class AgreementDialog(context: Context) : Dialog(context) {
    init {
        // The transparent window background lets the layout's own drawable shape the dialog.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Setting the layout here, not in onCreate, lets setOnPositiveClick and setOnNegativeClick
        // find their buttons before show() is called.
        setContentView(R.layout.dialog_agreement)
    }

    /**
     * The flag starts false, so confirming is refused until the tick is tapped. The tick's first
     * image comes from the layout, not from setAgree.
     */
    private var agree = false

    /**
     * The flag and the tick icon change together here. Assigning agree directly would leave the
     * icon out of step.
     */
    private fun setAgree(value :Boolean){
        this.agree = value
        if (value){
            findViewById<ImageView>(R.id.iv_tip).setImageResource(R.drawable.ic_select_y)
        }else{
            findViewById<ImageView>(R.id.iv_tip).setImageResource(R.drawable.ic_select_n)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadLabel gives the app's display label, which is placed in the greeting sentence.
        val name = context.applicationInfo.loadLabel(context.packageManager)

        val userAgreement = SpannableString("《用户服务协议》")
        val privacyPolicy = SpannableString("《隐私政策》")

        val storageTitle = SpannableString("访问手机存储设备")
        val phoneStateTitle = SpannableString("读取手机状态和身份")
        val microphoneTitle = SpannableString("麦克风")

        findViewById<TextView>(R.id.no).paint.apply {
            // Adds underline to the paint's other flags.
            flags = flags or Paint.UNDERLINE_TEXT_FLAG
        }
        findViewById<ImageView>(R.id.iv_tip).setOnClickListener {
          setAgree(!agree)
        }

        userAgreement.apply {
            // The span covers the whole string, from 0 to its length. Being exclusive at both
            // ends, it does not grow over text appended after it.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Index 0 chooses the page WebViewActivity opens for this link; the privacy
                    // link passes 1.
                    context.startActivity(WebViewActivity.getIntent(context, 0))
                }

                // This replaces the default link look with grey text and no underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#7E7E7E");
                }
            }, 0, userAgreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        privacyPolicy.apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context.startActivity(WebViewActivity.getIntent(context, 1))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = Color.parseColor("#7E7E7E");

                }
            }, 0, privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        storageTitle.apply {
            // Only the heading text is drawn black; the description lines after it keep the
            // TextView's own colour.
            setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 0, storageTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        phoneStateTitle.apply {
            setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 0, phoneStateTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        microphoneTitle.apply {
            setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 0, microphoneTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // trimMargin strips the indent and the leading pipe of the second raw line. The result is
        // "尊敬的用户欢迎使用“<label>“", a newline, then "在您使用前请仔细阅读".
        val content = SpannableStringBuilder()
            .append("""尊敬的用户欢迎使用“$name“
                  |在您使用前请仔细阅读""".trimMargin())
            .append(userAgreement)
            .append("和")
            .append(privacyPolicy)
            .append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。\n点击“同意”意味着您以阅读并同意。\n\n ")
            .append(storageTitle)
            .append("\n需要访问存储设备来存储文件\n\n")
            .append(phoneStateTitle)
            .append("\n友盟统计需要，获取设备唯一标识信息，用于统计用户使用情况\n\n")
            .append(microphoneTitle)
            .append("\n使用语音识别功能时需要获取该权限\n\n")
        findViewById<TextView>(R.id.agreementContent).apply {
            text = content
        }

        // Without LinkMovementMethod, the ClickableSpans on userAgreement and privacyPolicy never
        // receive taps.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The flag is read when the button is tapped, not when the callback is set. The dialog is not
     * dismissed here, so the callback must do that itself if needed.
     */
    fun setOnPositiveClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            if (agree){
                unit(this)
            }else{
                toast(context, "请先勾选上方选框")
            }
        }
    }

    fun setOnNegativeClick(unit: (Dialog) -> Unit) {
        // This runs whatever the agree flag says.
        findViewById<TextView>(R.id.no).setOnClickListener {
            unit(this)
        }
    }
}
