/*
 * PlayAudioService notifies this listener of play, pause, resume and completion.
 */
package com.valrobex.gouyu.service

import com.valrobex.gouyu.bean.AnimalBean

interface IPlayAudioCallback {
    fun onAudioPlay(animal: AnimalBean)
    fun onAudioPause()
    fun onAudioResume()
    fun onAudioCompletion()
}
