/*
 * Robolectric tests that drive the sign-in, register, password-reset, QQ, WeChat and
 * account-deletion screens by typing into fields, ticking the agreement box and clicking, then
 * wait with idleUntil for the asynchronous answers. Each test instance gets its own server from
 * useLocalServer, whose helpers add users and read back codes and accounts. Results are checked
 * through the latest toast, LoginBean's current user, whether the screen is finishing, and the
 * next activity started.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.gartavan.gouyufanyi.wxapi.WXEntryActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.RegisterActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = useLocalServer()
    /**
     * Read fresh on every use, so it reflects the latest updateUserInfo.
     */
    private val user get() = LoginBean.liveData.value

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()
    /**
     * Most actions are refused with a toast until this box is ticked.
     */
    private fun Activity.tick() { findViewById<CheckBox>(R.id.check_agreement).isChecked = true }
    /**
     * Only the latest toast is read, so each check must come right after the action that shows it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun signIn(phone: String, password: String): SignActivity {
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        sign.type(R.id.userNameEdit, phone)
        sign.type(R.id.userPasswordEdit, password)
        sign.tick()
        sign.click(R.id.sign)
        return sign
    }

    private fun register(flag: String) = Robolectric.buildActivity(RegisterActivity::class.java,
        RegisterActivity.getIntent(RuntimeEnvironment.getApplication(), flag)).setup().get()

    /** Types [phone], then [password], asks for a code and waits for the countdown; the code, as the SMS shows it. */
    private fun requestCode(screen: RegisterActivity, phone: String, password: String): String {
        screen.type(R.id.userNameEdit, phone)
        screen.type(R.id.passwordEdit, password)
        screen.click(R.id.verification)
        // The button shows a countdown once a code is asked for, and a second click at "59s" must
        // be refused with the wait-60s toast.
        idleUntil { screen.findViewById<Button>(R.id.verification).text == "59s" }
        screen.click(R.id.verification)
        assertEquals("请等满60s后再试", toast())
        // The code is taken from the server, not from the screen.
        return server.codeFor(phone)!!
    }

    @Test
    fun phoneSignInUpdatesTheUserAndOpensMembership() {
        server.addUser("13800000001", "secret")
        val sign = signIn("13800000001", "secret")
        // The answer arrives later on the main thread, so the test waits until LoginBean holds a
        // user.
        idleUntil { user != null }
        assertEquals("13800000001", user!!.mobile)
        // The stored user must carry the typed password as well as the number.
        assertEquals("secret", user!!.password)
        assertEquals("登录成功", toast())
        assertTrue(sign.isFinishing)
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(sign).nextStartedActivity.component!!.className)
    }

    @Test
    fun phoneSignInChecksTheTickTheNumberAndThePassword() {
        server.addUser("13800000002", "secret")
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        sign.type(R.id.userNameEdit, "13800000002")
        sign.type(R.id.userPasswordEdit, "secret")
        sign.click(R.id.sign)
        assertEquals("请阅读并授权《用户协议》和《隐私政策》", toast())
        sign.tick()
        // Ten digits: the length check fails before any request is made.
        sign.type(R.id.userNameEdit, "1380000000")
        sign.click(R.id.sign)
        assertEquals("请输入11位的手机号", toast())
        sign.type(R.id.userNameEdit, "13800000002")
        sign.type(R.id.userPasswordEdit, "wrong")
        sign.click(R.id.sign)
        idleUntil { toast() == "账号或密码错误" }
        // A refused password must leave nobody signed in and the screen still open.
        assertNull(user)
        assertFalse(sign.isFinishing)
    }

    @Test
    fun registerWithTheCodeThenSignIn() {
        val screen = register("register")
        val code = requestCode(screen, "13900000003", "pass1")
        screen.type(R.id.verificationEdit, code)
        screen.tick()
        screen.click(R.id.sign)
        idleUntil { screen.isFinishing }
        assertEquals("13900000003", user!!.mobile)
        assertEquals(RegisterActivity.LOGIN_SUCCESS, shadowOf(screen).resultCode)
        // The typed password must not be stored as plain text under the key password_k.
        assertNotEquals("pass1", SPUtil.getInstance().getString("password_k"))
    }

    @Test
    fun registerChecksEachFieldAndTheServerRefusals() {
        val screen = register("register")
        screen.click(R.id.verification)
        assertEquals("请先输入手机号，再获取验证码", toast())
        screen.type(R.id.userNameEdit, "139")
        screen.click(R.id.verification)
        assertEquals("请输入正确的手机号", toast())
        // The sign checks come in this order: tick, phone format, code, then password; each click
        // shows the first check that fails.
        screen.click(R.id.sign)
        assertEquals("请阅读并授权《用户协议》和《隐私政策》", toast())
        screen.tick()
        screen.click(R.id.sign)
        assertEquals("手机号格式错误", toast())
        screen.type(R.id.userNameEdit, "13900000004")
        screen.click(R.id.sign)
        assertEquals("验证码不能为空", toast())
        screen.type(R.id.verificationEdit, "000000")
        screen.click(R.id.sign)
        assertEquals("密码不能为空", toast())
        screen.type(R.id.passwordEdit, "pass")
        screen.click(R.id.sign)
        idleUntil { toast() == "验证码错误" }
        // A wrong code must leave no account behind on the server.
        assertNull(server.userByMobile("13900000004"))
    }

    @Test
    fun passwordResetThenSignIn() {
        server.addUser("13700000005", "old")
        val screen = register("password")
        val code = requestCode(screen, "13700000005", "new")
        // A wrong code is tried first, so the reset must still work after a refusal.
        screen.type(R.id.verificationEdit, "000000")
        screen.click(R.id.sign)
        idleUntil { toast() == "验证码错误" }
        screen.type(R.id.verificationEdit, code)
        screen.click(R.id.sign)
        idleUntil { screen.isFinishing }
        assertEquals("new", server.userByMobile("13700000005")!!.password)
        // Both the server's account and the signed-in user must carry the new password.
        assertEquals("new", user!!.password)
    }

    @Test
    fun qqAnswerRegistersAndSignsIn() {
        // The second pass signs out with an empty user and repeats the flow with the same open id,
        // so the flow must also work for an open id the server has already seen.
        repeat(2) {
            LoginBean.updateUserInfo("")
            val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
            sign.findViewById<ImageView>(R.id.qqIcon).performClick()
            assertEquals("请阅读并授权《用户协议》和《隐私政策》", toast())
            sign.tick()
            sign.findViewById<ImageView>(R.id.qqIcon).performClick()
            val asked = shadowOf(sign).nextStartedActivityForResult
            assertEquals(Tencent.ACTION_LOGIN, asked.intent.action)
            val answer = """{"access_token":"t","expires_in":"7776000","openid":"qq-user"}"""
            // The QQ answer is fed back as the result of the activity that the login intent
            // started.
            shadowOf(sign).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, answer))
            idleUntil { user != null }
            assertEquals("qq-user", user!!.openid)
            assertEquals("1", user!!.type)
            assertTrue(sign.isFinishing)
        }
    }

    @Test
    fun wechatCodeGetsATokenRegistersAndSignsIn() {
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        sign.tick()
        sign.findViewById<ImageView>(R.id.weIcon).performClick()
        // Without the WeChat app the click only shows a toast, so the test then drives
        // WXEntryActivity directly with a code the server issues.
        assertEquals("您的设备未安装微信客户端", toast())

        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = server.authorizeWechat("wx-user") })
        idleUntil { user != null }
        assertEquals("wx-user", user!!.openid)
        assertEquals("0", user!!.type)
        idleUntil { entry.isFinishing }

        val refused = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // A code the server never issued must fail with the sign-in-failed toast and still close
        // the entry screen.
        refused.onResp(SendAuth.Resp().apply { errCode = 0; code = "unknown" })
        idleUntil { refused.isFinishing }
        assertEquals("登录失败", toast())
    }

    @Test
    fun deletionNeedsAnAccountThenRemovesIt() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.click(R.id.delete_user)
        // The dialog appears asynchronously under the tag 注销, so the test waits for it.
        idleUntil { about.supportFragmentManager.findFragmentByTag("注销") != null }
        val dialog = about.supportFragmentManager.findFragmentByTag("注销") as DialogFragment
        dialog.requireView().findViewById<Button>(R.id.yes).performClick()
        // With no signed-in user, yes only shows a toast; the same dialog's yes button is clicked
        // again once a user exists.
        assertEquals("未找到登录账号", toast())

        val account = server.addUser("13600000006", "secret")
        // Signs in by storing the account's JSON directly, without a request.
        LoginBean.updateUserInfo(account.json().toString())
        dialog.requireView().findViewById<Button>(R.id.yes).performClick()
        idleUntil { user == null }
        assertEquals("注销成功", toast())
        assertNull(server.userByMobile("13600000006"))
    }
}
