package com.valrobex.adlibrary.manager

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.valrobex.adlibrary.SplashActivity

/**
 * Shows the ad for one page of the app ("start_page", "home_page", "exit_page", ...) in the
 * containers it is given. The ad networks in this build (stubs/) have no ad to give, so the ad
 * slots stay empty, and the start page hands on at once: [SplashActivity] goes home, the return
 * splash closes.
 */
class AdController(private val activity: Activity, private val page: String) {

    private var container: FrameLayout? = null
    private var bannerContainer: FrameLayout? = null

    fun setContainer(container: FrameLayout) = apply { this.container = container }

    fun setBannerContainer(container: FrameLayout) = apply { bannerContainer = container }

    fun showAd() {
        container?.visibility = View.GONE
        bannerContainer?.visibility = View.GONE
        if (page == "start_page") {
            if (activity is SplashActivity) activity.gotoHome() else activity.finish()
        }
    }
}
