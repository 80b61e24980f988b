/*
 * Adapts a mixed list of group objects into an Android ExpandableListView, choosing how to count,
 * fetch and draw each group and child by checking the object's runtime class. getChildrenCount and
 * getChild read the child collection that matches the group's class, and getChildView then looks
 * at the child's own class to decide which view IDs to fill. Both view methods inflate a new
 * layout on every call and ignore convertView, so any click listeners are attached again on each
 * bind. Clicks are reported through the optional callback as group position, child position and an
 * action string taken from Actions. updateValues only swaps the list, so notifyDataSetChanged must
 * be called afterwards before the list redraws.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.Actions
import com.lantetor.sprinthub.driverapp.models.enum_.OrderType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.response.AvailableRoute
import com.lantetor.sprinthub.driverapp.models.response.AvailableRoutes
import com.lantetor.sprinthub.driverapp.models.response.VehicleChecklistGroup
import com.lantetor.sprinthub.driverapp.models.shared.GroupTitleWithAction
import com.lantetor.sprinthub.driverapp.models.shared.GroupTitleWithActionValue
import com.lantetor.sprinthub.driverapp.models.shared.ItemNameWithValue
import com.lantetor.sprinthub.driverapp.models.shared.ItemWithAction
import com.lantetor.sprinthub.driverapp.models.shared.OrderTypeDestinations
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.FontAwesome

/**
 * Both layout resources must contain every view ID looked up by the branches used with them.
 * edition is only passed on to the contact title of destination children.
 */
