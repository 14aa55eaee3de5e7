package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent

/**
 * The pay page, when no pay app is installed; closing it returns to the screen that opened it.
 */
class PlayActivity : WebViewActivity() {
    companion object {
        fun getIntent(context: Context, url: String): Intent =
            Intent(context, PlayActivity::class.java).putExtra(TITLE_KEY, "支付").putExtra(URL_KEY, url)
    }
}
