/*
 * Launch screen that holds back SDK setup and the "start_page" ad until the user has accepted the
 * agreement, tracked by the stored "AGREEMENT_KEY" flag. When the flag is missing, a dialog that
 * cannot be cancelled asks for consent: accepting saves the flag and starts SDKs plus the ad,
 * declining closes the screen. The ad config request is made on every launch whatever the choice.
 * gotoHome opens BaseConstant.homeActivityCls and closes this screen.
 */
package com.valrobex.adlibrary

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.valrobex.adlibrary.ad.GDT_AD
import com.valrobex.adlibrary.ad.TT_AD
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.adlibrary.util.AdUtil
import com.umeng.commonsdk.UMConfigure
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.SPUtil

class SplashActivity : AppCompatActivity() {

    private lateinit var adController: AdController
    /**
     * Read once when the activity is constructed; accepting later writes the preference but does
     * not change this field.
     */
    private val isAgreement = SPUtil.getInstance().getBoolean("AGREEMENT_KEY")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()

        // setContainer returns the controller, so creation and container binding chain into one
        // assignment.
        adController = AdController(this, "start_page").setContainer(findViewById<FrameLayout>(R.id.splashAd))

        if (isAgreement) {
            initSdksAndShowAd()
        } else {
            val agreementDialog = AgreementDialog(this)
            // Back and outside taps cannot close the dialog, so the user must accept or decline.
            agreementDialog.setCancelable(false)
            agreementDialog.setOnPositiveClick {
                it.dismiss()
                // Saved before init so later launches skip the dialog.
                SPUtil.getInstance().putBoolean("AGREEMENT_KEY", true)
                initSdksAndShowAd()
            }
            agreementDialog.setOnNegativeClick {
                it.dismiss()
                finish()
            }
            agreementDialog.show()
        }

        // Runs right after the dialog appears, before and independent of the user's answer.
        AdUtil.askADConfig()
    }

    /**
     * The analytics and both ad SDKs are initialized before showAd, so the ad request comes after
     * setup.
     */
    private fun initSdksAndShowAd() {
        UMConfigure.init(
            BaseApplication.context,
            "YOUR_UMENG_APP_KEY",
            BaseConstant.channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        TT_AD.init(BaseApplication.context)
        GDT_AD.init(BaseApplication.application)
        adController.showAd()
    }

    fun gotoHome() {
        // Skips navigation once finishing, for example after a decline or a repeated call.
        if (!isFinishing) {
            startActivity(Intent(this, BaseConstant.homeActivityCls))
            finish()
        }
    }

}
