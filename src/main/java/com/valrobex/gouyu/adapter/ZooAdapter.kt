/*
 * Fills item_cat_dog_voice rows with each animal's name and leaves the ad row, selection and
 * clicks to the base class.
 */
package com.valrobex.gouyu.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.valrobex.gouyu.R
import com.valrobex.gouyu.bean.AnimalBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

class ZooAdapter(list: List<AnimalBean>) : AnimalAdapter(list) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType==AD_TYPE)return BaseViewHolder(getAdView(parent))
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_cat_dog_voice, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The extra ad position is past the end of listData, so it must return before the name
        // lookup.
        if (position >= listData.size) return
        super.onBindViewHolder(holder, position)
        holder.setText(R.id.cat_dog_title, listData[position].name)
    }

}
