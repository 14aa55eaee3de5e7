/*
 * Bound service that owns one MediaPlayer and reports player events to registered
 * IPlayAudioCallback listeners. play resolves the animal's audio through AnimalAudioManager and
 * starts the player inside the path callback. Pause, resume and completion reach every listener in
 * the order they registered. onDestroy releases the player, so no method may use it after that.
 */
package com.valrobex.gouyu.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import com.valrobex.gouyu.AnimalResources
import com.valrobex.gouyu.bean.AnimalBean
import com.valrobex.gouyu.network.AnimalAudioManager

class PlayAudioService : Service() {

    private val mediaPlayer: MediaPlayer by lazy {
        MediaPlayer()
    }

    private var currentPlayAudio: AnimalBean? = null

    private val callbacks: ArrayList<IPlayAudioCallback> = arrayListOf()

    override fun onBind(intent: Intent?): IBinder? = PlayAudioBinder(this)

    override fun onCreate() {
        super.onCreate()
        mediaPlayer.setOnCompletionListener { callbacks.forEach { it.onAudioCompletion() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    fun play(
        animal: AnimalBean,
        isLooping: Boolean = false,
        onError: ((String) -> Unit)? = null
    ) {
        // Calling play again for the animal that is already playing pauses it instead of
        // restarting it.
        if (animal == currentPlayAudio && isPlay()) {
            pause()
            currentPlayAudio = animal
            return
        }
        // Listeners get a pause and then the new animal before the file is ready, so the UI
        // switches at once.
        callbacks.forEach {
            it.onAudioPause()
            it.onAudioPlay(animal)
        }
        currentPlayAudio = animal
        AnimalAudioManager.getOrDownloadAnimal(
            animal, this
        ) { path ->
            // Play the local audio file once it is available
            try {
                mediaPlayer.reset()
                mediaPlayer.setDataSource(path)
                mediaPlayer.isLooping = isLooping
                mediaPlayer.prepare()
                mediaPlayer.start()
            } catch (e: Exception) {
                // Clearing the current animal makes a later resume start the first dog resource
                // instead of the failed one.
                currentPlayAudio = null
                callbacks.forEach { it.onAudioPause() }
                onError?.invoke(e.message ?: "")
            }
        }
    }

    fun resume() {

        callbacks.forEach {
            it.onAudioResume()
        }
        // If nothing has been chosen yet, resume falls back to the first entry of the dog
        // resources.
        if (currentPlayAudio == null) play(AnimalResources.dogResources.first())
        else if (!isPlay()) mediaPlayer.start()
    }

    fun pause() {

        callbacks.forEach {
            it.onAudioPause()
        }
        if (isPlay()) mediaPlayer.pause()
    }

    private fun release() {
        // stop while playing (stop throws in the idle and error states), reset, then release; the
        // player cannot be used after release.
        if (isPlay()) mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.release()
    }

    fun isPlay(): Boolean {
        return mediaPlayer.isPlaying
    }

    fun addCallback(callback: IPlayAudioCallback) {
        callbacks.add(callback)
    }

    fun removeCallBack(callback: IPlayAudioCallback) {
        callbacks.remove(callback)
    }

}
