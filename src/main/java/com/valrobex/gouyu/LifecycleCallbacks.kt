/*
 * Tracks whether any of the app's activities is started and, when the app comes back from the
 * background, may open the splash ad screen. onActivityStarted and onActivityStopped keep a count
 * of started activities. When the count drops to zero, the time is saved. On the next first start,
 * that time and the stored ad settings decide whether the ad activity is launched.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog

class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    companion object{
        const val AD_APP_BACKGROUND_TIME ="app_back_time"
    }
    private var activityFrontCount = 0
    private var isFront = false
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        iLog(this, "onActivityCreated")
    }

    override fun onActivityStarted(activity: Activity) {
        iLog(this, "onActivityStarted")
        // Android starts the next activity before it stops the previous one, so moving between
        // screens does not let the count reach zero.
        activityFrontCount += 1
        if (!isFront) {
            isFront = true
            iLog(this, "进入前台", "前后台切换")
            // The ad is skipped when the started activity is itself one of the splash screens, so
            // it is not opened on top of them.
            if (!listOf(BaseConstant.splashActivityCls,BaseConstant.splashAdActivityCls).contains(activity::class.java)) gotoSplashADActivity(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        iLog(this, "onActivityResumed")
    }

    override fun onActivityPaused(activity: Activity) {
        iLog(this, "onActivityPaused")
    }

    override fun onActivityStopped(activity: Activity) {
        iLog(this, "onActivityStopped")
        activityFrontCount -= 1
        if (activityFrontCount == 0) {
            iLog(this, "进入后台", "前后台切换")
            isFront = false
            SPUtil.getInstance().putLong(AD_APP_BACKGROUND_TIME, System.currentTimeMillis())
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        iLog(this, "onActivitySaveInstanceState")
    }

    override fun onActivityDestroyed(activity: Activity) {
        iLog(this, "onActivityDestroyed")
    }

    private fun gotoSplashADActivity(activity: Activity) {
        //开屏广告状态开启且需要展示时跳转开屏广告页
        if (SPUtil.getInstance().getBoolean("ad_splash_status") && needSplashAD()) {
            BaseConstant.splashAdActivityCls?.apply {
                activity.startActivity(Intent(activity, this))
            }
        }
    }

    /**
     * 是否需要开屏广告
     * 后台时长>=用户设置间隔
     * 设置间隔不等于零
     */
    private fun needSplashAD(): Boolean {
        // With no stored time, the default of 0 makes the gap equal to the current epoch time, so
        // this check passes whenever the period is not zero.
        val backTime = System.currentTimeMillis() - SPUtil.getInstance()
            .getLong(
                AD_APP_BACKGROUND_TIME,
                0L
            )
        val seconds = SPUtil.getInstance().getInt("ad_spread_period", 5)
        val millis = seconds*(1000L)
        // Example: a period of 5 gives 5000 ms, so 3 s in the background returns false and 6 s
        // returns true; a period of 0 always returns false.
        return backTime>=millis&&millis!=0L
    }
}
