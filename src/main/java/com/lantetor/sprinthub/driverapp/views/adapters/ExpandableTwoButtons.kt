/*
 * Binds a list of route stops, where entries may be null, to an ExpandableListView. Each non-null
 * stop becomes a group header showing its order type, stop kind, ETA and address, with one child
 * row of action buttons. A null entry becomes an "edit previous stop" header with no children.
 * Every button press reaches the host only through the single callback, as an OrderActions value
 * plus the group position. Which child buttons appear depends on the edition, a base64 JSON
 * setting in RouteFragment.profile and the stop's SMS notification. Expanding a group collapses
 * the one expanded before it.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.NotificationCodes
import com.lantetor.sprinthub.driverapp.models.enum_.OrderType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.screens.main.route.OrderTypeSort
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.FontAwesome

/**
 * The adapter reads the value list by position and never copies it, so the host must call
 * notifyDataSetChanged after changing it. color tints the arrive button. A null entry is rendered
 * as the edit row. editStops only chooses between the singular and plural edit label.
 * expandableListView is held so that one group can be collapsed when another is expanded.
 */
class ExpandableTwoButtons(
    private val context: Context,
    private val color: Int,
    private val value: ArrayList<DestinationEnt?>,
    private val edition: String?,
    private val showQuantity: Boolean,
    private val skipOrder: Boolean,
    private val editStops: Int = 0,
    private val expandableListView: ExpandableListView,
    private val callback:(orderAction: OrderActions, position: Int)->Unit
) : BaseExpandableListAdapter() {

    /**
     * A null stop gets zero children, so the edit row cannot expand. Every real stop gets exactly
     * one child, the button row.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return if (getGroup(groupPosition) != null) {
            1
        } else {
            0
        }
    }

    /**
     * The child's content is built entirely in getChildView, so this placeholder value is never
     * shown.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return " "
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    private var clickedSubmit: Long = 0

    /**
     * A new row is inflated on every call and oldView is ignored, so each bind rebuilds listeners
     * and visibility from scratch.
     */
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        pIsLastChild: Boolean,
        oldView: View?,
        parent: ViewGroup
    ): View {
        // Matching the edition_antech string switches both views to a reduced layout.
        val isAntech = edition == context.getString(R.string.edition_antech)
        val view = ViewUtils.inflater(context, R.layout.list_child_route_with_call)
        val btnDirection = view.findViewById<LinearLayout>(R.id.routeDirectionBtn)
        val btnArrival = view.findViewById<LinearLayout>(R.id.routeArriveBtn)
        val btnCall = view.findViewById<LinearLayout>(R.id.routeCallBtn)
        val btnText = view.findViewById<LinearLayout>(R.id.routeTextBtn)
        val btnDetails = view.findViewById<LinearLayout>(R.id.routeDetailsBtn)
        val parentView = view.findViewById<LinearLayout>(R.id.listChildRouteGroup)
        btnDirection.setOnClickListener {
            callback(OrderActions.DIRECTION, groupPosition)
        }
        // The arrive button's background is tinted with the constructor color, and SRC_ATOP keeps
        // the drawable's shape.
        btnArrival.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        btnArrival.setOnClickListener {
            val currentTime = SystemClock.elapsedRealtime()
            // clickedSubmit is one field shared by every row of this adapter. A second ARRIVE tap
            // on any stop within 1000 ms of the last accepted one is dropped, so one tap cannot
            // send two arrivals.
            if (currentTime - clickedSubmit < 1000) {
                return@setOnClickListener
            }
            clickedSubmit = currentTime
            callback(OrderActions.ARRIVE, groupPosition)
        }
        btnDetails?.setOnClickListener {
            callback(OrderActions.DETAILS, groupPosition)
        }
        btnText?.setOnClickListener {
            callback(OrderActions.TEXT, groupPosition)
        }

        // The Antech layout hides details and call and sets weightSum to 1. Arrive and text keep
        // their layout visibility in that case.
        if (isAntech) {
            parentView?.weightSum = 1.0f
            btnDetails?.visibility = View.GONE
            btnCall?.visibility = View.GONE
        } else {
            // The expression reduces to skipOrder || groupPosition == 0. Without skipOrder, only
            // the first stop offers ARRIVE, so stops must be reached in list order.
            val hasArrivalBtn = (!skipOrder && groupPosition == 0) || skipOrder
            var callSafe: Boolean? = null
            // The call setting is found by its attribute key, base64-decoded, then parsed by Gson
            // as a JSON boolean. A missing profile, a missing item, a failed decode or a parse
            // error all leave callSafe as something other than true, and the call button is then
            // hidden.
            val profile = RouteFragment.profile
            if (profile != null) {
                val callKey = AppSettings.SHOW_CALL_BUTTON.value
                val settingValue = profile.appSettings?.items?.firstOrNull { it.attribute == callKey }?.value
                val decodedString = StringUtils.base64DecodeString(settingValue)
                if (decodedString != null) {
                    try {
                        callSafe = Gson().fromJson(decodedString, Boolean::class.java)
                    } catch (e: Exception) {
                        // not a boolean setting; the call button stays hidden
                    }
                }
            }
            val callEnabled = callSafe == true
            // Texting is offered only when this stop has the DRIVERAPPSMS notification. A null
            // stop yields null and texting stays hidden.
            val smsSafe = value[groupPosition]?.hasNotification(NotificationCodes.DRIVERAPPSMS)
            val showTexting = smsSafe == true
            // The count starts at 1.0, and each optional button adds 0.5 before the total becomes
            // the row's weightSum. For example, arrive plus call gives 2.0, which is shown as is.
            // Arrive plus call plus text gives 2.5, which takes the overflow branch below.
            var buttonCount = 1.0f
            if (hasArrivalBtn) {
                buttonCount += 0.5f
                btnArrival.visibility = View.VISIBLE
            } else {
                btnArrival.visibility = View.GONE
            }
            if (callEnabled == true) {
                buttonCount += 0.5f
                btnCall?.visibility = View.VISIBLE
                btnCall?.getChildTextView()?.text = context.getString(R.string.call)
                btnCall?.setOnClickListener {
                    callback(OrderActions.CALL, groupPosition)
                }
            } else {
                btnCall?.visibility = View.GONE
            }

            if (showTexting) {
                buttonCount += 0.5f
                btnText?.visibility = View.VISIBLE
            } else {
                btnText?.visibility = View.GONE
            }
            // When the total passes 2.0, the text button is hidden and the call button is
            // relabelled "more". Its listener is replaced so it sends MORE instead of CALL, and
            // the weight is capped at 2.0.
            if (buttonCount > 2.0f) {
                btnText?.visibility = View.GONE
                btnCall?.getChildTextView()?.text = context.getString(R.string.more)
                btnCall?.setOnClickListener {
                    callback(OrderActions.MORE, groupPosition)
                }
                buttonCount = 2.0f
            }
            parentView?.weightSum = buttonCount
        }

        return view
    }

    /**
     * The cast throws if the first child of the group is not a TextView. The call button's layout
     * must keep its label at child index 0.
     */
    fun ViewGroup.getChildTextView(): TextView {
        return (this.getChildAt(0)) as TextView
    }

    override fun getGroup(groupPosition: Int): DestinationEnt? {
        return value[groupPosition]
    }

    override fun getGroupCount(): Int {
        return value.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * The sum covers every package quantity of every order at the stop, widened to Long. For
     * example, orders holding quantities 2 and 3 give 5, which is formatted through
     * str_colon_brace. A zero total returns the empty_str resource instead.
     */
    private fun getTotalPackages(orders: List<OrderEnt>): String {
        var sum: Long = 0
        for (order in orders) {
            for (orderPackage in order.orderPackages) {
                sum += orderPackage.quantity.toLong()
            }
        }
        val value = if (sum == 0L) {
            context.getString(R.string.empty_str)
        } else {
            String.format(context.getString(R.string.str_colon_brace), sum)
        }
        return value
    }

    /**
     * Like getChildView, this method inflates a new header every time. Non-null stops get the
     * order-type header, and null entries get the edit row in the else branch.
     */
    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        oldView: View?,
        parent: ViewGroup
    ): View {
        val view = ViewUtils.inflater(context, R.layout.list_group_route)

        val groupTxt = view.findViewById<TextView>(R.id.group)
        val groupTxt2 = view.findViewById<TextView>(R.id.group2)
        val etaGroup = view.findViewById<LinearLayout>(R.id.etaView)
        val etaTitle = view.findViewById<TextView>(R.id.etaTitleLbl)
        val etaSubTitle = view.findViewById<TextView>(R.id.etaSubTitleLbl)
        val orderView = view.findViewById<LinearLayout>(R.id.orderView)
        val orderMethodTxt = view.findViewById<TextView>(R.id.orderMethodTxt)
        val orderQuantityTxt = view.findViewById<TextView>(R.id.orderQtyTxt)
        val fontAwesome = view.findViewById<FontAwesome>(R.id.routeTabToggle)
        val willCallGroup = view.findViewById<LinearLayout>(R.id.willCallView)
        val willCallTitleTxt = view.findViewById<TextView>(R.id.willCallTitleLbl)
        val orderTypeView = view.findViewById<RelativeLayout>(R.id.orderTypeView)
        val editPickup = view.findViewById<RelativeLayout>(R.id.editPickup)
        val editPickupTxt = view.findViewById<TextView>(R.id.editPickupTxt)
        val orderTypeText = view.findViewById<TextView>(R.id.orderTypeTxt)
        val groupLayout = view.findViewById<FrameLayout>(R.id.routeGroupLayout)

        val destination = getGroup(groupPosition)
        if (destination != null) {
            orderTypeView.visibility = View.VISIBLE
            editPickup.visibility = View.GONE

            var background = ""
            // All order-type colours and flags come from the stop's first order only. Later orders
            // at the same stop do not affect the header.
            val orderType = destination.orders.firstOrNull()?.orderType

            val multipleOrders = destination.orders.size
            // isStatus and isFd use the same test. The four flags combine the first order's
            // delivery or pickup status with the edition. isDelForTms means delivery status in
            // Antech, isPfppForTms means pickup status outside Antech, and isPode means delivery
            // status outside Antech.
            val isStatus = forDelivery.contains(destination?.orders?.firstOrNull()?.status?.code)
            val isAntech = edition == context.getString(R.string.edition_antech)
            val isDelForTms = isStatus && isAntech
            val isPfpp = forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)
            val isPfppForTms = isPfpp && !isAntech
            val isFd = forDelivery.contains(destination?.orders?.firstOrNull()?.status?.code)
            val isPode = isFd && !isAntech
            if (orderType != null) {
                var orderTypeColor = orderType.textColor
                // A null colour and the literal text "null" both fall back to black.
                if (orderTypeColor == null || orderTypeColor == "null") {
                    orderTypeColor = "#000000"
                }

                if (orderTypeColor != null) {
                    // Colours of eight or more characters are treated as #RRGGBBAA and reordered
                    // to the #AARRGGBB form that Color.parseColor accepts. For example,
                    // "#11223380" becomes "#80112233".
                    if (orderTypeColor.length >= 8) {
                        val aRGBFromAHex = "#" + orderTypeColor.substring(7, 9) + orderTypeColor.substring(1, 7)
                        orderTypeColor = aRGBFromAHex
                    }
                }

                var hideText = false
                // The label is shown only when the fill and text colours differ and the stop has
                // one order or a non-Antech delivery status. It is also hidden for an Antech
                // delivery status and for a non-Antech pickup status.
                if (orderType.color != orderType.textColor  && (multipleOrders == 1 || isPode) && !isDelForTms && !isPfppForTms) {
                    hideText = false
                } else {
                    hideText = true
                }

                if (hideText) {
                    orderTypeText.visibility = View.GONE
                } else {
                    orderTypeText.visibility = View.VISIBLE
                }

                // The prefix is a hex alpha value. 0x80 is about 50% opacity for Antech, and 0x33
                // is about 20% for other editions.
                val alphaPrefix = if (edition == context.getString(R.string.edition_antech)) {
                    "#80"
                } else {
                    "#33"
                }

                // The primary color's six RGB digits follow the edition's alpha prefix. This
                // default is replaced whenever orderType.color is non-null.
                background = alphaPrefix + String.format("%06X", ContextCompat.getColor(context, R.color.colorPrimary) and 0xFFFFFF)

                if (orderType.color != null) {
                    // There are three cases. A hidden label or identical colours gives plain
                    // white. A long colour is reordered like the text colour. A six-digit colour
                    // gets the edition alpha, so non-Antech "#FF0000" becomes "#33FF0000".
                    if (hideText || orderType.color == orderType.textColor) {
                        background = "#ffffff"
                    } else if (orderType.color.length >= 8) {
                        background = "#" + orderType.color.substring(7, 9) + orderType.color.substring(1, 7)
                    } else {
                        background = alphaPrefix + orderType.color.substring(1, orderType.color.length)
                    }
                }

                var willCallBGColor = "#ffffff"
                // This background is always built with a 00 alpha, so it is fully transparent.
                // "#1A2B3C" becomes "#001A2B3C", and longer values drop their first two digits
                // before the prefix is added.
                if (orderType.color != null) {
                    if (orderType.color.length > 7) {
                        willCallBGColor = "#00" + orderType.color.substring(3)
                    } else {
                        willCallBGColor = "#00" + orderType.color.substring(1)
                    }
                }

                orderTypeText.text = orderType.description.toUpperCase()
                orderTypeText.setTextColor(Color.parseColor(orderTypeColor))
                orderTypeView.setBackgroundColor(Color.parseColor(background))
                willCallGroup.setBackgroundColor(Color.parseColor(willCallBGColor))
            }
            var etaTitleTxt = ""
            var bubbleColor: Int
            val orderStatusCode = destination.orders.firstOrNull()?.status?.code
            var type = destination?.contact?.settings?.firstOrNull {
                it.code == ContactSettingsEnum.STOP_TYPE.value
            }?.value
            // A stop with no order status is labelled "ROUTE START" when its STOP_TYPE contact
            // setting is "startpoint", ignoring case. Otherwise Antech shows delivery, and other
            // editions show the address type name or dispatch. Stops with orders are labelled
            // pickup or delivery according to the forPickup set.
            if (orderStatusCode == null && type?.toLowerCase() == "startpoint") {
                bubbleColor = context.resources.getColor(R.color.sd_dispatch)
                etaTitleTxt = "ROUTE START"
            } else if (orderStatusCode == null) {
                if (edition == context.getString(R.string.edition_antech)) {
                    bubbleColor = context.resources.getColor(R.color.sd_delivery)
                    etaTitleTxt = context.getString(R.string.delivery).toUpperCase()
                } else {
                    bubbleColor = context.resources.getColor(R.color.sd_dispatch)
                    etaTitleTxt = destination?.contact?.address?.addressType?.name
                            ?: context.getString(R.string.dispatch)
                    etaTitleTxt = etaTitleTxt.toUpperCase()
                }
            } else if (forPickup.contains(orderStatusCode)) {
                bubbleColor = context.resources.getColor(R.color.sd_pickup)
                etaTitleTxt = context.getString(R.string.pickup).toUpperCase()
            } else {
                bubbleColor = context.resources.getColor(R.color.sd_delivery)
                etaTitleTxt = context.getString(R.string.delivery).toUpperCase()
            }
            var willTxt = destination.orders.firstOrNull()?.orderType?.code
            // Only the returned message becomes the text. The getColor calls in each branch
            // discard their result.
            willCallTitleTxt.text = if (willTxt == OrderType.CALLIN.data.code) {
                context.resources.getColor(R.color.sd_call_in)
                OrderType.CALLIN.data.message
            } else if (willTxt == OrderType.CALLBACK.data.code) {
                context.resources.getColor(R.color.sd_call_back)
                OrderType.CALLBACK.data.message
            } else {
                context.resources.getColor(R.color.sd_white)
                context.getString(R.string.empty_str)
            }
            // The will-call row is always hidden here, even after its text and background have
            // been set.
            willCallTitleTxt.visibility =  View.GONE

            orderMethodTxt.text = etaTitleTxt
            orderQuantityTxt.text = if (showQuantity) {
                getTotalPackages(destination.orders)
            } else {
                context.getString(R.string.empty_str)
            }

            // The stop-kind bubble is tinted with the colour chosen above for pickup, delivery or
            // dispatch.
            orderView.background.setColorFilter(bubbleColor, PorterDuff.Mode.SRC_ATOP)

            val etaIndicator: String? = destination.etaIndicator
            if (etaIndicator != null) {
                // The indicator is compared against the localized too_early and late strings. Any
                // other non-null value is coloured as on time. A null indicator leaves the ETA
                // views exactly as inflated.
                val etaColor = if (etaIndicator == context.getString(R.string.too_early)) {
                    context.resources.getColor(R.color.sd_too_early)
                } else if (etaIndicator == context.getString(R.string.late)) {
                    context.resources.getColor(R.color.sd_late)
                } else {
                    context.resources.getColor(R.color.sd_on_time)
                }

                etaGroup.background.setColorFilter(etaColor, PorterDuff.Mode.SRC_ATOP)

                etaTitle.text = String.format(context.getString(R.string.str_colon), etaIndicator.toUpperCase())

                val time = destination.etaEnd
                // Without etaEnd, the subtitle keeps its layout default while the title still
                // shows the indicator.
                if (time != null) {
                    etaSubTitle.text = StringUtils.getHhMm(time)
                }
            }
            var groupText: String
            val orderType2 = destination?.orders?.firstOrNull()?.orderType?.code
            // A handoff order in a pickup status is titled by its line-haul parent route code,
            // falling back to unnamed. Every other stop ends with the contact title from the last
            // expression of this block, or unnamed when the contact or its title is null.
            groupText = if (orderType2 == OrderType.HANDOFF.data.code && forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)) {
                destination.orders.firstOrNull()?.lineHaulParentRouteCode ?: context.getString(R.string.unnamed)
            } else {
                if (destination.contact != null) {
                    destination.contact?.getTitle(context, edition)
                } else {
                    RouteFragment.route?.destinations?.first { it.id == destination.id }
                    context.getString(R.string.unnamed)
                }
                destination.contact?.getTitle(context, edition) ?: context.getString(R.string.unnamed)
            }

            groupTxt.text = groupText
            groupTxt2.text = destination.contact?.address?.getAllAddress(context)

            // The chevron points up while the group is expanded and down while it is collapsed.
            if (isExpanded) {
                fontAwesome.text = context.getString(R.string.fa_chevron_up)
            } else {
                fontAwesome.text = context.getString(R.string.fa_chevron_down)
            }
        } else {
            editPickup.visibility = View.VISIBLE
            orderTypeView.visibility = View.GONE
            // For the edit row, the first stop in the whole list with any delivery-status order is
            // picked. The plural label is used only when editStops exceeds 1 and that stop has
            // more than one order, so a list with no such stop always gets the singular label.
            val findOrderToShow = value.firstOrNull { dest ->
                dest?.orders?.any { order -> (forDelivery.contains(order.status.code) == true) } == true
            }
            val orderSize = findOrderToShow?.orders?.size ?: 0
            val textEdit = if (editStops > 1 && orderSize > 1) context.getString(R.string.edit_previous_stops) else context.getString(R.string.edit_previous_stop)
            editPickupTxt.text = textEdit

            // EDIT is sent with this null entry's own position, which the host uses to find which
            // edit row was tapped.
            editPickup.setOnClickListener {
                callback(OrderActions.EDIT, groupPosition)
            }
        }

        return view
    }

    /**
     * -1 means no group has been expanded yet. No collapse handler resets this field, so it holds
     * the most recently expanded group even after the user collapses it by hand.
     */
    private var lastExpandedPosition = -1


    override fun onGroupExpanded(groupPosition: Int) {
        // a different group than the newly expanded one was open before
        if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
            // collapse the previously expanded group
            expandableListView.collapseGroup(lastExpandedPosition)
        }
        // now this one become the last expanded group
        lastExpandedPosition = groupPosition

    }

    /**
     * Ids are plain positions, so they change whenever the list is reordered, and the list view
     * must not rely on them across data changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Returning true lets taps reach the child row, where its buttons handle them.
     */
    override fun isChildSelectable(arg0: Int, arg1: Int): Boolean {
        return true
    }

    /**
     * Label resources for a stop list sorted by order type.
     */
    interface OrderDecoration {
        /**
         * Both methods return an Int label resource: this one for an OrderTypeSort entry, and
         * getPrimaryText for a stop.
         */
        fun getSecondaryText(order: OrderTypeSort): Int
        fun getPrimaryText(destination: DestinationEnt): Int
    }
}
