/*
 * Runs app-wide setup only in the main process. attachBaseContext installs MultiDex first, then
 * onCreate fills the companion's context and application fields and pre-initialises Umeng with the
 * manifest's CHANNEL meta-data value, defaulting to "um". Other processes skip all of it and leave
 * those lateinit fields unset, so code that reads BaseApplication.context there, such as
 * BaseConstant, fails.
 */
package com.renlalio.baselibrary

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import androidx.multidex.MultiDex
import com.umeng.commonsdk.UMConfigure
import com.renlalio.baselibrary.utils.eLog

open class BaseApplication : Application() {

    companion object {
        lateinit var context: Context
            private set

        lateinit var application: BaseApplication
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The main process is the one whose name equals the package name exactly.
        val info = am.runningAppProcesses.firstOrNull {
            it.processName == packageName
        }
        info?.apply {
            if(this.pid == Process.myPid()){
                context = this@BaseApplication
                application = this@BaseApplication
                //初始化友盟的APP_KEY
                UMConfigure.preInit(application, "YOUR_UMENG_APP_KEY", application.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("CHANNEL", "um"))
                return
            }
        }
        eLog("结束非主进程初始化")
    }
}
