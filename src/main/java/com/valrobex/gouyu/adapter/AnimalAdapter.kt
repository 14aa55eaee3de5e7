/*
 * Base adapter for the animal lists: it shows one row per AnimalBean and, when adView is set, one
 * extra ad row after them. Subclasses create the holders, while this class handles the item count,
 * the ad view type, the selection state and the grid span. Selected ids are kept in a companion
 * list, so every adapter instance shares them.
 */
package com.valrobex.gouyu.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrobex.gouyu.bean.AnimalBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

abstract class AnimalAdapter(list: List<AnimalBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    companion object {
        const val AD_TYPE = -1
        var selectorTag = ArrayList<Int>()
    }
    var listData = ArrayList(list)
    var adView: ViewGroup? = null
    var itemClickListener: ((view: View, data: AnimalBean) -> Unit)? = null
    var currentIndex=0//当前点击索引
    override fun getItemViewType(position: Int): Int {
        // Every position past the data is the ad row; with 10 items and an adView, getItemCount
        // gives 11 and position 10 is AD_TYPE.
        if (position>=listData.size) return AD_TYPE
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position >= listData.size) return
        val animalId = listData[position].id
        holder.itemView.apply {
            isSelected = selectorTag.contains(animalId)
            holder.itemView.setOnClickListener {view->
                itemClickListener?.invoke(view, listData[position])
                currentIndex=position
                // The id is added only once, so repeated clicks never duplicate it, while the
                // callback above runs on every click.
                if (!selectorTag.contains(animalId)){
                    selectorTag.add(animalId)
                    isSelected = true
                }
            }
        }
    }


    override fun getItemCount(): Int {
        return listData.size+
                if (adView==null) 0 else 1
    }

    protected fun getAdView(parent: ViewGroup): View {
        return adView?.let {
            val root = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            (it.parent as? ViewGroup)?.removeAllViews()
            // A view can have only one parent, so adView is first removed from the wrapper it got
            // in an earlier call; otherwise addView would throw.
            root.addView(it)
            it.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            root
        } ?: View(parent.context)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val lm= recyclerView.layoutManager
        if(lm is GridLayoutManager){
            lm.spanSizeLookup=object :GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    // The ad takes the whole row: with spanCount 3 and 7 items, positions 0 to 6
                    // take one cell each and position 7 spans all 3.
                    if(getItemViewType(position)== AD_TYPE)return lm.spanCount
                    return 1

                }

            }
        }
    }
}
