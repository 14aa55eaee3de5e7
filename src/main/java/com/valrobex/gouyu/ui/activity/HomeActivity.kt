/*
 * Sets up two tabs, each a label paired with a fragment in one shared container, and switches
 * between them by showing one fragment and hiding the other instead of replacing it. Each of the
 * three top links opens its own screen.
 */
package com.valrobex.gouyu.ui.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.ui.AboutActivity
import com.renlalio.baselibrary.ui.OpenMemberActivity
import com.renlalio.baselibrary.ui.SignActivity
import com.valrobex.adlibrary.ExitDialog
import com.valrobex.gouyu.R
import com.valrobex.gouyu.ui.fragment.AnimalVoiceFragment
import com.valrobex.gouyu.ui.fragment.TranslationFragment

/**
 * Home: the translator and the sound library as two tabs, with sign-in, membership and about on
 * top. Back asks through [ExitDialog] before the app closes.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Filled in onCreate; select compares these pairs for equality to decide which tab is the
     * chosen one.
     */
    private lateinit var tabs: List<Pair<TextView, Fragment>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        findViewById<TextView>(R.id.home_sign).setOnClickListener { open(SignActivity::class.java) }
        findViewById<TextView>(R.id.home_member).setOnClickListener { open(OpenMemberActivity::class.java) }
        findViewById<TextView>(R.id.home_about).setOnClickListener { open(AboutActivity::class.java) }

        // After recreation the fragment manager has already restored both fragments, so they are
        // looked up by type and reused; new ones are made only when missing.
        val fragments = supportFragmentManager.fragments
        tabs = listOf(
            findViewById<TextView>(R.id.tab_translation) to
                (fragments.firstOrNull { it is TranslationFragment } ?: TranslationFragment()),
            findViewById<TextView>(R.id.tab_animal) to
                (fragments.firstOrNull { it is AnimalVoiceFragment } ?: AnimalVoiceFragment())
        )
        // Adding only when no fragments exist keeps a recreated screen from holding two copies;
        // commitNow runs the add at once, before select's show and hide.
        if (fragments.isEmpty()) {
            supportFragmentManager.beginTransaction().apply {
                tabs.forEach { add(R.id.home_content, it.second) }
            }.commitNow()
        }
        tabs.forEach { tab -> tab.first.setOnClickListener { select(tab) } }
        // The first tab is selected on every create, including after recreation.
        select(tabs.first())
    }

    private fun select(selected: Pair<TextView, Fragment>) {
        supportFragmentManager.beginTransaction().apply {
            tabs.forEach { tab ->
                tab.first.isSelected = tab == selected
                tab.first.typeface = Typeface.defaultFromStyle(if (tab == selected) Typeface.BOLD else Typeface.NORMAL)
                if (tab == selected) show(tab.second) else hide(tab.second)
            }
        }.commit()
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    override fun onBackPressed() {
        // Super is not called, so back never finishes this screen on its own.
        ExitDialog(this).showAd()
    }
}
