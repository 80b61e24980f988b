/*
 * Adapts incident types for a dropdown-style list, with separate styling for the collapsed view
 * and for the opened list. Both methods take the row from the base adapter and write the type name
 * into `childIncidentTitle`. Position 0 is styled as the grey first entry. In the opened list,
 * each row's background is picked by its place, so the rows join into one rounded, stroked box.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt
import com.lantetor.sprinthub.driverapp.views.FontAwesome

/**
 * Custom listview adapter to display incident types
 */
class ListIncidentAdapter(
    context: Context,
    layoutResource: Int,
    textViewResourceId: Int = 0,
    values: List<IncidentTypeEnt>
) : ArrayAdapter<IncidentTypeEnt>(context, layoutResource, textViewResourceId, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View = super.getView(position, convertView, parent)
        val menuItem = getItem(position)

        // A null item leaves the row exactly as the base adapter returned it.
        if (menuItem != null) {
            val mChildIncidentTitleTxt: TextView = rowView.findViewById(R.id.childIncidentTitle)
            val mChildIncidentIcn: FontAwesome = rowView.findViewById(R.id.childIncidentIcn)
            mChildIncidentTitleTxt.text = menuItem.incidentType

            // Only position 0 changes the icon's visibility and the text colour here; other
            // positions leave both as they are in the row view.
            if (position == 0) {
                mChildIncidentIcn.visibility = View.VISIBLE
                mChildIncidentTitleTxt.setTextColor(
                    context.resources.getColor(
                        R.color.sd_grey
                    )
                )
            }

            // Every non-null row in the collapsed view gets the same small rounded, stroked
            // background.
            rowView.background = context.resources
                .getDrawable(R.drawable.bg_inp_white_stroke_grey_small_rad)
        }
        return rowView;
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = super.getDropDownView(position, convertView, parent)
        val menuItem = getItem(position)

        if (menuItem != null) {
            val mChildIncidentTitleTxt: TextView = rowView
                .findViewById(R.id.childIncidentTitle)
            mChildIncidentTitleTxt.text = menuItem.incidentType

            // Both branches set the colour, so a reused row never keeps the grey from an earlier
            // position 0.
            if (position == 0) {
                mChildIncidentTitleTxt.setTextColor(
                    context.resources.getColor(
                        R.color.sd_grey
                    )
                )
            } else {
                mChildIncidentTitleTxt.setTextColor(context.resources.getColor(R.color.sd_black))
            }

            // For example, with `count` 3: position 0 gets the top shape, position 1 the middle
            // one (since 2 < 3), and position 2 the bottom one (since 3 < 3 is false). With a
            // single item, only the top shape is used.
            rowView.background = if (position == 0)
                context.resources.getDrawable(R.drawable.bg_inp_white_stroke_grey_small_rad_top)
            else if (position + 1 < count)
                context.resources.getDrawable(R.drawable.bg_inp_white_stroke_grey_small_rad_mid)
            else
                context.resources.getDrawable(R.drawable.bg_inp_white_stroke_grey_small_rad_bot)
        }
        return rowView
    }

}
