package com.valrobex.gouyu.network

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog
import com.valrobex.gouyu.bean.AnimalBean
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Saves a downloaded clip in the app's storage, keeps its path under the animal's id where
 * [AnimalAudioManager] reads it, then hands the path to [result] on the main thread.
 */
class AudioDownloadCallback(
    context: Context,
    private val animal: AnimalBean,
    private val result: ((String) -> Unit)? = null
) : Callback {
    private val context = context.applicationContext

    override fun onFailure(call: Call, e: IOException) {
        eLog("${animal.name}: $e")
    }

    override fun onResponse(call: Call, response: Response) {
        val file = File(File(context.filesDir, "audio").apply { mkdirs() },
            "${animal.id}.${animal.url.substringBefore('?').substringAfterLast('.')}")
        try {
            response.use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                file.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
            }
        } catch (e: IOException) {
            onFailure(call, e)
            file.delete()
            return
        }
        AnimalAudioManager.getSharedPreference(context).edit().putString(animal.id.toString(), file.absolutePath).apply()
        result?.let { BaseConstant.mainHandler.post { it(file.absolutePath) } }
    }
}
