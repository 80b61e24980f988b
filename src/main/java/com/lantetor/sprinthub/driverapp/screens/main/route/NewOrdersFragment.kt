/*
 * A non-cancelable dialog lists new will-call stops grouped by order type and lets the driver mark
 * each stop as accepted or declined, unless a profile setting forbids declining. It then sends
 * those choices to the server. getList observes the stops LiveData from driverView. Each emission
 * regroups the stops into values, collects the unseen ones and calls updateList, which marks new
 * stops as read, queues a spoken announcement, logs a view event per order and builds or refreshes
 * the list adapter. The Next button runs setStatus: processOrders builds the request, and on
 * success setStatusLocal saves the choices, refetches stops and dismisses. The companion's show
 * keeps a second dialog from being stacked on the same manager.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.UserEventType
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderStatusTypeEmb
import com.lantetor.sprinthub.driverapp.models.local.OrderStatusTypeItem
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.OrderTypeDestinations
import com.lantetor.sprinthub.driverapp.screens.base.BaseDialogFragment
import com.lantetor.sprinthub.driverapp.utils.AdapterUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableListAnyAdapter

class NewOrdersFragment: BaseDialogFragment() {
    private var getStopsObserver: LiveData<RouteToDestinations>? = null
    /**
     * Holds the grouped stops from the latest emission. The adapter, processOrders and
     * setStatusLocal all read this list, and the accept toggles change its items in place.
     */
    private var values: ArrayList<OrderTypeDestinations> = arrayListOf()
    /**
     * Stays null until the first updateList creates the adapter. Later emissions reuse it through
     * updateValues.
     */
    private var list: ExpandableListAnyAdapter? = null
    /**
     * Rebuilt on every emission from items whose seen is exactly false, so a null seen is not
     * counted.
     */
    private var forConfirmationOrdersUnSeen: ArrayList<DestinationEnt> = arrayListOf()
    /**
     * Grows for the fragment's whole lifetime, so each unseen stop is announced and marked read
     * only once. Membership uses DestinationEnt equality.
     */
    private val forConfirmationOrdersNotified: ArrayList<DestinationEnt> = arrayListOf()
    /**
     * Takes the list reference held by RouteFragment's companion when the fragment is constructed.
     */
    private val textToSpeech: ArrayList<TextToSpeechSettingsEnt> = RouteFragment.textToSpeech
    private var stopsObserverRemoved = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Once attached, the dialog can be found by its tag, so the pending guard in show is no
        // longer needed for this manager.
        pendingOn = null
    }

    override fun onStart() {
        super.onStart()
        // The themed views belong to the dialog, so theming waits until the dialog exists in
        // onStart.
        dialog?.let(::setupTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{
        return inflater.inflate(R.layout.fragment_new_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getList()
    }

    override fun onPause() {
        super.onPause()
        // Observers are removed on pause; onResume adds them again through getList.
        getStopsObserver?.removeObservers(this)
        stopsObserverRemoved = true
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the flag is still false, so getList is not called twice after
        // onViewCreated. It runs again only after onPause has removed the observers.
        if (stopsObserverRemoved && view != null) {
            stopsObserverRemoved = false
            getList()
        }
    }

    private fun getList() {
        // Without a profile edition, nothing is observed and the Next button gets no listener.
        val edition = RouteFragment.profile?.edition ?: return
        
        getStopsObserver = driverView?.stops

        // The observer uses the fragment as its lifecycle owner, matching removeObservers in
        // onPause. If an emission has null stops, values keeps its previous contents.
        getStopsObserver?.observe(this) { it ->
            it?.stops?.groupByOrderType(true)?.let {
                values = it

                with(forConfirmationOrdersUnSeen) {
                    clear()
                    for (x in values) {
                        addAll(x.items.filter { it.seen == false })
                    }
                }

                 // Uses the edition captured when getList ran, not a fresh one per emission.
                 context?.let { updateList(it, edition) }
            }
        }

        // The click listener is only set when show passed the LIST argument. Observation above is
        // registered either way.
        val statusTypes = arguments?.getString(LIST) ?: return

        // The JSON comes from show. If items is null, pressing Next does nothing.
        val list = Gson().fromJson(statusTypes, OrderStatusTypeEmb::class.java).items

        // Each getList call replaces the previous listener, so only one click handler is active
        // after a resume.
        view?.findViewById<Button>(R.id.newOrdersNextBtn)?.setOnClickListener {
            context?.let{ context ->
                list?.let {
                    setStatus(context, it)
                }
            }
        }
    }

    private fun setStatus(context: Context, statusTypes: List<OrderStatusTypeItem>) {
        // A null request means processOrders has already shown a toast, so no loader is shown.
        processOrders(context, statusTypes)?.let { req ->
            activity?.let { activity ->
                Loader.showLoading(activity, context.getString(R.string.route_update_will_call_status))
                SetStatusForOrders.execute(activity.applicationContext, req) {
                    if (it.type == ApiResultType.OK) {
                        // Reads the fragment's current context at callback time, because the
                        // captured one may no longer be attached.
                        this@NewOrdersFragment.context?.let(::setStatusLocal)
                    } else {
                        Loader.hideLoading()
                        showToast(it.errorMessage ?: context.getString(R.string.network_error))
                    }
                }
            }
        }
    }

    internal fun setStatusLocal(context: Context) {
        // local data
        val destinations: ArrayList<DestinationEnt> = arrayListOf()
        // Flattens every group into one list of destinations, each carrying the isAccept value the
        // driver left on it.
        values.forEach {
            destinations.addAll(it.items.toMutableList())
        }

        // Logs the company of each group's first item when the group has at least one accepted
        // item. A group with mixed choices appears in both this log and the declined log.
        writeLog(TAG, "Accepted calls: ${
            values
                .filter { it.items.filter { it.isAccept  }.isNotEmpty() }
                .map {
                    it.items.firstOrNull()?.contact?.company?.name
                }.joinToString(",")
            }")

        writeLog(TAG, "Declined calls: ${
            values
                .filter { it.items.filter { !it.isAccept  }.isNotEmpty() }
                .map {
                    it.items.firstOrNull()?.contact?.company?.name
                }.joinToString(",")
            }")

        // After the local save, stops are fetched again so the route reflects the new statuses
        // before the dialog closes.
        SetStatusForOrders.acceptDecline(context, destinations) {
            // REFETCH DATA
            GetStops.execute(context) {
                if (it.type == ApiResultType.OK) {
                    val ent = it.data?.result?.let {
                        // Hides the loader and returns if the fragment has lost its context.
                        it.toRouteEnt(this.context ?: run {
                            Loader.hideLoading()
                            return@execute
                        })
                    }
                    // Written before the null check, so a missing result stores a null route type.
                    getStopsPref.routeType = ent?.routeType?.routeTypeCode
                    if (ent == null) {
                        Loader.hideLoading()
                        if (isAdded) {
                            dismissAllowingStateLoss()
                        }
                    }
                    ent?.let {
                        GetStops.setLocal(context, it) {
                            Loader.hideLoading()
                            
                            // DISMISS
                            if (isAdded) {
                                // Dismissal allows state loss because these callbacks can arrive
                                // after the activity has saved its state.
                                dismissAllowingStateLoss()
                            }
                        }
                    }
                } else {
                    Loader.hideLoading()

                    // DISMISS
                    if (isAdded) {
                        dismissAllowingStateLoss()
                    }
                }
            }

        }
    }

    /**
     * Returns null after a toast when there are no stops or either status code is missing.
     * Otherwise it returns one item per order. Example: stop A accepted with orders 11 and 12, and
     * stop B declined with order 13, gives three items. Orders 11 and 12 get acceptId, order 13
     * gets declineId, and all three share one location and timestamp.
     */
    private fun processOrders(context: Context, statusTypes: List<OrderStatusTypeItem>): SetStatusForOrdersReq? {
        // NO WILL CALL ORDERS
        if (values.isEmpty()) {
            showToast(context.getString(R.string.will_call_not_found))
            return null
        }

        val loc = loginPref.currentLocation
        // The timestamp is computed once, so every item in the request carries the same time.
        val ts = context.getString(R.string.default_date_pattern).let {
            DateUtils.getDate(it, context.getString(R.string.default_timezone))
        }
        // Accepting maps to the WAITING_PICKUP status and declining to DECLINED. The ids are
        // looked up by code in the list passed to show.
        val acceptId = statusTypes.firstOrNull{ it.code == OrderStatusType.WAITING_PICKUP.data.code }?.id ?: kotlin.run {
            showToast(context.getString(R.string.status_for_accept_not_found))
            return null
        }
        val declineId = statusTypes.firstOrNull{ it.code == OrderStatusType.DECLINED.data.code }?.id ?: kotlin.run {
            showToast(context.getString(R.string.status_for_decline_not_found))
            return null
        }
        val req = mutableListOf<SetStatusForOrdersItem>()

        values.forEach {
            it.items.forEach{ item ->
                req.addAll(
                    item.orders.map {
                        SetStatusForOrdersItem(
                            geocode = loc,
                            note = null,
                            orderId = it.id,
                            orderStatusTypeId = if(item.isAccept) acceptId else declineId,
                            time = ts
                        )
                    }
                )
            }
        }

        return SetStatusForOrdersReq(req)
    }

    private fun updateList(ctx: Context, edition: String) {
        context?.let { context ->
            RouteFragment.profile.let { profile ->
                preventDeclineWillCall = (profile?.appSettings?.items?.firstOrNull{ it.attribute == AppSettings.ACCEPT_ALL_WILL_CALL.value }?.value)?.let {
                    StringUtils.base64DecodeString(it)?.let {
                        try {
                            Gson().fromJson(it, Boolean::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                } != false

                Log.d(TAG, (profile?.appSettings?.items?.firstOrNull{ it.attribute == AppSettings.ACCEPT_ALL_WILL_CALL.value }?.value)?.let {
                    StringUtils.base64DecodeString(it)?.let {
                        try {
                            Gson().fromJson(it, Boolean::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                }.toString())
            }

            if (forConfirmationOrdersUnSeen.isNotEmpty()) {
                val unNotified = forConfirmationOrdersUnSeen.filter {
                    !forConfirmationOrdersNotified.contains(it)
                }

                if (unNotified.isNotEmpty()) {
                    // Stops are recorded as notified before the announcement, so they are not
                    // marked read or spoken again on later emissions.
                    forConfirmationOrdersNotified.addAll(unNotified)

                    SetStatusForOrders.hasRead(context, ArrayList(unNotified))

                    // If no template is configured, nothing is spoken, but the stops are still
                    // marked read and notified.
                    VoiceNotificationType.NEW_ORDER.data.getDynamicContent(textToSpeech)?.let { text ->
                        val nameUnnamed = ctx.getString(R.string.unnamed)
                        val typeRegular = ctx.getString(R.string.regular)
                        val sentences: MutableList<String> = mutableListOf()
                        unNotified.forEach {
                            val type = it.orders.firstOrNull()?.orderType?.description ?: typeRegular
                            val customer = it.contact?.getTitle(ctx, edition) ?: nameUnnamed
                            // Fills the template's placeholders for each stop. A missing order
                            // type falls back to the regular string and a missing contact to the
                            // unnamed string.
                            val item = text
                                .replace("<order_type>", type)
                                .replace("<customer>", customer)

                            sentences.add(item)
                        }

                        // All sentences are joined with the period_space string and queued as a
                        // single utterance.
                        speakQueueAdd(
                            StringUtils.separator(
                                sentences,
                                ctx.getString(R.string.period_space)
                            )
                        )
                    }
                }
            }

            // LOG VIEW ITEMS (order ids of every group)
            var ids: List<String> = emptyList()
            // Collects every order id across all groups. Each emission queues one VIEW_WILL_CALL
            // event per id, so a repeated emission logs the same orders again.
            values.forEach {
                ids += it.items.flatMap{
                    it.orders.map{
                        it.id.toString()
                    }
                }
            }
            val currentLocation = LoginPreferences.getInstance(ctx.applicationContext).currentLocation
            ids.forEach {
                UserEventType.VIEW_WILL_CALL.value.let{ type ->
                    CreateUserEvent.enqueue(
                        ctx.applicationContext,
                        CreateUserEventReq(
                            type,
                            it,
                            DateUtils.currentUtc(ctx.applicationContext),
                            currentLocation?.latitude,
                            currentLocation?.longitude
                        ),
                        CachedPriorityType.IMPORTANT
                    ){}
                }
            }

            // An adapter already on the ExpandableListView means the list was built earlier. It is
            // refreshed in place, and the early return skips the accept/decline-all button setup,
            // which therefore happens only once.
            val view = requireView().findViewById<ExpandableListView>(R.id.newOrdersList)?.adapter
            if (view != null) {
                list?.let {
                    it.updateValues(values)
                    it.notifyDataSetChanged()

                    allItemsNotifyDataChanged()
                }
                return
            } else {
                // The click callback receives the group and child indexes, which address values
                // directly.
                list = ExpandableListAnyAdapter(
                    ctx,
                    R.layout.list_child_vehicle_checklist,
                    R.layout.list_group_vehicle_checklist,
                    values,
                    edition = edition,
                ) { i, ii, _ ->
                    if (!preventDeclineWillCall) {
                        // Toggles the item inside values, so the next processOrders call sends the
                        // changed status.
                        values[i].items[ii].let {
                            it.isAccept = !it.isAccept
                        }

                        values[i].items[ii].let {
                            writeLog(TAG, "${it.contact?.getTitle(ctx, edition)} set to ${it.isAccept} ")
                        }
                        list?.also {
                            it.notifyDataSetChanged()
                        }

                        allItemsNotifyDataChanged()
                    } else {
                        showToast(ctx.getString(R.string.decline_not_allowed))
                    }
                }

                requireView().findViewById<ExpandableListView>(R.id.newOrdersList).setAdapter(list)
                // Expands every group so all stops are visible without tapping the headers.
                AdapterUtils.expandAll(list, requireView().findViewById(R.id.newOrdersList))
            }

            // When declining is allowed, the button's current label decides the bulk action. If
            // the label equals accept_n_all, every item is accepted; otherwise every item is
            // declined.
            if (!preventDeclineWillCall) {
                requireView().findViewById<TextView>(R.id.acceptDeclineAllItems).let {
                    it.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.acceptDeclineAllItems).setOnClickListener {
                        values.forEach { destinations ->
                            destinations.items.forEach { ent ->
                                requireView().findViewById<TextView>(R.id.acceptDeclineAllItems).text.let{ text ->
                                    ent.isAccept = text.toString() == ctx.getString(R.string.accept_n_all)
                                }
                            }
                        }

                        list?.also {
                            it.notifyDataSetChanged()
                        }

                        allItemsNotifyDataChanged()
                    }
                }
            } else {
                requireView().findViewById<TextView>(R.id.acceptDeclineAllItems).apply {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows accept_n_all if any item is declined, and decline_n_all otherwise. Example: with three
     * items and one declined, the label reads accept all; tapping it accepts all three and the
     * label flips to decline all.
     */
    private fun allItemsNotifyDataChanged() {
        requireView().findViewById<TextView>(R.id.acceptDeclineAllItems).apply {
            text = if (values.any { it.items.any{ !it.isAccept } }) {
                getString(R.string.accept_n_all)
            }else {
                getString(R.string.decline_n_all)
            }
        }
    }

    private fun setupTheme(dialog: Dialog) {
        dialog.largeScreen()
        dialog.context.let {
            // Applies company styling to the Next button and the order container found in the
            // dialog.
            ViewUtils.company(
                it,
                dialog.findViewById<Button>(R.id.newOrdersNextBtn),
                dialog.findViewById<RelativeLayout>(R.id.orderView),
            )
        }
    }

    companion object{
        const val TAG = "NewOrdersFragment"
        const val LIST = "orderStatusTypes"
        /**
         * Defaults to true and is overwritten by updateList on each emission.
         */
        var preventDeclineWillCall: Boolean = true

        /** The manager on which a dialog's add is committed but not yet run; onAttach clears it. */
        private var pendingOn: FragmentManager? = null

        fun show(fragment: FragmentManager, orderStatusTypes: String) {
            with(fragment) {
                // A dialog already shown under this tag, or one whose add here is still pending (two stops
                // emissions before the commit runs), blocks a second one.
                if(findFragmentByTag(TAG) == null && pendingOn !== this) {
                    val f = NewOrdersFragment().apply {
                        arguments = Bundle().apply {
                            putString(LIST, orderStatusTypes)
                        }
                        // Back presses and outside touches do not close the dialog, so it closes
                        // only through the dismiss paths in setStatusLocal.
                        isCancelable = false
                    }
                    f.show(this.beginTransaction(), TAG)
                    // Recorded after the commit is queued. The comparison is by identity, so a
                    // different manager is not blocked.
                    pendingOn = this
                }
            }
        }
    }
}
