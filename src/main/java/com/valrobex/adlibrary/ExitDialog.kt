/*
 * Bottom-anchored exit confirmation dialog that shows an "exit_page" ad in its frameAd container
 * and either just closes or also finishes the owning activity. Callers open it through showAd,
 * which requests the ad unless the channel is "_huawei" and then calls show(). On the first show
 * onCreate runs inside show(), so the container is attached after showAd has already been called.
 */
package com.valrobex.adlibrary

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout

import com.valrobex.adlibrary.manager.AdController
import com.renlalio.baselibrary.BaseConstant

/**
 * 退出广告
 */
class ExitDialog(val activity: Activity) : Dialog(activity, R.style.MyDialog) {

    private val adController: AdController = AdController(activity, "exit_page")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_back)
        // The attributes object is edited in place so the dialog spans the full width, wraps its
        // height and sits at the bottom.
        val wlp = window?.attributes
        wlp?.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        wlp?.gravity = Gravity.BOTTOM
        initView()
    }

    private fun initView() {
        findViewById<Button>(R.id.no).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.yes).setOnClickListener {
            // Finishes the host activity first, then closes the dialog that belongs to it.
            activity.finish()
            dismiss()
        }

        val frameAd = findViewById<FrameLayout>(R.id.frameAd)
        adController.setContainer(frameAd)
    }

    fun showAd() {
        // The list holds one entry, so only the "_huawei" channel skips the ad request; the dialog
        // still opens.
        if (BaseConstant.channel !in listOf("_huawei")) {
            adController.showAd()
        }
        show()
    }

}