class ExpandableListAnyAdapter(private val context: Context,
                               private val childLayout: Int,
                               private val groupLayout: Int,
                               private var values: List<Any>,
                               private val edition: String? = null,
                               private val callback: ((groupPosition: Int, childPosition: Int, action: String) -> Unit)? = null) : BaseExpandableListAdapter() {
    /**
     * Colors and strings are resolved once here and reused for every checklist child instead of
     * being read on each bind.
     */
    private val green: Int = context.resources.getColor(R.color.sd_green)
    private val red: Int = context.resources.getColor(R.color.sd_primary)
    private val gray: Int = context.resources.getColor(R.color.sd_grey)
    private val passed: String = context.getString(R.string.passed)
    private val failed: String = context.getString(R.string.failed)
    private val empty: String = context.getString(R.string.empty_str)
    private val check: String = context.getString(R.string.fa_check_circle)
    private val times: String = context.getString(R.string.fa_times_circle)
    private val circle: String = context.getString(R.string.fa_circle_thin)

    /**
     * Replaces only the reference and does not notify the list, so existing group and child
     * positions stay in use until the adapter is refreshed.
     */
    fun updateValues(data: List<Any>) { this.values = data }
    /**
     * Each supported group type keeps its children in its own collection; an unsupported group
     * yields null, which getChildView leaves unfilled. A childPosition past the end of the
     * collection throws from the list index.
     */
    override fun getChild(groupPosition: Int, childPosition: Int) = when (this.values[groupPosition]) {
        is AvailableRoutes -> (this.values[groupPosition] as AvailableRoutes).routes[childPosition]
        is VehicleChecklistGroup -> (this.values[groupPosition] as VehicleChecklistGroup).items[childPosition]
        is OrderTypeDestinations -> (this.values[groupPosition] as OrderTypeDestinations).items[childPosition]
        is GroupTitleWithAction -> (this.values[groupPosition] as GroupTitleWithAction).items[childPosition]
        is GroupTitleWithActionValue -> (this.values[groupPosition] as GroupTitleWithActionValue).items[childPosition]
        else -> null
    }

    /**
     * Unsupported group types report 0 children, which keeps this count consistent with getChild
     * returning null for them.
     */
    override fun getChildrenCount(groupPosition: Int) = when (this.values[groupPosition]) {
        is AvailableRoutes -> (this.values[groupPosition] as AvailableRoutes).routes.size
        is VehicleChecklistGroup -> (this.values[groupPosition] as VehicleChecklistGroup).items.size
        is OrderTypeDestinations -> (this.values[groupPosition] as OrderTypeDestinations).items.size
        is GroupTitleWithAction -> (this.values[groupPosition] as GroupTitleWithAction).items.size
        is GroupTitleWithActionValue -> (this.values[groupPosition] as GroupTitleWithActionValue).items.size
        else -> 0
    }

    /**
     * The ID is the child position only, so children in different groups share IDs; this matches
     * hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
    /**
     * A fresh view is inflated on every call, so no text, color or listener carries over from an
     * earlier item.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val viewResource = ViewUtils.inflater(context, childLayout)
        val item = getChild(groupPosition, childPosition)

        if (item is AvailableRoute) {
            val date: TextView = viewResource.findViewById(R.id.childItemDateTxt)
            val dateQuantity: TextView = viewResource.findViewById(R.id.childItemDateQuantityTxt)

            // Shows the route as id and template name joined through the str_dash_str format, for
            // example id 12 with template North becomes that format applied to 12 and North.
            date.text = String.format(context.getString(R.string.str_dash_str), item.id, item.routeTemplateName)
            // The quantity marker is shown only for the route flagged active; inactive routes
            // remove it from layout entirely.
            dateQuantity.visibility = if(item.isActive) View.VISIBLE else View.GONE
        } else if (item is VehicleChecklistEnt) {
            val title: TextView = viewResource.findViewById(R.id.childItemVehicleChecklistTitle)
            val subTitle: TextView = viewResource.findViewById(R.id.childItemVehicleChecklistSubtitle)
            val labelView: LinearLayout = viewResource.findViewById(R.id.childItemVehicleChecklistLabelView)
            val actionIcon: FontAwesome = viewResource.findViewById(R.id.childItemVehicleChecklistActionIcn)
            val actionLabel: TextView = viewResource.findViewById(R.id.childItemVehicleChecklistActionLbl)
            val actionView: LinearLayout = viewResource.findViewById(R.id.childItemVehicleChecklistActionView)

            title.text = item.code
            subTitle.text = item.description

            // isPassed has three states: true gives green, check and passed; false gives red,
            // times and failed; null, meaning not yet answered, gives gray, the thin circle and
            // the empty string.
            val (color, icon, text) = if(item.isPassed == true) Triple(green, check, passed) else if(item.isPassed == false) Triple(red, times, failed) else Triple(gray, circle, empty)

            actionIcon.text = icon
            actionIcon.setTextColor(color)
            actionLabel.text = text
            actionLabel.setTextColor(color)

            // The item has two tap targets: the action area sends ACCEPT_DECLINE and the label
            // area sends SHOW_DIALOG. Without a callback neither one responds.
            if (callback != null) {
                actionView.setOnClickListener { callback.invoke(groupPosition, childPosition, Actions.ACCEPT_DECLINE.value) }
                labelView.setOnClickListener { callback.invoke(groupPosition, childPosition, Actions.SHOW_DIALOG.value) }
            }
        } else if (item is DestinationEnt) {
            // Destination children reuse the checklist child view IDs, so a child layout used for
            // destinations must declare them too.
            val title: TextView = viewResource.findViewById(R.id.childItemVehicleChecklistTitle)
            val subTitle: TextView = viewResource.findViewById(R.id.childItemVehicleChecklistSubtitle)
            val actionIcon: FontAwesome = viewResource.findViewById(R.id.childItemVehicleChecklistActionIcn)
            val actionLabel: TextView = viewResource.findViewById(R.id.childItemVehicleChecklistActionLbl)
            val actionView: LinearLayout = viewResource.findViewById(R.id.childItemVehicleChecklistActionView)
            val contact = item.contact
            // Falls back to the unnamed string when the contact is missing or getTitle returns
            // null; the subtitle below does the same when there is no address.
            title.text = contact?.getTitle(context, edition) ?: context.getString(R.string.unnamed)
            subTitle.text = contact?.address?.getAllAddress(context) ?: context.getString(R.string.unnamed)

            // Accepted destinations show a green check with the accept label; any other
            // destination shows a red thin circle with the decline label.
            if (item.isAccept) {
                actionIcon.text = context.getString(R.string.fa_check_circle)
                actionLabel.text = context.getString(R.string.accept)
                actionLabel.setTextColor(green)
                actionIcon.setTextColor(green)
            } else {
                actionIcon.text = context.getString(R.string.fa_circle_thin)
                actionLabel.text = context.getString(R.string.decline)
                actionLabel.setTextColor(red)
                actionIcon.setTextColor(red)
            }

            if (callback != null)
                // Only the action area is clickable here; destinations have no SHOW_DIALOG target.
                actionView.setOnClickListener { callback.invoke(groupPosition, childPosition, Actions.ACCEPT_DECLINE.value) }
        } else if (item is ItemNameWithValue){
            // Name and value pairs are display only and get no listener.
            val name: TextView = viewResource.findViewById(R.id.childNameHandOff)
            val value: TextView = viewResource.findViewById(R.id.childValueHandOff)

            name.text = item.name
            value.text = item.value
        }
        else if (item is ItemWithAction){
            val value: TextView = viewResource.findViewById(R.id.phoneNumberText)
            val view: LinearLayout = viewResource.findViewById(R.id.phoneNumberActionGroup);

            value.text = item.value
            // Calls the item's own callback with its value rather than the adapter callback, so it
            // works even when the adapter has no callback.
            view.setOnClickListener { item.callback(item.value) }
        }

        return viewResource
    }

    /**
     * Every branch returns the same list element, so the casts do not change the result;
     * GroupTitleWithActionValue and unknown types are returned through else.
     */
    override fun getGroup(groupPosition: Int) = when (this.values[groupPosition]) {
        is AvailableRoutes -> this.values[groupPosition] as AvailableRoutes
        is VehicleChecklistGroup -> this.values[groupPosition] as VehicleChecklistGroup
        is OrderTypeDestinations -> this.values[groupPosition] as OrderTypeDestinations
        is GroupTitleWithAction -> this.values[groupPosition] as GroupTitleWithAction
        else -> this.values[groupPosition]
    }

    /**
     * Each element of values is one group, so the group count is the list size.
     */
    override fun getGroupCount() = this.values.size
    /**
     * Group IDs are positions and shift whenever updateValues changes the order.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
    /**
     * Inflates groupLayout every time, so the IDs each branch looks up must exist in that one
     * layout for every group type in values.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val viewResource = ViewUtils.inflater(context, groupLayout)

        when (val item = this.values[groupPosition]){
            is AvailableRoutes -> {
                val view: RelativeLayout = viewResource.findViewById(R.id.groupItemDateView)
                val date: TextView = viewResource.findViewById(R.id.groupItemDateTitle)
                val isActive: FontAwesome = viewResource.findViewById(R.id.groupItemDateToggle)

                // The chevron points up while the group is expanded and down while it is
                // collapsed.
                date.text = DateUtils.toWords(item.date, context)
                isActive.text = if(isExpanded) context.getString(R.string.fa_chevron_up) else context.getString(R.string.fa_chevron_down)

                // The header is tinted light green when at least one of its routes is active; an
                // empty route list leaves it white.
                val selected = item.routes.any { it.isActive }
                if(selected) view.setBackgroundColor(context.resources.getColor(R.color.sd_lighter_green))
                else view.setBackgroundColor(context.resources.getColor(R.color.sd_white))
            }
            is VehicleChecklistGroup -> {
                val title: TextView = viewResource.findViewById(R.id.groupItemVehicleChecklistTitle)
                title.text = item.title(context)
            }
            is OrderTypeDestinations -> {
                val title: TextView = viewResource.findViewById(R.id.groupItemVehicleChecklistTitle)
                title.text = item.orderType.description

                // Callback and call-in order types get their own tint. Alpha 64 on the 0 to 255
                // drawable scale leaves roughly a quarter of the color showing. Other order types
                // keep the layout's background.
                if(item.orderType.code == OrderType.CALLBACK.data.code){
                    viewResource.setBackgroundColor(context.resources.getColor(R.color.sd_call_back))
                    val drawable = viewResource.background
                    drawable.alpha = 64
                }
                else if(item.orderType.code == OrderType.CALLIN.data.code){
                    viewResource.setBackgroundColor(context.resources.getColor(R.color.sd_call_in))
                    val drawable = viewResource.background
                    drawable.alpha = 64
                }
            }
            is GroupTitleWithAction -> {
                val titleHandOff: TextView = viewResource.findViewById(R.id.groupTitleHandOff)
                val addHandOff: TextView = viewResource.findViewById(R.id.groupAddHandOff)
                titleHandOff.text = item.title
                // The add action is hidden per group through isActionHidden.
                if(item.isActionHidden) addHandOff.visibility = View.GONE else addHandOff.visibility = View.VISIBLE
                // The click belongs to the group header, so 0 is passed as the child position
                // together with ADD.
                if (callback != null) addHandOff.setOnClickListener { callback.invoke(groupPosition, 0, Actions.ADD.value) }
            }
            is GroupTitleWithActionValue -> {
                // The phone number header shows only its title, and its add control is always set
                // to GONE.
                val titlePhoneNumber: TextView = viewResource.findViewById(R.id.groupTitlePhoneNumber)
                val addPhoneNumber: TextView = viewResource.findViewById(R.id.groupAddPhoneNumber)
                titlePhoneNumber.text = item.title
                addPhoneNumber.visibility = View.GONE //TODO: PUT A CONDITION TO SHOW IF YOU CAN ADD PHONE NUMBER TO LIST
            }
        }

        return viewResource
    }

    /**
     * IDs are derived from positions, so they cannot be stable across data changes.
     */
    override fun hasStableIds() = false
    /**
     * Every child reports itself selectable, whatever its type.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true
}
