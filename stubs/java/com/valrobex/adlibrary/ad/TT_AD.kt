// Stand-in for the Pangle (TT) ad network SDK, which this build cannot have: it starts nothing
// and has no ad to give.
package com.valrobex.adlibrary.ad

import android.content.Context

object TT_AD {
    fun init(context: Context) {}
}
