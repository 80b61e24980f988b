/*
 * Binds one row to either a pickup status type or an OrderActions value, and sends that item to
 * the callback when the row is tapped.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.response.GetPickupOrderStatusTypesItem

class RecyclerListViewHolder(private val view: View): RecyclerView.ViewHolder(view) {
    val textView: TextView = view.findViewById<TextView>(R.id.itemPickupDescription)
    val container: View = this.view.findViewById<View>(R.id.itemPickupContainer)

    fun bind(item: Any, callback: (Any) -> Unit) {
        // Items of any other type change nothing, so the row keeps its earlier text and listener.
        when (item) {
            is GetPickupOrderStatusTypesItem -> {
                textView.text = item.description
                // Set on every bind, so a reused row loses an earlier item's highlight; selected
                // true gives light green, and anything else gives white.
                val color = ContextCompat.getColor(textView.context, when (item.selected) {
                    true -> R.color.sd_lighter_green
                    else -> R.color.sd_white
                })
                container.setBackgroundColor(color)
                view.setOnClickListener { callback.invoke(item) }
            }
            is OrderActions -> {
                textView.text = item.name
                view.setOnClickListener { callback.invoke(item) }
            }
        }
    }
}
