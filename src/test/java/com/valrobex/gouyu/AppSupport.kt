package com.valrobex.gouyu

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.LoginBean
import com.valrobex.gouyu.adapter.AnimalAdapter
import com.valrobex.gouyu.service.PlayAudioService
import localserver.LocalServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Points the app at the local server and clears what a test before may have left. */
fun useLocalServer(): LocalServer {
    val server = LocalServer.shared
    BaseConstant.serverUrl = server.url
    BaseConstant.wechatUrl = server.url
    server.adConfig = server.adDefaults()
    LoginBean.updateUserInfo("")
    AnimalAdapter.selectorTag.clear()
    ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
    return server
}

/** Runs the main thread's work until [done] holds, for at most five seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Starts the activity that the manifest names MAIN/LAUNCHER. */
fun launch(): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup()
}

/** The host's part of binding: Android creates PlayAudioService and hands its binder to the screens. */
fun providePlayService(): PlayAudioService {
    val service = Robolectric.buildService(PlayAudioService::class.java).create().get()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PlayAudioService::class.java), service.onBind(null))
    return service
}
