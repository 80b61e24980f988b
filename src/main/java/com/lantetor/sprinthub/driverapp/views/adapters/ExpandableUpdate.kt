/*
 * Adapter for an expandable list that shows each order as a group and its packages as children.
 * Group rows show the contact title, a package summary and a background colour; child rows show
 * package names, quantities and a coloured check icon. When a callback is given, the edit, copy
 * and check icons report taps as (copy flag, group position, child position, quantity).
 * handOffItemList supplies the group layout and switches group text to the no-total form, while
 * child hand-off text depends on a callback being present with isDelivery true. Every row view is
 * newly inflated, and convertView is never reused.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.FontAwesome

/**
 * isDelivery is only compared with true, so null behaves like false.
 */
class ExpandableUpdate(
    private val context: Context,
    private val values: List<OrderEnt>,
    private val isDelivery: Boolean? = false,
    private val isSubmit: Boolean = false,
    private val showQuantity: Boolean = false,
    private val handOffItemList: Int? = null,
    private val callback: ((Boolean, Int, Int, Int) -> Unit)? = null
) :
    BaseExpandableListAdapter() {

    /**
     * Colours are resolved once here and shared by every row.
     */
    private val green = context.resources.getColor(R.color.sd_green)
    private val grey = context.resources.getColor(R.color.sd_darker_grey)
    private val red = context.resources.getColor(R.color.sd_light_red)
    private val lightRed = context.resources.getColor(R.color.sd_lightest_red)
    private val white = context.resources.getColor(R.color.sd_white)

    /**
     * Positions index the lists directly, so an out-of-range position throws.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): OrderPackagesEnt =
        this.values[listPosition].orderPackages[expandedListPosition]

    override fun getChildrenCount(listPosition: Int): Int =
        this.values[listPosition].orderPackages.size

    override fun getChildView(
        listPosition: Int,
        expandedListPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = ViewUtils.inflater(context, R.layout.list_child_item_update)
        val item = getChild(listPosition, expandedListPosition)

        val itemTxt = view.findViewById<TextView>(R.id.childUpdateItemTxt)
        val currQtyTxt = view.findViewById<TextView>(R.id.childUpdateItemCurrQtyTxt)
        val newQtyTxt = view.findViewById<TextView>(R.id.childUpdateItemNewQtyTxt)
        val edit = view.findViewById<FontAwesome>(R.id.childUpdateItemEdit)
        val copy = view.findViewById<FontAwesome>(R.id.childUpdateItemCopy)
        val checkCopy = view.findViewById<FontAwesome>(R.id.childCheckItemCopy)


        // isHandOff comes only from handOffItemList, while isHandOffMode needs both a callback and
        // isDelivery true; with both set, a package of 3 named Box reads "3 Box".
        val isHandOff = handOffItemList != null
        val isHandOffMode = callback != null && isDelivery == true

        if (isHandOffMode) {
            itemTxt.text = if (isHandOff) {
                "${item.quantity} ${item.packageDetails.name}"
            } else {
                item.getPackagesStr(context)
            }
            currQtyTxt.visibility = GONE
            newQtyTxt.visibility = GONE
        } else {
            itemTxt.text = item.packageDetails.name
            currQtyTxt.visibility = VISIBLE

            // With quantity 5 and deliveryQuantity 3, "5" is shown struck through next to "3";
            // equal or missing delivery quantities show only the original.
            if (showQuantity) {
                currQtyTxt.text = item.quantity.toString()
                currQtyTxt.visibility = VISIBLE

                if (item.deliveryQuantity != null && item.deliveryQuantity != item.quantity) {
                    newQtyTxt.text = item.deliveryQuantity.toString()
                    newQtyTxt.visibility = VISIBLE
                    currQtyTxt.paintFlags = copy.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    newQtyTxt.visibility = GONE
                    currQtyTxt.paintFlags = copy.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
            } else {
                // Without showQuantity, only the delivery quantity is shown, and the field is
                // hidden while none is recorded.
                if (item.deliveryQuantity != null) {
                    currQtyTxt.text = item.deliveryQuantity.toString()
                    currQtyTxt.visibility = VISIBLE
                } else {
                    currQtyTxt.visibility = GONE
                }
                newQtyTxt.visibility = GONE
            }
        }

        // Green means a delivery quantity is recorded for a package with quantity above zero; red
        // marks a package still pending during submit; every other case is grey.
        if (item.deliveryQuantity != null) {
            if (item.quantity > 0) {
                checkCopy.setTextColor(green)
            } else {
                checkCopy.setTextColor(grey)
            }
        } else if (isSubmit && item.quantity > 0) {
            checkCopy.setTextColor(red)
        } else {
            checkCopy.setTextColor(grey)
        }

        // Copy is always offered with a callback; delivery mode swaps edit for the check icon.
        // Check passes the package quantity, while edit and copy pass 0 and differ only in the
        // flag.
        if (callback != null) {
            copy.visibility = VISIBLE
            edit.visibility = if (isDelivery == true) GONE else VISIBLE
            checkCopy.visibility = if (isDelivery == true) VISIBLE else GONE

            checkCopy.setOnClickListener {
                callback(false, listPosition, expandedListPosition, item.quantity)
            }

            edit.setOnClickListener {
                callback(false, listPosition, expandedListPosition, 0)
            }

            copy.setOnClickListener {
                callback(true, listPosition, expandedListPosition, 0)
            }
        } else {
            edit.visibility = GONE
            copy.visibility = GONE
            checkCopy.visibility = GONE
        }

        return view
    }

    /**
     * Child ids restart at 0 in each group, which matches hasStableIds returning false.
     */
    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long =
        expandedListPosition.toLong()

    override fun getGroup(listPosition: Int): OrderEnt = this.values[listPosition]

    override fun getGroupCount(): Int = this.values.size

    override fun getGroupId(listPosition: Int): Long = listPosition.toLong()

    override fun getGroupView(
        listPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // handOffItemList is used as a layout resource id, so that layout must contain the same
        // view ids.
        val view =
            ViewUtils.inflater(context, handOffItemList ?: R.layout.list_group_item_update)
        val group = getGroup(listPosition)

        val title = view.findViewById<TextView>(R.id.groupUpdateItemTitle)
        val quantity = view.findViewById<TextView>(R.id.groupUpdateItemSubtitle)
        val indicator = view.findViewById<TextView>(R.id.group_indicator)

        val isHandOffMode = handOffItemList != null

        val orderDesc = if (isHandOffMode) {
            group.getPackagesStrNoTotal(context)
        } else {
            group.getPackagesStr(context)
        }

        // Falls back to the unnamed text when there is no contact or getTitle returns null.
        title.text =
            group.contact?.getTitle(context, context.getString(R.string.edition_antech))
                ?: context.getString(R.string.unnamed)
        quantity.text = orderDesc
        // Collapsed groups show the summary; expanded groups show it only when it equals the none
        // text, and hand-off mode always hides it.
        quantity.visibility =
            if ((isExpanded && orderDesc != context.getString(R.string.none_big)) || isHandOffMode)
                GONE
            else
                VISIBLE

        // Packages [(quantity 2, no delivery), (1, 1)] make this true during submit, giving the
        // light red background.
        val hasFinished =
            if (isSubmit) group.orderPackages.any { it.quantity > 0 && it.deliveryQuantity == null } else false

        if (hasFinished) {
            view.setBackgroundColor(lightRed)
        } else {
            view.setBackgroundColor(white)
        }

        // The safe call skips the chevron when the inflated layout has no indicator view.
        if (isExpanded) indicator?.text = context.getString(R.string.fa_chevron_up)
        else indicator?.text = context.getString(R.string.fa_chevron_down)


        return view
    }

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
