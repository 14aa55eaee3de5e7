/*
 * Robolectric tests of the membership purchase screen, OpenMemberActivity. signedIn registers a
 * distinct account on the shared local server and stores it in LoginBean, so the app counts as
 * signed in. A purchase either starts PlayActivity with a pay URL or, when the pay app is
 * installed, loads in place behind a loading dialog. In both cases the screen asks 8 s later
 * whether payment finished. answerPaid answers yes and waits for the sign-in request that re-reads
 * the account's vip.
 */
package com.valrobex.gouyu

import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.SmoothCheckBox
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.dialog.ConfirmPaymentDialog
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.PlayActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MemberTest {
    /**
     * JUnit makes a new instance for each test, so this reset runs before every test.
     */
    private val server = useLocalServer()

    /**
     * The stored login is the server's user JSON plus the password. The account is returned so a
     * test can read its id or change its vip on the server.
     */
    private fun signedIn(phone: String) = server.addUser(phone, "secret").also {
        LoginBean.updateUserInfo(it.json().put("password", "secret").toString())
    }

    private fun member() = Robolectric.buildActivity(OpenMemberActivity::class.java).setup().get()

    /** Waits out the 8 s, answers "是", and waits for the sign-in that refreshes vip. */
    private fun answerPaid() {
        // This is the baseline count, so the wait below passes only on a new sign-in.
        val signIns = server.hits["/user/login"] ?: 0
        // idleFor advances the main looper's clock by 8 s, which runs the delayed question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        val question = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否完成支付？", shadowOf(question).message)
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { (server.hits["/user/login"] ?: 0) > signIns }
    }

    @Test
    fun planAndPayMethodOpenThePayPageThenCheckRefreshesVip() {
        // Each test uses a different phone number because the server persists across tests and
        // addUser must create a separate account.
        val account = signedIn("13500000000")
        val screen = member()
        screen.findViewById<View>(R.id.year).performClick()
        screen.findViewById<View>(R.id.wechat).performClick()
        screen.findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked = true
        screen.findViewById<TextView>(R.id.open).performClick()
        // No WeChat is installed, so the screen shows this toast and falls back to the pay page.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        val pay = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(PlayActivity::class.java.name, pay.component!!.className)
        val url = pay.getStringExtra(WebViewActivity.URL_KEY)!!
        // The trade value carries the plan, the account id and the channel, so this check ties the
        // order to this account.
        assertTrue(url, url.contains("?trade=VIP12_${account.id}_OFFICIAL_WX_"))
        assertTrue(url, url.contains("&subject=猫狗翻译 年卡&price=20.88&"))
        val page = Robolectric.buildActivity(PlayActivity::class.java, pay).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        answerPaid()
        // The account has not been upgraded yet, so the refresh after "yes" still reports vip 0.
        assertEquals(0, LoginBean.liveData.value!!.vip)

        // This changes the server's copy of the account, so the next sign-in reports vip 1.
        account.vip = 1
        screen.findViewById<TextView>(R.id.open).performClick()
        answerPaid()
        idleUntil { LoginBean.liveData.value!!.vip == 1 }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withThePayAppThePageLoadsInPlace() {
        signedIn("13500000001")
        val app = RuntimeEnvironment.getApplication()
        // Installing this package makes the screen load payment itself instead of starting
        // PlayActivity.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        val screen = member()
        screen.findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked = true
        screen.findViewById<TextView>(R.id.open).performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("加载中...", loading.findViewById<TextView>(R.id.loading_text).text)
        assertNull(shadowOf(screen).nextStartedActivity)
        answerPaid()
        assertFalse(loading.isShowing)
    }

    @Test
    fun untickedAsksWithTheConfirmDialog() {
        signedIn("13500000002")
        val screen = member()
        screen.findViewById<TextView>(R.id.open).performClick()
        val confirm = ShadowDialog.getLatestDialog() as ConfirmPaymentDialog
        assertNull(shadowOf(screen).nextStartedActivityForResult)
        confirm.findViewById<TextView>(R.id.confirm_btn).performClick()
        assertTrue(screen.findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked)
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast())
        assertEquals(PlayActivity::class.java.name, shadowOf(screen).nextStartedActivityForResult.intent.component!!.className)
        // The screen is finished before the 8 s pass, and no question dialog may appear
        // afterwards.
        screen.finish()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun signedOutGoesToSignIn() {
        // useLocalServer cleared the login, so this screen opens signed out.
        val screen = member()
        screen.findViewById<SmoothCheckBox>(R.id.smooth_check_box).isChecked = true
        screen.findViewById<TextView>(R.id.open).performClick()
        assertEquals("请先注册账户", ShadowToast.getTextOfLatestToast())
        assertEquals(SignActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Signing in while the screen is still open must not produce any new toast: the latest is
        // still the sign-in prompt.
        signedIn("13500000003")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请先注册账户", ShadowToast.getTextOfLatestToast())
    }
}
