package com.valrobex.gouyu.service

import android.os.Binder

/** What [PlayAudioService] hands to the screens that bind it. */
class PlayAudioBinder(private val service: PlayAudioService) : Binder() {
    fun getService() = service
}
