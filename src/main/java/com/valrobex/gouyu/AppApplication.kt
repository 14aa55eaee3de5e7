/*
 * Sets up the app only in its main process: it looks up the running process named after the
 * package and stops unless that process's pid is this one. In the main process it stores the
 * splash, splash-ad and home activity classes in BaseConstant, where LifecycleCallbacks reads
 * them, and registers those callbacks.
 */
package com.valrobex.gouyu

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.valrobex.adlibrary.SplashActivity
import com.valrobex.adlibrary.SplashActivityAD
import com.valrobex.gouyu.ui.activity.HomeActivity
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog

class AppApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        //判断是否是主进程
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mainApp = manager.runningAppProcesses.find { it.processName == packageName }
        if (mainApp == null || mainApp.pid != Process.myPid()) {
            eLog(this, "结束非主进程初始化")
            return
        }
        BaseConstant.apply {
            splashActivityCls = SplashActivity::class.java
            splashAdActivityCls = SplashActivityAD::class.java
            homeActivityCls = HomeActivity::class.java
        }
        registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

}
