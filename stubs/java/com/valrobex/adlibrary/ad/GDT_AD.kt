// Stand-in for the GDT (Tencent) ad network SDK, which this build cannot have: it starts nothing
// and has no ad to give.
package com.valrobex.adlibrary.ad

import android.app.Application

object GDT_AD {
    fun init(application: Application) {}
}
