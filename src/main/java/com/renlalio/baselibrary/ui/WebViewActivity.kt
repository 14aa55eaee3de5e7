/*
 * Shows a title bar over a WebView that loads the URL from the launching intent, and PlayActivity
 * reuses this screen with its own intent. getIntent turns a page number into either an
 * AgreementContentActivity intent or a URL built from a fixed base, the app's label and the
 * package name. Links that are not web links leave the WebView and go to the system.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R

/**
 * A web page under a title bar. Links to other apps (a pay app's scheme) open those apps.
 */
open class WebViewActivity : AppCompatActivity() {

    companion object {
        const val TITLE_KEY = "web_title"
        const val URL_KEY = "web_url"
        private const val PAGE_BASE = "https://privacy.example/android/"
        private val pages = mapOf(
            2 to ("会员协议" to "member_agreement"),
            4 to ("第三方SDK列表" to "sdk_list"),
            5 to ("个人信息收集清单" to "personal_information_list")
        )

        /**
         * Page [n]: 0 the user agreement, 1 the privacy policy, 2 the member agreement, 4 the SDK
         * list, 5 the personal-information list.
         */
        fun getIntent(context: Context, n: Int): Intent = when (n) {
            0 -> AgreementContentActivity.getIntent(context, AgreementType.fuwu)
            1 -> AgreementContentActivity.getIntent(context, AgreementType.yinsi)
            else -> {
                // Any number other than 0, 1, 2, 4 or 5, such as 3, makes getValue throw
                // NoSuchElementException.
                val (title, page) = pages.getValue(n)
                val label = context.packageManager.getApplicationLabel(context.applicationInfo)
                // For 2 the URL reads PAGE_BASE + "member_agreement.html?app_name=" + label +
                // "&pack_name=" + package name, with the label inserted as it is, not encoded.
                Intent(context, WebViewActivity::class.java)
                    .putExtra(TITLE_KEY, title)
                    .putExtra(URL_KEY, "$PAGE_BASE$page.html?app_name=$label&pack_name=${BaseConstant.packageName}")
            }
        }
    }

    private val webView: WebView by lazy { findViewById(R.id.webView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        ImmersionBar.with(this).init()
        findViewById<TextView>(R.id.titleText).text = intent.getStringExtra(TITLE_KEY)
        findViewById<ImageView>(R.id.goBack).setOnClickListener { onBackPressed() }
        // The layout is shared with text pages, and AboutTest tells a web page from a text page by
        // this visibility.
        webView.visibility = View.VISIBLE
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Web links load inside the view. Any other scheme goes to the system, and true is
                // returned even when no app takes it and the exception is only printed.
                if (uri.scheme == "http" || uri.scheme == "https") return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
        }
        // With no URL extra, onCreate returns before loading anything, which leaves a blank page.
        webView.loadUrl(intent.getStringExtra(URL_KEY) ?: return)
    }

    override fun onBackPressed() {
        // Back steps through the page history before it closes the screen.
        if (webView.canGoBack()) webView.goBack() else finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }
}
