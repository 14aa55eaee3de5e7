/*
 * Shows one of two agreement texts, chosen by an AgreementType name passed in the Intent. For the
 * service agreement, a string resource is formatted with the app label and COMPANY_NAME and placed
 * in a TextView. For the privacy policy, the WebView is made visible and loads a remote page, with
 * the app label and package name in the query. The activity forwards its resume, pause and destroy
 * events to the WebView. Both the on-screen back arrow and the system back key step back through
 * WebView history before they finish the activity.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R

class AgreementContentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        ImmersionBar.with(this).init()
        // A missing extra falls back to fuwu. valueOf throws IllegalArgumentException for a name
        // that no AgreementType constant has. For example, getIntent(ctx, AgreementType.yinsi)
        // stores "yinsi", which turns back into yinsi here.
        val type =
            intent.getStringExtra(TYPE_KEY)?.let { AgreementType.valueOf(it) } ?: AgreementType.fuwu
        when (type) {
            AgreementType.yinsi -> {
                findViewById<TextView>(R.id.titleText).text = "隐私政策"
                yinSi()
            }
            AgreementType.fuwu -> {
                findViewById<TextView>(R.id.titleText).text="服务协议"
                fuwu()
            }
            else -> {}
        }
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            // For the service agreement the WebView never loads a page, so canGoBack is false and
            // a tap finishes the activity.
            if (findViewById<WebView>(R.id.webView).canGoBack()) {
                findViewById<WebView>(R.id.webView).goBack()
            } else finish()

        }

    }


    companion object {
        /**
         * The same key is used by getIntent to write the extra and by onCreate to read it.
         */
        private const val TYPE_KEY = "agreement_flag"
        private const val COMPANY_NAME = "Example Ltd."
        private const val EMAIL = "contact@mail.example"
        fun getIntent(context: Context, type: AgreementType): Intent {
            val intent = Intent(context, AgreementContentActivity::class.java)
            // Stores the enum's name as a plain String extra; onCreate turns it back with valueOf.
            intent.putExtra(TYPE_KEY, type.name)
            return intent
        }
    }


    //用户协议
    private fun fuwu() {

        // userAgreement is formatted positionally: the app label fills the first argument and
        // COMPANY_NAME the second.
        findViewById<TextView>(R.id.agreementContent)
            .text = getString(R.string.userAgreement,
            packageManager.getApplicationLabel(applicationInfo),
            COMPANY_NAME)
    }


    //隐私政策
    private fun yinSi() {
        // The WebView is made visible only on the privacy-policy path.
        findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        initWebView()
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webView).settings.apply {
            javaScriptEnabled = true
            // mixedContentMode exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            domStorageEnabled = true
            // LOAD_NO_CACHE always fetches the page from the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            defaultTextEncodingName = "utf-8"
        }
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app. Those pages then build the history that goBack() walks.
                return false
            }

        }
        // The query carries the app label and BaseConstant.packageName.
        findViewById<WebView>(R.id.webView).loadUrl("https://privacy.example/android/privacy_policy.html?app_name=${
            packageManager.getApplicationLabel(applicationInfo)
        }&pack_name=${BaseConstant.packageName}")
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView after onPause paused it.
        findViewById<WebView>(R.id.webView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webView).onPause()
    }

    override fun onBackPressed() {
        // Does the same as the goBack arrow: it steps back through WebView history, and finishes
        // only when there is no history left.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else finish()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's resources after the activity has been torn down.
        findViewById<WebView>(R.id.webView).destroy()
    }


}
