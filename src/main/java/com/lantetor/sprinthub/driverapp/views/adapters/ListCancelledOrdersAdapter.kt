/*
 * Fills each row of a list of cancelled destinations with a title and an address taken from the
 * destination's contact. The base adapter inflates or reuses the row, and `getView` then
 * overwrites its two text views, falling back to the unnamed string whenever a value is missing.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt

/**
 * Custom listview adapter to display cancelled destinations
 */
class ListCancelledOrdersAdapter(
    context: Context,
    layoutResource: Int = R.layout.list_item_title_subtitle,
    textViewResourceId: Int = R.id.listItemTitle,
    private val edition: String,
    values: List<DestinationEnt>
) : ArrayAdapter<DestinationEnt>(context, layoutResource, textViewResourceId, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter reuses `convertView` or inflates `layoutResource`, and puts the item's
        // string form into `listItemTitle`, which is then overwritten below.
        val rowView: View = super.getView(position, convertView, parent)
        val menuItem = getItem(position)
        val listItemTitleTxt: TextView = rowView.findViewById(R.id.listItemTitle)
        val listItemSubTitleTxt: TextView = rowView.findViewById(R.id.listItemSubtitle)

        // The `edition` passed at construction is forwarded to `getTitle`. A null item, contact or
        // title all end in the unnamed string.
        listItemTitleTxt.text =
            menuItem?.contact?.getTitle(context, edition) ?: context.getString(R.string.unnamed)
        // The subtitle has the same fallback when the address or its full text is null.
        listItemSubTitleTxt.text =
            menuItem?.contact?.address?.getAllAddress(context) ?: context.getString(R.string.unnamed)

        return rowView
    }
}
