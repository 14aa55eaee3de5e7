/*
 * Resolves an animal's audio to a local file path by reading paths stored in private
 * SharedPreferences under the animal's id, or by starting an OkHttp download handled by
 * AudioDownloadCallback. getOrDownloadAnimal keeps a single active call: it cancels the previous
 * call and drops the previous animal from the in-flight list before it reuses, skips or downloads.
 */
package com.valrobex.gouyu.network

import android.content.Context
import android.content.SharedPreferences
import com.valrobex.gouyu.bean.AnimalBean
import java.io.File
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object AnimalAudioManager {
    private var okHttpClient = OkHttpClient()
    private var call: Call? = null
    private const val SHARED_PREFERENCES_NAME = "animal_manager"
    private var preAnimal: AnimalBean? = null
    private val runRequest = arrayListOf<AnimalBean>()

    internal fun getSharedPreference(context: Context): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun putAnimalAudio(animal: AnimalBean, context: Context) {
        val request: Request =
            Request.Builder().url(animal.url).get().build()
        okHttpClient.newCall(request).enqueue(AudioDownloadCallback(context, animal))
    }

    fun getAnimalAudio(animal: AnimalBean, context: Context): String? {
        return getSharedPreference(context).getString(animal.id.toString(), null)
    }

    fun getOrDownloadAnimal(animal: AnimalBean, context: Context, result: (String) -> Unit) {
        // The id is used as a string key, so id 7 reads key "7"; null means no path is stored yet.
        val path = getSharedPreference(context).getString(animal.id.toString(), null)
        // Cancelling happens before any check, so a new request stops the earlier download even
        // when a stored file is then reused.
        call?.cancel()
        preAnimal?.let {
            runRequest.remove(it)
        }

        fun download(){
            preAnimal = animal
            runRequest.add(animal)
            call = okHttpClient.newCall(Request.Builder().url(animal.url).get().build())
            call!!.enqueue(AudioDownloadCallback(context, animal, result))
        }
        
        if (path == null) {
            download()
            return
        } else {
            // An animal still listed as in flight returns without invoking result.
            if (runRequest.contains(animal)) return
            else {
                if (File(path).exists()) {
                    result(path)
                } else download()
            }

        }

    }

}
