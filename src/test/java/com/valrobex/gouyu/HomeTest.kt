/*
 * Robolectric tests of the home screen. Each test starts with useLocalServer, so the app talks to
 * the local server with a cleared login, an empty item selection and 1000 ms media clips. Each
 * test then builds HomeActivity and drives it with clicks and main-looper idling. library switches
 * to the animal tab and returns the AnimalVoiceFragment, and tapItem reaches into that fragment's
 * ViewPager pages. Audio tests bind PlayAudioService before the activity is built, so the screens'
 * bindService gets that service's binder; the 1000 ms clip length sets the timings the tests wait
 * for.
 */
package com.valrobex.gouyu

import android.content.ComponentName
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.valrobex.gouyu.adapter.AnimalAdapter
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.ui.activity.HomeActivity
import com.valrobex.gouyu.ui.fragment.AnimalVoiceFragment
import com.valrobex.gouyu.ui.fragment.TranslationFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Clicking tab_animal and then idling the main looper lets the fragment switch run. first
     * throws if no AnimalVoiceFragment is attached, which fails the test.
     */
    private fun library(home: HomeActivity): Fragment {
        home.findViewById<TextView>(R.id.tab_animal).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return home.supportFragmentManager.fragments.first { it is AnimalVoiceFragment }
    }

    /** Taps item [position] on page [page] (0 dog, 1 cat, 2 zoo) of the library. */
    private fun tapItem(library: Fragment, page: Int, position: Int): View {
        // Page fragments are looked up by the tag a FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<page>". The !! fails the test if the page has not been
        // created yet, so the caller must bring the page up first.
        val fragment = library.childFragmentManager.findFragmentByTag("android:switcher:${R.id.animal_vp}:$page")!!
        // Page 2 (zoo) has its own layout with zoomRecycler, while the dog and cat pages share
        // animalRecycler.
        val list = fragment.requireView().findViewById<RecyclerView>(
            if (page == 2) R.id.zoomRecycler else R.id.animalRecycler)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and !!
        // then fails the test.
        val item = list.findViewHolderForAdapterPosition(position)!!.itemView
        item.performClick()
        return item
    }

    @Test
    fun homeHoldsBothScreensAndOpensSignInMembershipAbout() {
        useLocalServer()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragments = home.supportFragmentManager.fragments
        // The translation screen starts visible and the animal screen is already added but hidden,
        // so the tabs show and hide fragments rather than replace them.
        assertTrue(fragments.any { it is TranslationFragment && !it.isHidden })
        assertTrue(fragments.any { it is AnimalVoiceFragment && it.isHidden })
        for ((button, screen) in listOf(R.id.home_sign to SignActivity::class.java,
                R.id.home_member to OpenMemberActivity::class.java, R.id.home_about to AboutActivity::class.java)) {
            home.findViewById<TextView>(button).performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass checks only the
            // screen its own click started.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun backAsksBeforeClosing() {
        useLocalServer()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's buttons come from the ad library's layout. "no" must close the dialog and
        // leave the activity running.
        dialog.findViewById<Button>(com.valrobex.adlibrary.R.id.no).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(com.valrobex.adlibrary.R.id.yes).performClick()
        assertTrue(home.isFinishing)
    }

    /**
     * Checks both directions: clicking the zoo tab moves the pager to page 2, and setting
     * currentItem directly, as a swipe would, moves the underline and the bold style to the cat
     * tab.
     */
    @Test
    fun tabsAndSwipesStayInStep() {
        useLocalServer()
        val library = library(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        val view = library.requireView()
        val pager = view.findViewById<ViewPager>(R.id.animal_vp)
        view.findViewById<View>(R.id.zoo_voice).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.underline_zoo).visibility)
        pager.currentItem = 1
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.underline_cat).visibility)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.underline_zoo).visibility)
        assertEquals(Typeface.BOLD, view.findViewById<TextView>(R.id.tv_cat).typeface.style)
    }

    /**
     * For each page, the first tap downloads and plays, the second pauses, the third resumes from
     * the stored clip, and the clip's end clears the selection.
     */
    @Test
    fun tappingAnItemDownloadsItOnceThenPlaysAndPauses() {
        val server = useLocalServer()
        val service = providePlayService()
        val library = library(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        var pauses = 0
        service.addCallback(object : IPlayAudioCallback {
            override fun onAudioPlay(animal: AnimalBean) {}
            override fun onAudioPause() { pauses++ }
            override fun onAudioResume() {}
            override fun onAudioCompletion() {}
        })
        // Each pair is a page and the server path of its first item's clip.
        for ((page, path) in listOf(0 to "/audio/dog/1.wav", 1 to "/audio/cat/101.wav", 2 to "/audio/zoo/201.wav")) {
            val tabs = listOf(R.id.dog_voice, R.id.cat_voice, R.id.zoo_voice)
            library.requireView().findViewById<View>(tabs[page]).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Earlier tests on the shared server may already have fetched this path. The count is
            // read as a baseline, and ?: 0 covers a path never fetched.
            val fetched = server.hits[path] ?: 0
            val item = tapItem(library, page, 0)
            // The download and the start of playback are asynchronous, so the main looper is idled
            // until the service reports playing.
            idleUntil { service.isPlay() }
            assertTrue(item.isSelected)
            assertEquals(fetched + 1, server.hits[path])

            val told = pauses
            tapItem(library, page, 0)
            assertFalse(service.isPlay())
            assertEquals("the listeners hear of the pause", told + 1, pauses)
            tapItem(library, page, 0)
            idleUntil { service.isPlay() }
            assertEquals("a stored clip is not fetched again", fetched + 1, server.hits[path])

            // The media info provider gives each clip 1000 ms. Idling 1100 ms of looper time
            // therefore runs past the end, and completion must stop playback and empty
            // selectorTag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
            assertFalse(service.isPlay())
            assertTrue(AnimalAdapter.selectorTag.isEmpty())
        }
    }

    @Test
    fun closingHomeLetsGoOfTheAudioServiceWhichReleasesAnUnusedPlayer() {
        useLocalServer()
        // As on a device, a call in the wrong state (stop() while idle) throws.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        // The service is built here rather than with providePlayService because its controller is
        // needed later to destroy it.
        val service = Robolectric.buildService(PlayAudioService::class.java).create()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayAudioService::class.java), service.get().onBind(null))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        library(home.get())
        home.destroy()
        // Every connection the screens bound must also appear among the unbound ones once the
        // activity is destroyed.
        assertTrue(shadowOf(app).unboundServiceConnections.containsAll(shadowOf(app).boundServiceConnections))
        // Destroying the service runs its release path on a player that may never have played.
        // Under ASSERT, any invalid call such as stop() throws.
        service.destroy()
    }
}
