/*
 * A RecyclerView holder whose setText finds a TextView by id and returns the holder, so calls
 * chain.
 */
package com.renlalio.baselibrary.adapter

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setText(@IdRes id: Int, text: CharSequence) = apply {
        itemView.findViewById<TextView>(id).text = text
    }
}
