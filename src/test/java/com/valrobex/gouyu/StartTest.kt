package com.valrobex.gouyu

import com.valrobex.adlibrary.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun applicationAndLauncherStart() {
        useLocalServer()
        assertTrue(RuntimeEnvironment.getApplication() is AppApplication)
        val activity = launch().get()
        assertTrue(activity is SplashActivity)
    }
}
