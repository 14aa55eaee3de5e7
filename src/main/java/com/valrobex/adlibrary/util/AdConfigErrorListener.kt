package com.valrobex.adlibrary.util

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Stateless singleton, so one instance can serve every config request.
 */
internal object AdConfigErrorListener : Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError) {
        // Ad config request errors are ignored.
    }

}
