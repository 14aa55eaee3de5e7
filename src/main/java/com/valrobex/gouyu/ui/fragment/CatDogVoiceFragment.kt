/*
 * Shows a two-column grid of cat or dog sounds, picked by an enum name stored in the arguments,
 * and plays them through a bound PlayAudioService. onAttach builds the ServiceConnection; once
 * connected, it sets chooseAudioAction to start playback and registers this fragment for the
 * service's callbacks. Item clicks call that action with a count of 1. Service callbacks then add
 * or remove the current item's id in the shared AnimalAdapter.selectorTag set. Playback is paused
 * on resume, pause and stop, and onDestroy removes the callback and unbinds.
 */
package com.valrobex.gouyu.ui.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.R
import com.valrobex.gouyu.adapter.AnimalAdapter
import com.valrobex.gouyu.adapter.CatDogAdapter
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.ui.activity.HomeActivity
import com.renlalio.baselibrary.utils.dLog
import androidx.recyclerview.widget.RecyclerView

class CatDogVoiceFragment : ChooseAudioFragment(), IPlayAudioCallback {

    enum class Animal(val title: String) {
        cat("猫语合集"), dog("狗语合集")
    }

    companion object {
        private const val ANIMAL_KEY = "animal_key"

        /**
         * Storing the enum's name in the arguments lets the framework restore the choice when it
         * recreates the fragment.
         */
        @JvmStatic
        fun newInstance(animal: Animal) =
            CatDogVoiceFragment().apply {
                arguments = Bundle().apply {
                    putString(ANIMAL_KEY, animal.name)
                }
            }
    }

    private val animal by lazy {
        // A missing or empty argument falls back to cat. An unknown name such as "bird" makes
        // valueOf throw, which also yields cat.
        try {
            var animalName = arguments?.getString(ANIMAL_KEY)
            if (animalName.isNullOrEmpty()) animalName = Animal.cat.name
            Animal.valueOf(animalName)
        } catch (e: Exception) {
            Animal.cat
        }
    }
    private var resources: Array<AnimalBean>? = null
    // Creating the adapter also fills resources. updateItemStatus indexes resources with the
    // adapter's currentIndex, so both must come from the same array.
    private val animalAdapter by lazy {
        resources = when (animal) {
            Animal.cat -> AnimalResources.catResources
            Animal.dog -> AnimalResources.dogResources
        }
        catDogAdapter = CatDogAdapter(resources!!.toList())
        catDogAdapter
    }
    private var catDogAdapter: CatDogAdapter? = null

    private var adController: AdController? = null
    var playAudioService: PlayAudioService? = null
    private var connection: ServiceConnection? = null
    /**
     * Counts the plays left: onAudioCompletion decrements it and pauses once it reaches 0. For
     * example, a count of 3 pauses after the third completion.
     */
    var playCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { adController = AdController(it, if (animal == Animal.cat) "cat_page" else "dog_page") }
        // onAttach runs before onCreate, so connection is already set here, and this binds with it
        // whatever the host type is.
        connection?.apply { context?.bindService(Intent(context, PlayAudioService::class.java), this, Context.BIND_AUTO_CREATE) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder is PlayAudioBinder) {
                    playAudioService = binder.getService()
                    // Until the service connects, chooseAudioAction stays null and item clicks do
                    // nothing. The second argument to play is true only for counts above 1.
                    chooseAudioAction = { animalBean, count ->
                        playCount = count
                        playAudioService?.play(animalBean, count > 1)
                    }
                    playAudioService?.addCallback(this@CatDogVoiceFragment)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        // Only a HomeActivity host binds here.
        if (context is HomeActivity) {
            context.bindService(
                Intent(context, PlayAudioService::class.java),
                connection!!, Context.BIND_AUTO_CREATE
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cat_dog_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val animalRecycler = requireView().findViewById<RecyclerView>(R.id.animalRecycler)
        (animalRecycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        animalRecycler.layoutManager = GridLayoutManager(context, 2)
        animalRecycler.adapter = animalAdapter

        animalAdapter?.itemClickListener = { _, animalBean -> dLog(animalBean.name);chooseAudioAction?.invoke(animalBean, 1) }
    }

    override fun onResume() {
        super.onResume()
        context?.apply {
            // Each resume creates a new FrameLayout, gives it to the AdController as its container
            // and hands the same view to the adapter as adView.
            adController?.setBannerContainer(requireView().findViewById<FrameLayout>(R.id.bannerAd))
                ?.setContainer(FrameLayout(this).also { animalAdapter?.adView = it })?.showAd()
        }
        playAudioService?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        playAudioService?.removeCallBack(this)
        connection?.let { context?.unbindService(it) }
    }

    /**
     * Acts on the item at the adapter's currentIndex. Adding puts its id into the shared
     * selectorTag set. Removing happens only if the id is present, and only that path refreshes
     * the row.
     */
    private fun updateItemStatus(add: Boolean) {
        if (add) AnimalAdapter.selectorTag.add(resources?.get(catDogAdapter!!.currentIndex)!!.id)
        else AnimalAdapter.selectorTag.apply {
            resources?.get(catDogAdapter!!.currentIndex)!!.apply { if (contains(this.id)) {
                AnimalAdapter.selectorTag.remove(this.id); animalAdapter!!.notifyItemChanged(catDogAdapter!!.currentIndex)
            } }
        }
    }

    /**
     * Starting a new play clears the mark, and resuming sets it again.
     */
    override fun onAudioPlay(animal: AnimalBean) {
        updateItemStatus(false)
    }

    override fun onAudioResume() {
        updateItemStatus(true)
    }

    override fun onAudioPause() {
        updateItemStatus(false)
    }

    override fun onAudioCompletion() {
        // The pre-decrement means a count of 1 pauses after the first completion.
        if ((--playCount) <= 0) playAudioService?.pause()
        updateItemStatus(false)
    }

    override fun onPause() {
        super.onPause()
        playAudioService?.pause()
    }

    override fun onStop() {
        super.onStop()
        playAudioService?.pause()
    }
}
