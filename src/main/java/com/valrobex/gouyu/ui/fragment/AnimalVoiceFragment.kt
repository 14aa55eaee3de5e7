/*
 * Hosts a three-page ViewPager of dog, cat and zoo sound lists, with a tab row above it. Tapping a
 * tab and swiping to a page both go through the same three handlers. Each handler underlines and
 * bolds the chosen tab, resets the other two, and moves the pager to the matching index.
 */
package com.valrobex.gouyu.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.valrobex.gouyu.R

class AnimalVoiceFragment : ChooseAudioFragment() {
    /**
     * Order must match the positions used in onPageSelected and by the three click handlers.
     */
    private val fragments:Array<ChooseAudioFragment> = arrayOf(
        CatDogVoiceFragment.newInstance(CatDogVoiceFragment.Animal.dog),
        CatDogVoiceFragment.newInstance(CatDogVoiceFragment.Animal.cat),
        ZooVoiceFragment.newInstance()
    )
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_animalvoice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With only three pages, a limit of 3 keeps every page created while any one of them is
        // shown.
        requireView().findViewById<ViewPager>(R.id.animal_vp).offscreenPageLimit = 3
        // Only the visible page reaches the resumed state.
        requireView().findViewById<ViewPager>(R.id.animal_vp).adapter = object :FragmentPagerAdapter(childFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
            override fun getCount() = fragments.size

            // FragmentPagerAdapter calls this only when the child manager has no fragment tagged
            // for that position; otherwise it reuses the existing fragment instead of the array
            // instance.
            override fun getItem(position: Int) = fragments[position]

        }
        // Tab clicks and page selection share the handlers below, so the tab styling matches
        // however the page changed.
        requireView().findViewById<LinearLayout>(R.id.dog_voice).setOnClickListener { dogVoiceClick() }
        requireView().findViewById<LinearLayout>(R.id.cat_voice).setOnClickListener { catVoiceClick() }
        requireView().findViewById<LinearLayout>(R.id.zoo_voice).setOnClickListener { zooVoiceClick() }
        requireView().findViewById<ViewPager>(R.id.animal_vp).addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                
            }

            // Positions map to the fragments array as 0 dog, 1 cat and 2 zoo; any other index is
            // ignored.
            override fun onPageSelected(position: Int) {
                when(position){
                    0 -> dogVoiceClick()
                    1 -> catVoiceClick()
                    2 -> zooVoiceClick()
                    else -> {

                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                
            }

        })
    }

    /**
     * Marks the zoo tab as selected and the others as idle, then shows page 2. Every lookup goes
     * through requireView, so this may only run while the view exists.
     */
    private fun zooVoiceClick() {
        requireView().findViewById<View>(R.id.underline_zoo).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.underline_dog).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.underline_cat).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tv_zoo).typeface =
            Typeface.defaultFromStyle(Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.tv_cat).typeface =
            Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<TextView>(R.id.tv_dog).typeface =
            Typeface.defaultFromStyle(Typeface.NORMAL)
        // When tapped from page 0, setCurrentItem(2) fires onPageSelected(2), which runs this
        // method again. That nested setCurrentItem(2) returns without a further callback because
        // the pager is already on page 2.
        requireView().findViewById<ViewPager>(R.id.animal_vp)
            .setCurrentItem(2)
    }

    /**
     * Same pattern as the zoo handler, for the cat tab and page 1.
     */
    private fun catVoiceClick() {
        requireView().findViewById<View>(R.id.underline_cat).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.underline_dog).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.underline_zoo).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tv_cat).typeface =
            Typeface.defaultFromStyle(Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.tv_dog).typeface =
            Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<TextView>(R.id.tv_zoo).typeface =
            Typeface.defaultFromStyle(Typeface.NORMAL)

        requireView().findViewById<ViewPager>(R.id.animal_vp)
            .setCurrentItem(1)
    }

    /**
     * Same pattern, for the dog tab and page 0.
     */
    private fun dogVoiceClick() {
        requireView().findViewById<View>(R.id.underline_dog).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.underline_cat).visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.underline_zoo).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tv_dog).typeface =
            Typeface.defaultFromStyle(Typeface.BOLD)
        requireView().findViewById<TextView>(R.id.tv_cat).typeface =
            Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<TextView>(R.id.tv_zoo).typeface =
            Typeface.defaultFromStyle(Typeface.NORMAL)
        requireView().findViewById<ViewPager>(R.id.animal_vp)
            .setCurrentItem(0)
    }
}
