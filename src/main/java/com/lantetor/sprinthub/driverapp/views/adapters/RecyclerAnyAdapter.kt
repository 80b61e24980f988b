/*
 * Shows each element of an array as the toString text of a single TextView, inflating the
 * caller-supplied layout for every row. The row count is the array's length, and rows have no
 * click handling.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R

class RecyclerAnyAdapter(
    private val context: Context,
    private val layout: Int,
    private val values: Array<Any>
) : RecyclerView.Adapter<RecyclerAnyAdapter.RecyclerAnyView>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerAnyView {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(layout, parent, false)
        return RecyclerAnyView(view)
    }

    override fun onBindViewHolder(holder: RecyclerAnyView, position: Int) {
        val value = values[position]
        holder.bind(context, position, value)
    }

    override fun getItemCount(): Int {
        return values.size
    }

    class RecyclerAnyView(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(context: Context, position: Int, value: Any) {
            itemView.context
            // Looked up on every bind. The supplied layout must contain testItemTxt, or this view
            // is null and setting its text throws.
            val text = itemView.findViewById<TextView>(R.id.testItemTxt)
            text.text = value.toString()
        }
    }
}
