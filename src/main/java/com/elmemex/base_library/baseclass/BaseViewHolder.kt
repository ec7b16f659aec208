/*
 * Adapters such as BaseStickySectionAdapter call these setters from their bind hooks. Each call
 * searches itemView with findViewById again and nothing is cached, so the id must exist under
 * itemView or the call throws.
 */
package com.elmemex.base_library.baseclass

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

/**
 * ViewHolder with setters that find a child view by id and fill it.
 */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setText(@IdRes id: Int, text: String) {
        itemView.findViewById<TextView>(id).text = text
    }

    /**
     * The StringRes overload shows the string resource, not the number as text.
     */
    fun setText(@IdRes id: Int, @StringRes resId: Int) {
        itemView.findViewById<TextView>(id).setText(resId)
    }

    fun setImage(@IdRes id: Int, @DrawableRes resId: Int) {
        itemView.findViewById<ImageView>(id).setImageResource(resId)
    }
}
