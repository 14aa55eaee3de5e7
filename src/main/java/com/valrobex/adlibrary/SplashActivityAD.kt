/*
 * Bare launch screen that requests the "start_page" ad into splashAd as soon as onCreate runs. It
 * skips the agreement check, SDK setup and config request that SplashActivity performs before
 * showing its ad.
 */
package com.valrobex.adlibrary

import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.valrobex.adlibrary.manager.AdController

class SplashActivityAD : AppCompatActivity() {

    private lateinit var adController: AdController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        adController = AdController(this, "start_page").setContainer(findViewById<FrameLayout>(R.id.splashAd))

        adController.showAd()
    }

}
