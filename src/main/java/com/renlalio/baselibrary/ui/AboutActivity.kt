/*
 * Builds the About screen: it shows the app's version name, label and launcher icon, links to an
 * external record lookup, opens WebViewActivity pages, and offers account deletion. Deletion runs
 * in this order: a DialogDeleteUser confirmation, then the logged-in id from LoginBean.liveData,
 * then RegisterLogin.writeOff with a success callback and a failure callback. Both callbacks
 * switch to the UI thread, show a toast and close the dialog. When the server reply is accepted,
 * an empty string is passed to LoginBean.updateUserInfo.
 */
package com.renlalio.baselibrary.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.LoginBean
import com.renlalio.baselibrary.dialog.DialogDeleteUser
import com.renlalio.baselibrary.utils.RegisterLogin

import org.json.JSONObject

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Makes the status bar white to match the title bar.
        ImmersionBar.with(this).statusBarColor(R.color.white).init()
        findViewById<TextView>(R.id.titleText).text="关于我们"
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
        // Reads this app's own package info. versionName feeds the version TextView.
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.version).text=packageInfo.versionName
        // loadLabel returns a CharSequence, so the label is set without converting it to a String.
        findViewById<TextView>(R.id.appName).text = applicationInfo.loadLabel(packageManager)
        Glide.with(this)
            .load(R.mipmap.ic_launcher)
            .into(findViewById<ImageView>(R.id.iv_icon))

        findViewById<TextView>(R.id.beian).apply {
            text="粤ICP备17139764号-5A"
            // Opens the record lookup page in whichever app handles ACTION_VIEW for that URI.
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn")))
            }
        }

        findViewById<LinearLayout>(R.id.private_user_list).apply {
            setOnClickListener {
                // The integer passed to WebViewActivity.getIntent chooses which page opens: 5 for
                // this row, 4 for the sdk_list row.
                startActivity(WebViewActivity.getIntent(this@AboutActivity, 5))
            }
        }
        findViewById<LinearLayout>(R.id.sdk_list).setOnClickListener {
            startActivity(WebViewActivity.getIntent(this,4))
        }

        findViewById<TextView>(R.id.delete_user).setOnClickListener {
            // A new confirmation dialog is created on each tap. The listener is attached after
            // show() because DialogFragment.show commits its transaction asynchronously, so the
            // listener is in place before any button can be pressed.
            val dialog = DialogDeleteUser()
            dialog.show(supportFragmentManager,"注销")
            dialog.setZhuXiaoListener(object :DialogDeleteUser.DialogDeleteUserListener{
                override fun yes() {
                    val id = LoginBean.liveData.value?.id
                    // A null id or an id of 0 counts as no logged-in account. In that case only a
                    // toast is shown and the confirmation dialog stays open.
                    if (id != null && id != 0L) {
                        RegisterLogin(this@AboutActivity).writeOff(id,{
                            // Both writeOff callbacks post to the UI thread before they touch
                            // Toast or the dialog.
                            runOnUiThread {
                                try {
                                    // The reply must be JSON. Success means the "msg" field is
                                    // exactly "OK"; any other msg value is shown to the user as it
                                    // is. A missing msg key or a body that isn't JSON throws,
                                    // which the catch below reports as a generic error.
                                    JSONObject(it).apply {
                                        if (getString("msg") == "OK") {
                                            Toast.makeText(this@AboutActivity, "注销成功", Toast.LENGTH_SHORT)
                                                .show()
                                            LoginBean.updateUserInfo("")
                                        } else {
                                            Toast.makeText(
                                                this@AboutActivity,
                                                getString("msg"),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    Toast.makeText(this@AboutActivity, "注销出错", Toast.LENGTH_SHORT)
                                        .show()
                                }
                                // Runs after both the success path and the parse-failure path, so
                                // the dialog closes either way.
                                dialog.dismiss()
                            }
                        },{
                            runOnUiThread {
                                Toast.makeText(this@AboutActivity, "注销出错", Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                            }
                        })

                    } else {
                        Toast.makeText(this@AboutActivity, "未找到登录账号", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun no() {
                    // The no() callback also posts its dismiss to the UI thread.
                    runOnUiThread {
                        dialog.dismiss()
                    }
                }

            })
        }
    }

}
