/*
 * Robolectric tests of the launch flow: the first-run agreement dialog, the stored flag that skips
 * it later, and the splash ad shown on return from the background. settings reads the "sp_util"
 * preferences the app writes, and nextScreen gives the class name of the next started activity, or
 * null if none was started. Each test launches the manifest's MAIN/LAUNCHER activity with launch
 * and then asserts on the dialog, the preferences and the next screen.
 */
package com.valrobex.gouyu

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.renlalio.baselibrary.R
import com.umeng.commonsdk.UMConfigure
import com.valrobex.adlibrary.SplashActivityAD
import com.valrobex.gouyu.ui.activity.HomeActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty unless a
     * test writes them.
     */
    private val settings = RuntimeEnvironment.getApplication().getSharedPreferences("sp_util", Context.MODE_PRIVATE)

    private fun nextScreen(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun firstRunAgreementNeedsTheTickThenGoesHome() {
        val server = useLocalServer()
        // This is the baseline hit count for the path the app requests after agreement.
        val asked = server.hits["/ytkapplicaton/anYouHuafanyi"] ?: 0
        val splash = launch().get()
        assertTrue(splash.application is AppApplication)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        // Pressing "yes" before ticking is refused with a toast. The dialog stays open and no
        // screen starts.
        dialog.findViewById<TextView>(R.id.yes).performClick()
        assertEquals("请先勾选上方选框", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNull(nextScreen(splash))

        // iv_tip acts as the dialog's tick box.
        dialog.findViewById<ImageView>(R.id.iv_tip).performClick()
        dialog.findViewById<TextView>(R.id.yes).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(settings.getBoolean("AGREEMENT_KEY", false))
        // UMConfigure is initialised only once the agreement is accepted.
        assertTrue(UMConfigure.getInitStatus())
        assertEquals(HomeActivity::class.java.name, nextScreen(splash))
        assertTrue(splash.isFinishing)
        // The request to this path is sent asynchronously after agreeing, so the test waits for
        // the count to rise.
        idleUntil { (server.hits["/ytkapplicaton/anYouHuafanyi"] ?: 0) > asked }
    }

    @Test
    fun disagreeClosesTheApp() {
        useLocalServer()
        val splash = launch().get()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.no).performClick()
        assertTrue(splash.isFinishing)
        assertNull(nextScreen(splash))
        assertFalse(settings.getBoolean("AGREEMENT_KEY", false))
    }

    @Test
    fun laterStartsGoStraightHome() {
        useLocalServer()
        // commit writes synchronously, so the flag is stored before the splash reads it.
        settings.edit().putBoolean("AGREEMENT_KEY", true).commit()
        val splash = launch().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(HomeActivity::class.java.name, nextScreen(splash))
    }

    @Test
    fun returnAfterTheBackgroundPeriodShowsTheSplashAdOnlyWhenDue() {
        // The server's ad config enables the splash ad with a period of 1. After agreement the app
        // stores these values, and the test waits until the period is saved.
        useLocalServer().adConfig.put("ad_splash_status", true).put("ad_spread_period", 1)
        val splash = launch()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ImageView>(R.id.iv_tip).performClick()
        dialog.findViewById<TextView>(R.id.yes).performClick()
        idleUntil { settings.getInt("ad_spread_period", 5) == 1 }
        assertTrue(settings.getBoolean("ad_splash_status", false))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        splash.pause().stop().destroy()
        // Starting activities left from the home's setup are cleared, so nextScreen sees only what
        // a restart starts.
        shadowOf(home.get()).clearNextStartedActivities()

        home.pause().stop()
        home.restart()
        // An immediate return, well inside the period, starts nothing.
        assertNull(nextScreen(home.get()))

        home.stop()
        // The time in the background is real time, so the test sleeps 1100 ms rather than idling
        // the looper. The restart after that must start SplashActivityAD.
        Thread.sleep(1100)
        home.restart()
        assertEquals(SplashActivityAD::class.java.name, nextScreen(home.get()))
        val ad = Robolectric.buildActivity(SplashActivityAD::class.java).setup().get()
        // The ad screen finishes as soon as it is set up.
        assertTrue(ad.isFinishing)
    }
}
