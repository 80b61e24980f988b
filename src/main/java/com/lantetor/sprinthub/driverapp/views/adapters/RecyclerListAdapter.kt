/*
 * Shows a list of mixed items in item_pickup_status rows. RecyclerListViewHolder decides per type
 * what each row shows, and the callback receives the tapped item itself.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R

class RecyclerListAdapter(
    private val items: List<Any>,
    private val callback: (Any) -> Unit
): RecyclerView.Adapter<RecyclerListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view: View = layoutInflater.inflate(R.layout.item_pickup_status, parent, false)
        return RecyclerListViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerListViewHolder, position: Int) {
        // Every holder gets the same callback; the item is passed in so the click listener
        // captures it, not the position.
        holder.bind(items[position], callback)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
