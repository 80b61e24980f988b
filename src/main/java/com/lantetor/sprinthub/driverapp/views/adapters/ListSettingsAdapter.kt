/*
 * Fills each settings row from a SettingsItemDetails and picks one of three looks from its data.
 * Null data shows a disabled toggle. An editable item whose data is a Boolean or PrinterItem shows
 * a coloured toggle. Any other case shows plain text with no icon. The action area is dimmed for
 * items that are not editable, and a tap on it passes the row position to the callback.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.PrinterItem
import com.lantetor.sprinthub.driverapp.models.shared.SettingsItemDetails
import com.lantetor.sprinthub.driverapp.views.FontAwesome

class ListSettingsAdapter(
    context: Context,
    layoutResource: Int = R.layout.list_item_settings,
    textViewResourceId: Int = R.id.settingsTitle,
    values: List<SettingsItemDetails>,
    private val callback: (position: Int) -> Unit
) : ArrayAdapter<SettingsItemDetails>(context, layoutResource, textViewResourceId, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // ArrayAdapter inflates or reuses the row and writes the item's toString into
        // settingsTitle; the item's own title overwrites that text below.
        val row = super.getView(position, convertView, parent)
        val listItem = getItem(position)
        val title = row.findViewById<TextView>(R.id.settingsTitle)
        val description = row.findViewById<TextView>(R.id.settingsDescription)
        val iconTxt = row.findViewById<FontAwesome>(R.id.settingsToggle)
        val settingsToggle = row.findViewById<TextView>(R.id.settingsValue)
        val container = row.findViewById<LinearLayout>(R.id.settingsAction)

        listItem?.let { item ->
            val value = item.data as? Boolean
            title.text = item.title

            // Visibility is set in both cases because a reused row may still hold another item's
            // state.
            item.description?.let {
                description.text = it
                description.visibility = View.VISIBLE
            } ?: run {
                description.visibility = View.GONE
            }


            when {
                item.data == null -> {
                    val colorId = context.resources.getColor(R.color.sd_primary)
                    // Shown again here because the last branch hides the icon and rows are reused.
                    iconTxt.visibility = View.VISIBLE

                    settingsToggle.apply {
                        text = context.getString(R.string.disabled)
                        setTextColor(colorId)
                    }

                    iconTxt.apply {
                        text = context.getString(R.string.fa_toggle_off)
                        setTextColor(colorId)
                    }
                }

                (value !== null || item.data is PrinterItem) && item.isEditable -> {
                    // Only editable items with Boolean or PrinterItem data reach this branch. For
                    // example, false gives the toggle-off icon, the disabled label and sd_primary,
                    // while true gives toggle-on, enabled and sd_green.
                    iconTxt.visibility = View.VISIBLE

                    // A printer entry always shows as switched on
                    val enabled = when (item.data) {
                        is PrinterItem -> R.string.fa_toggle_on
                        else -> when (value) {
                            true -> R.string.fa_toggle_on
                            else -> R.string.fa_toggle_off
                        }
                    }

                    val statusColorId = when (item.data) {
                        is PrinterItem -> R.color.sd_green
                        else -> when (value) {
                            true -> R.color.sd_green
                            else -> R.color.sd_primary
                        }
                    }

                    val statusColor = context.resources.getColor(statusColorId)

                    // A printer shows its own title in place of an enabled or disabled label.
                    settingsToggle.text = when (item.data) {
                        is PrinterItem -> (item.data as PrinterItem).title
                        else -> when (value) {
                            true -> context.getString(R.string.enabled)
                            else -> context.getString(R.string.disabled)
                        }
                    }
                    settingsToggle.setTextColor(statusColor)

                    iconTxt.apply {
                        text = context.getString(enabled)
                        setTextColor(statusColor)
                    }
                }

                else -> {
                    // Covers Booleans and PrinterItems that are not editable, and any other data
                    // type. A non-editable true shows the enabled label with no icon; a
                    // PrinterItem here shows its toString.
                    iconTxt.visibility = View.GONE

                    settingsToggle.text = when {
                        value != null -> {
                            when (value) {
                                true -> context.getString(R.string.enabled)
                                else -> context.getString(R.string.disabled)
                            }
                        }
                        else -> item.data.toString()
                    }
                }
            }

            // Dimming is only visual: the click listener below is attached whatever isEditable is.
            container.alpha = when (item.isEditable) {
                true -> 1.0f
                else -> 0.5f
            }

            container.setOnClickListener {
                // Only the index into the list reaches the callback, not the item.
                callback.invoke(position)
            }
        }

        return row
    }
}
