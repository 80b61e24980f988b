/*
 * Builds the rows of a menu list from a list of menu entries, where watermark entries get their
 * own layout and cannot be selected. `getItem`, `isEnabled` and the two view-type methods all read
 * the same `values` list, so the list view can tell rows apart and recycle each kind separately.
 * `getView` then either inflates the watermark layout or fills an icon, title and optional badge,
 * tinted with `primaryColor` when the entry is active.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.MenuItemDetails
import com.lantetor.sprinthub.driverapp.models.shared.MenuItemType
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

/**
 * Custom listview adapter to display menu items
 */
class ListMenuAdapter(
    context: Context,
    layoutResource: Int,
    textViewResourceId: Int = 0,
    private val primaryColor: Int,
    private val values: List<MenuItemDetails>
) : ArrayAdapter<MenuItemDetails>(context, layoutResource, textViewResourceId, values) {

    /**
     * Reads straight from `values`, returning a non-null entry. An out-of-range position throws
     * instead of returning null.
     */
    override fun getItem(position: Int): MenuItemDetails {
        return values[position]
    }

    /**
     * The list view treats a row as clickable only when its entry's `isEnabled` flag is true.
     */
    override fun isEnabled(position: Int): Boolean {
        return getItem(position).isEnabled
    }

    /**
     * The two types must match the values from `getItemViewType`, which are 0 for normal rows and
     * 1 for watermarks, so a watermark view is never handed back as `convertView` for a menu row.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).type == MenuItemType.WATERMARK) 1 else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val menuItem = getItem(position)

        val rowView: View = when (menuItem.type) {
            // The watermark row is inflated anew on every call, and `convertView` is not used for
            // it.
            MenuItemType.WATERMARK -> ViewUtils.inflater(context, R.layout.list_item_watermark)

            else -> super.getView(position, convertView, parent)
        }

        if (menuItem.type != MenuItemType.WATERMARK) {
            val menuIcn: ImageView = rowView.findViewById(R.id.menuIcn)
            val menuTxt: TextView = rowView.findViewById(R.id.menuTxt)
            val menuBadge: TextView = rowView.findViewById(R.id.menuBadge)

            // Active entries use `primaryColor` for the icon and title, and inactive ones use
            // grey.
            val color = if (menuItem.isActive) primaryColor else {
                context.resources.getColor(R.color.sd_grey)
            }

            menuIcn.setImageDrawable(menuItem.icon)
            menuIcn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            menuTxt.text = menuItem.title
            menuTxt.setTextColor(color)

            val badgeTxt = menuItem.subtitle
            // A non-null subtitle becomes the badge text, with the badge background tinted in
            // `primaryColor` when one is set.
            if (badgeTxt != null) {
                val badgeBackground = menuBadge.background
                if (badgeBackground != null) {
                    badgeBackground.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)
                }
                menuBadge.text = badgeTxt
            }

            // Hiding the badge when there is no subtitle clears any badge left over from a reused
            // row.
            menuBadge.visibility = if (badgeTxt != null) View.VISIBLE else View.GONE

            // Active rows get the lightest grey background, and others get a transparent one.
            rowView.setBackgroundColor(
                context.resources.getColor(
                    if (menuItem.isActive) R.color.sd_lightest_grey else R.color.sd_transparent
                )
            )
        } else {
            // The watermark view itself is disabled as well.
            rowView.isEnabled = false
        }

        return rowView
    }
}
