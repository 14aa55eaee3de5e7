/*
 * Robolectric tests for the about screen and for WebViewActivity.getIntent. Each page number is
 * opened as a real activity, and its title and its URL or agreement text are checked against the
 * expected app name and package.
 */
package com.valrobex.gouyu

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds whichever activity class the intent names, so one helper covers both WebViewActivity
     * and AgreementContentActivity; setup takes it through create, start and resume.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(AppCompatActivity::class.java), intent).setup().get()

    /**
     * Returns the title and, when the WebView is visible, the last URL it loaded; otherwise it
     * returns the agreement text view's contents.
     */
    private fun page(n: Int): Pair<String, String?> {
        val screen = open(WebViewActivity.getIntent(app, n))
        val web = screen.findViewById<WebView>(R.id.webView)
        val text = if (web.visibility == View.VISIBLE) shadowOf(web).lastLoadedUrl
            else screen.findViewById<TextView>(R.id.agreementContent).text.toString()
        return screen.findViewById<TextView>(R.id.titleText).text.toString() to text
    }

    @Test
    fun aboutShowsVersionNameAndFilingAndOpensTheLists() {
        useLocalServer()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("1.0.0", about.findViewById<TextView>(R.id.version).text)
        assertEquals("猫狗翻译", about.findViewById<TextView>(R.id.appName).text)
        about.findViewById<View>(R.id.beian).performClick()
        // The filing link is checked through the data URI of the next activity started.
        assertEquals("https://beian.miit.gov.cn", shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.private_user_list).performClick()
        assertTrue(shadowOf(about).nextStartedActivity.getStringExtra(WebViewActivity.URL_KEY)!!.contains("personal_information_list"))
        about.findViewById<View>(R.id.sdk_list).performClick()
        assertTrue(shadowOf(about).nextStartedActivity.getStringExtra(WebViewActivity.URL_KEY)!!.contains("sdk_list"))
    }

    @Test
    fun eachPageNumberOpensItsPage() {
        useLocalServer()
        val (title, agreement) = page(0)
        assertEquals("服务协议", title)
        assertTrue(agreement!!.contains("欢迎使用“猫狗翻译”") && agreement.contains("Example Ltd."))
        // Page 1 opens AgreementContentActivity, yet the loop below still expects page(1) to give
        // a privacy_policy URL.
        assertEquals(AgreementContentActivity::class.java.name, WebViewActivity.getIntent(app, 1).component!!.className)
        for ((n, name, file) in listOf(Triple(1, "隐私政策", "privacy_policy"), Triple(2, "会员协议", "member_agreement"),
                Triple(4, "第三方SDK列表", "sdk_list"), Triple(5, "个人信息收集清单", "personal_information_list"))) {
            val (shown, url) = page(n)
            assertEquals(name, shown)
            // The URL must carry the app label unencoded followed by the package name, matching
            // how getIntent joins them; the assertion message is the URL itself.
            assertTrue(url, url!!.startsWith("https://privacy.example/android/$file.html?app_name=猫狗翻译&pack_name=com.gartavan.gouyufanyi"))
        }
    }
}
