/*
 * Shows name/value pairs in a list, one pair per row, with the name and value put into two text
 * views of the given layout. The base adapter supplies the row view, and `getView` only overwrites
 * the two texts.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.ItemNameWithValue

/**
 * Custom listview adapter to display items
 */
class ListHandOffAdapter(
    context: Context,
    private val layoutResource: Int,
    private val textViewResourceId: Int = 0,
    private val values: List<ItemNameWithValue>
) : ArrayAdapter<ItemNameWithValue>(context, layoutResource, textViewResourceId, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The row comes from the base adapter, so the layout must contain both `itemNameTxt` and
        // `itemQuantityTxt`, or the non-null `TextView` casts below fail.
        val rowView = super.getView(position, convertView, parent)

        val itemNameTxt: TextView = rowView.findViewById(R.id.itemNameTxt)
        val itemQuantityTxt: TextView = rowView.findViewById(R.id.itemQuantityTxt)

        // Reads from the constructor's `values` list rather than `getItem`, so rows follow that
        // list as given.
        itemNameTxt.text = values[position].name
        itemQuantityTxt.text = values[position].value

        return rowView
    }
}
