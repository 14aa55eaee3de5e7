/*
 * Shows the zoo animals in a two-column grid and plays the sound of a tapped animal through a
 * bound PlayAudioService. Once the connection made in onAttach connects, it stores the service,
 * sets chooseAudioAction so that taps reach play, and registers this fragment as a playback
 * callback. The playback callbacks add or remove the id of the item at zooAdapter.currentIndex in
 * the shared AnimalAdapter.selectorTag set. onAudioCompletion counts down playCount so that
 * repeated playback stops after the requested number of plays. onResume, onPause and onStop pause
 * the service, and onDestroy removes the callback and unbinds.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.valrobex.adlibrary.manager.AdController
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.R
import com.valrobex.gouyu.adapter.AnimalAdapter
import com.valrobex.gouyu.adapter.ZooAdapter
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService
import com.valrobex.gouyu.ui.activity.HomeActivity
import com.renlalio.baselibrary.utils.dLog

class ZooVoiceFragment : ChooseAudioFragment(), IPlayAudioCallback {

    /**
     * Null until onServiceConnected receives a PlayAudioBinder. Every use is a safe call, so calls
     * made before binding do nothing.
     */
    var playAudioService: PlayAudioService? = null
    private val dataList = AnimalResources.zooResources.toList()
    /**
     * The adapter is built on dataList, so an adapter position is also an index into dataList in
     * updateItemStatus.
     */
    private val zooAdapter = ZooAdapter(dataList)
    private var adController: AdController? = null
    private var connection: ServiceConnection? = null
    /**
     * Holds the plays left for the current sound. chooseAudioAction sets it from count and
     * onAudioCompletion lowers it. With a count of 3, completions leave 2, 1 and then 0, and only
     * the third completion pauses the service.
     */
    var playCount = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        connection = object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                service: IBinder?
            ) {
                if (service is PlayAudioBinder) {
                    playAudioService = service.getService()
                    // This is set only after the service connects, so before that
                    // chooseAudioAction stays as the base class leaves it. Any count above 1 is
                    // passed to play as true.
                    chooseAudioAction = { animal, count ->
                        playCount = count
                        playAudioService?.play(animal, count > 1)
                    }
                    playAudioService?.addCallback(this@ZooVoiceFragment)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        // Only a HomeActivity host binds at attach time.
        if (context is HomeActivity) {
            val bindIntent = Intent(context, PlayAudioService::class.java)
            context.bindService(bindIntent, connection!!, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { adController = AdController(it, "zoo_page") }
        // Binds again with the same connection object at creation, whatever type the host is.
        connection?.let {
            context?.bindService(
                Intent(context, PlayAudioService::class.java),
                it,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_animal_voice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById<RecyclerView>(R.id.zoomRecycler).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        requireView().findViewById<RecyclerView>(R.id.zoomRecycler).layoutManager =
            GridLayoutManager(
                context, 2
            )
        requireView().findViewById<RecyclerView>(R.id.zoomRecycler).adapter = zooAdapter

        // Each tap asks for a single play, so playCount becomes 1 and the first completion pauses
        // the service.
        zooAdapter.itemClickListener = { _, animal ->
            dLog(animal.name)
            chooseAudioAction?.invoke(animal, 1)
        }
    }

    override fun onResume() {
        super.onResume()
        val container = context
        if (container != null) {
            adController?.let { controller ->
                val bannerAd = requireView().findViewById<FrameLayout>(R.id.bannerAd) ?: return
                controller.setBannerContainer(bannerAd)
                    ?.setContainer(FrameLayout(container).also {
                        zooAdapter.adView = it
                    })?.showAd()
            }
        }
        playAudioService?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is removed while playAudioService is still set, and only then is the
        // connection unbound.
        playAudioService?.removeCallBack(this@ZooVoiceFragment)
        connection?.let { context?.unbindService(it) }
    }

    companion object {
        private const val ANIMAL_KEY: String = "animal_key"

        @JvmStatic
        fun newInstance(): ZooVoiceFragment {
            return ZooVoiceFragment()
        }
    }

    /**
     * Marks or unmarks the item at zooAdapter.currentIndex in the shared selectorTag set, using
     * its id. Adding does not notify the adapter. Removing happens only when the id is present,
     * and only then is that row redrawn.
     */
    private fun updateItemStatus(isSelect: Boolean) {
        if (isSelect) {
            AnimalAdapter.selectorTag.add(dataList[zooAdapter.currentIndex].id)
        } else {
            if (AnimalAdapter.selectorTag.contains(dataList[zooAdapter.currentIndex].id)) {
                val id = AnimalResources.zooResources.toList()[zooAdapter.currentIndex].id
                AnimalAdapter.selectorTag.remove(id)
                zooAdapter.notifyItemChanged(zooAdapter.currentIndex)
            }
        }
    }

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
        // Completions past zero keep counting down below zero, and the service is still paused at
        // each of them.
        playCount--
        if (playCount <= 0) {
            playAudioService?.pause()
        }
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
