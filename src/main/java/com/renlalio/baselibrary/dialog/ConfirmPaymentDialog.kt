/*
 * Shows a confirm dialog with the MyDialog style and a line of text ending in a blue, tappable
 * agreement link that opens WebViewActivity page 2. Confirm runs the caller's method and then
 * dismisses; cancel only dismisses. The lateinit views are bound in onCreate, so they can be used
 * only after the dialog has been created.
 */
package com.renlalio.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.WebViewActivity

class ConfirmPaymentDialog(val myContext: Context, val method: () -> Unit) : Dialog(myContext, R.style.MyDialog) {
    private lateinit var dialogContent: TextView
    private lateinit var cancelBtn: TextView
    private lateinit var confirmBtn: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm_payment)
        // Both sizes are set to WRAP_CONTENT so the window fits its content.
        window?.attributes?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT


        dialogContent = findViewById(R.id.dialog_content)
        cancelBtn = findViewById(R.id.cancel_btn)
        confirmBtn = findViewById(R.id.confirm_btn)

        // Without a LinkMovementMethod, taps never reach the ClickableSpan.
        dialogContent.movementMethod=LinkMovementMethod()
        dialogContent.text=getAgreementText { myContext.startActivity(WebViewActivity.getIntent(context, 2)) }

        cancelBtn.setOnClickListener {
            dismiss()
        }

        confirmBtn.setOnClickListener {
            // The callback runs before dismiss, while the dialog is still showing.
            method()
            dismiss()
        }
    }

    /**
     * Puts a clickable span and a blue colour span over the whole "《会员协议》" text and appends it
     * after the prompt. A tap runs the given click function.
     */
    fun getAgreementText(click: () -> Unit): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val agreementText = SpannableString("《会员协议》")
        agreementText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                click()
            }
        }, 0, agreementText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        agreementText.setSpan(ForegroundColorSpan(Color.parseColor("#002BFF")), 0, agreementText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder.append("请确保您已阅读并同意").append(agreementText)
    }
}
