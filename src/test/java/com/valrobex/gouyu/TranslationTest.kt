/*
 * Robolectric tests of the translation screen inside HomeActivity. A press on peopleVoice takes
 * recognised speech, shows it and plays a clip of the chosen animal; a press on animalVoice shows
 * one of that animal's phrases. The tests also check that the membership gate opens
 * OpenMemberActivity and that a missing recording permission brings up a prompt. hold simulates a
 * press by toggling the pressed state across a real sleep, and fetched counts the server's clip
 * downloads for one animal kind.
 */
package com.valrobex.gouyu

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.baidu.speech.EventManagerFactory
import com.renlalio.baselibrary.utils.permission.PermissionPopDialog
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.valrobex.gouyu.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
    /**
     * JUnit makes a new instance for each test, so this reset runs before every test.
     */
    private val server = useLocalServer()

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * A press is modelled by the view's pressed state, not by touch events. The sleep is
     * wall-clock time, so the screen measures the press length in real time.
     */
    private fun HomeActivity.hold(button: Int, millis: Long = 0) {
        val view = findViewById<View>(button)
        view.isPressed = true
        Thread.sleep(millis)
        view.isPressed = false
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Hits are summed over all clip paths of one kind because the test does not fix which clip
     * plays.
     */
    private fun fetched(kind: String) = server.hits.filterKeys { it.startsWith("/audio/$kind/") }.values.sum()

    @Test
    fun speechPlaysAClipOfTheChosenAnimalForAsLongAsThePress() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = providePlayService()
        val home = home()
        for ((tab, kind) in listOf(R.id.dogButton to "dog", R.id.catButton to "cat")) {
            home.findViewById<View>(tab).performClick()
            val before = fetched(kind)
            // The phrase passed to hear must appear as the recognition result once the press ends.
            EventManagerFactory.hear("你好呀")
            home.hold(R.id.peopleVoice, 800)
            val released = System.currentTimeMillis()
            assertEquals("你好呀", home.text(R.id.recognitionResult))
            idleUntil { service.isPlay() }
            assertEquals(before + 1, fetched(kind))
            idleUntil { !service.isPlay() }
            // Playback must last at least 750 ms after release, close to the 800 ms press.
            assertTrue(System.currentTimeMillis() - released >= 750)
        }
        val before = fetched("cat")
        // A 100 ms press follows no hear call, so nothing is recognised and no clip may play or be
        // downloaded.
        home.hold(R.id.peopleVoice, 100)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("nothing was heard, so nothing plays", service.isPlay())
        assertEquals(before, fetched("cat"))
    }

    @Test
    fun animalSoundShowsItsPhrasesWithoutRepeats() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = home()
        for ((tab, phrases) in listOf(R.id.catButton to AnimalResources.catSaying, R.id.dogButton to AnimalResources.dogSaying)) {
            home.findViewById<View>(tab).performClick()
            // Each of the seven presses shows the recognising text while held and a phrase on
            // release.
            val shown = (1..7).map {
                home.findViewById<View>(R.id.animalVoice).isPressed = true
                assertEquals("正在识别.....", home.text(R.id.animalSpeak))
                home.findViewById<View>(R.id.animalVoice).isPressed = false
                home.text(R.id.animalSpeak)
            }
            assertTrue(shown.all { it in phrases })
            // All seven phrases must differ, so each list needs at least seven entries and the
            // choice must not repeat.
            assertEquals(7, shown.toSet().size)
        }
    }

    @Test
    fun withTheGateOnASignedOutPressOpensMembership() {
        // The server's config turns the gate on. launch makes the app fetch it, and the test waits
        // until the flag is stored before building the home screen.
        server.adConfig.put("IsShowAD", true)
        launch()
        idleUntil { RuntimeEnvironment.getApplication().getSharedPreferences("sp_util", 0).getBoolean("IsShowAD", false) }
        val home = home()
        // The user is signed out, so this press must open membership.
        home.hold(R.id.peopleVoice)
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutThePermissionThePromptAppears() {
        // No RECORD_AUDIO grant is made in this test.
        val home = home()
        home.hold(R.id.animalVoice)
        // Without the permission, the animal press only shows this text.
        assertEquals("缺少权限.....", home.text(R.id.animalSpeak))
        home.hold(R.id.peopleVoice)
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("录制音频需要录音权限", shadowOf(prompt).message)
        // Accepting the rationale must request RECORD_AUDIO and show a PermissionPopDialog
        // alongside the request.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(home).lastRequestedPermission != null }
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(home).lastRequestedPermission.requestedPermissions)
        assertTrue(ShadowDialog.getShownDialogs().any { it is PermissionPopDialog && it.isShowing })
    }
}
