/*
 * Base fragment that binds to PlayAudioService when it is created and registers itself as a
 * playback listener once connected, so subclasses only implement the IPlayAudioCallback methods.
 * The play, pause and resume helpers forward to the service and do nothing until the connection
 * has delivered it. On destroy it unregisters and then unbinds.
 */
package com.valrobex.gouyu.ui.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.fragment.app.Fragment
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.service.IPlayAudioCallback
import com.valrobex.gouyu.service.PlayAudioBinder
import com.valrobex.gouyu.service.PlayAudioService

abstract class AbsPlayAudioFragment : Fragment(), IPlayAudioCallback {
    private var playAudioService: PlayAudioService? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only a PlayAudioBinder yields the service; any other binder leaves the fragment
            // unconnected.
            if (binder is PlayAudioBinder) {
                playAudioService = binder.getService()
                playAudioService?.addCallback(this@AbsPlayAudioFragment)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            playAudioService?.removeCallBack(this@AbsPlayAudioFragment)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            val intent = Intent(it, PlayAudioService::class.java)
            it.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    protected fun play(animal: AnimalBean) {
        playAudioService?.play(animal)
    }

    protected fun pause() {
        playAudioService?.pause()
    }

    protected fun resume() {
        playAudioService?.resume()
    }


    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed before unbinding so the service stops calling back into the
        // destroyed fragment.
        playAudioService?.removeCallBack(this)
        context?.unbindService(connection)
    }
}
