/*
 * Shows item names and quantities in a list, in one of two layouts chosen at construction by
 * `isSummary`. The base adapter supplies the row, and `getView` fills the matching pair of text
 * views from the `values` list. Only the non-summary layout colours the quantity, by whether it is
 * zero.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt

/**
 * Custom listview adapter to display items
 */
class ListItemAdapter(
    context: Context,
    private val layoutResource: Int,
    private val textViewResourceId: Int = 0,
    private val isSummary: Boolean = false,
    private val values: List<ItemsDetailsEnt>
) : ArrayAdapter<ItemsDetailsEnt>(context, layoutResource, textViewResourceId, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = super.getView(position, convertView, parent)

        // The layout passed in must contain the view ids for the chosen mode, or the
        // `findViewById` results fail the non-null `TextView` casts.
        if (isSummary) {
            val itemNameSummaryTxt: TextView = rowView.findViewById(R.id.itemNameSummaryTxt)
            val itemQuantitySummaryTxt: TextView =
                rowView.findViewById(R.id.itemQuantitySummaryTxt)

            itemNameSummaryTxt.text = values[position].name
            // The quantity is shown as its plain decimal string.
            itemQuantitySummaryTxt.text = values[position].quantity.toString()
        } else {
            val itemNameTxt: TextView = rowView.findViewById(R.id.itemNameTxt)
            val itemQuantityTxt: TextView = rowView.findViewById(R.id.itemQuantityTxt)

            itemNameTxt.text = values[position].name
            itemQuantityTxt.text = values[position].quantity.toString()

            // For example, a quantity of 3 shows in light black, while 0 shows in the darker grey.
            val color = if (values[position].quantity != 0)
                context.resources.getColor(R.color.sd_light_black)
            else
                context.resources.getColor(R.color.sd_darker_grey)

            itemQuantityTxt.setTextColor(color)
        }

        return rowView
    }
}
