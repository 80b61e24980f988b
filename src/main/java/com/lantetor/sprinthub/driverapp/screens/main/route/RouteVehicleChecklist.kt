/*
 * Shows a non-cancelable dialog with a vehicle checklist parsed from a JSON argument, and lets the
 * driver mark each item passed or failed. getList reads the arguments and fills values, grouped by
 * the required flag. Both adapters share values, so a toggle changes the item in place and
 * refreshes both views. On submit, verifyList builds the requests from the cached route and
 * profile. sendCacheRequest then runs set start time, save checklist, an optional clock-in, an
 * optional arrival and a stops refresh in that order, each started only from the previous step's
 * success callback.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.ArriveAtDestination
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetStartTime
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.SaveChecklist
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.Actions
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.ArriveAtDestinationReq
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistItems
import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.response.VehicleChecklistGroup
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseDialogFragment
import com.lantetor.sprinthub.driverapp.utils.AdapterUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableListAnyAdapter
import com.lantetor.sprinthub.driverapp.views.adapters.ListAnyAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RouteVehicleChecklist : BaseDialogFragment() {
    /**
     * Groups of checklist items, with the required group first once getList has sorted them. The
     * same list instance backs both adapters and is read again by processList on submit.
     */
    private var values = ArrayList<VehicleChecklistGroup>()

    /**
     * Grid adapter with one cell per group. setList gives the grid as many columns as there are
     * groups.
     */
    private var listType: ListAnyAdapter? = null
    private var list: ExpandableListAnyAdapter? = null

    /**
     * Filled asynchronously from local storage in onViewCreated. If the driver submits before it
     * arrives, or the profile has no vehicle, verifyList shows the check-out-vehicle toast
     * instead.
     */
    private var profile: ProfileEnt? = null

    /**
     * A value of 0, the default when the caller passes none, means no arrival request is built.
     */
    private var destinationId = 0

    /**
     * Parsed from the CLOCK_IN argument. When it is null, the network clock-in is skipped and
     * sendCacheRequest takes the local timesheet branch instead.
     */
    internal var clockIn: ClockReq? = null

    companion object {
        const val TAG = "RouteVehicleChecklist"
        const val LIST = "routeVehicleList"
        const val CLOCK_IN = "clockIn"
        const val DEST_ID = "destinationId"

        /**
         * Does nothing if a fragment with TAG is already attached, so repeated calls never stack
         * two checklist dialogs. A null clockIn is stored as a null string, and getList then
         * leaves the clockIn field null.
         */
        fun show(
            fragment: FragmentManager,
            checklist: String,
            clockIn: String?,
            destinationId: Int = 0,
        ) {
            val otherFragment = fragment.findFragmentByTag(TAG)
            if (otherFragment == null) {
                val dialog = RouteVehicleChecklist()
                val bundle = Bundle()
                bundle.putString(LIST, checklist)
                bundle.putString(CLOCK_IN, clockIn)
                bundle.putInt(DEST_ID, destinationId)
                dialog.arguments = bundle
                dialog.isCancelable = false
                dialog.show(fragment, TAG)
            }
        }
    }

    /**
     * Commits with state loss allowed, so the dialog can still be added after the host has saved
     * its state. An IllegalStateException is only printed and the dialog is simply not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Theming runs here because the dialog window and its content views exist by onStart, and
     * setUpTheme looks views up through the dialog.
     */
    override fun onStart() {
        super.onStart()
        dialog?.let {
            setUpTheme(dialog!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_route_vehicle_checklist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The profile load is not awaited, so profile may still be null when getList runs and
        // until the callback fires.
        context?.let { GetProfile.local(it) { ent -> profile = ent } }
        // getList needs the inflated view, because setList calls requireView, which is valid from
        // this point on.
        getList()
        requireView().findViewById<Button>(R.id.checklistVehicleSubmitBtn)?.setOnClickListener {
            context?.let { ctx -> verifyList(ctx) }
        }
    }

    /**
     * Each execute helper calls back only on success, so a failed start time, checklist, clock-in
     * or arrival call stops the chain with a toast and leaves the dialog open. For example, with
     * clockIn set and destinationId 5 the order is: start time, departure saved locally,
     * checklist, clock-in, clockIn stored locally, arrival, stops fetched, route cached, then
     * dismiss.
     */
    private fun sendCacheRequest(
        context: Context,
        startTimeReq: SetStartTimeReq,
        checklistReq: SaveChecklistReq,
        arriveAtDestinationReq: ArriveAtDestinationReq?,
    ) {
        writeLog("Execute Request", "SetStartTime data = $startTimeReq")
        Loader.showLoading(context, context.getString(R.string.send_start_time))
        executeSetStartTime(context, startTimeReq) { setTimeSuccess ->
            if (setTimeSuccess) {
                // The local departure write is launched and not awaited, so the checklist request
                // starts without waiting for it.
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    context.let {
                        DriveDb.getInstance(it).driveDao().setDeparture(startTimeReq)
                    }
                }
                Loader.update(context.getString(R.string.sending_vehicle_checklist))
                executeSaveChecklist(context, checklistReq) { saveChecklistSuccess ->

                    if (saveChecklistSuccess) {
                        // With a clockIn, the clock-in request runs and ClockIn.setLocal completes
                        // before any arrival request is sent.
                        clockIn?.let { clockIn ->
                            writeLog("Execute Request", "ClockIn data = $clockIn")
                            Loader.update(context.getString(R.string.dashboard_loader_on_route))
                            // The Boolean passed to this callback is ignored, because
                            // executeDriverClockIn invokes it only on success.
                            executeDriverClockIn(context, clockIn) {
                                ClockIn.setLocal(context, clockIn) {
                                    Loader.update(context.getString(R.string.starting_route))
                                    // Without an arrival request the stops are not refreshed here.
                                    // The loader is hidden and the dialog closes straight away.
                                    if (arriveAtDestinationReq != null) {
                                        executeArriveAtDestination(context, arriveAtDestinationReq) { success ->
                                            if (success) {
                                                GetStops.execute(context) { result ->
                                                    if (result.type == ApiResultType.OK) {
                                                        // If the fragment has already lost its context, the
                                                        // callback returns early. In that case the loader
                                                        // is hidden and the dialog is not dismissed.
                                                        val routeEnt: RouteEnt? = result.data?.result?.toRouteEnt(this@RouteVehicleChecklist.context ?: run { Loader.hideLoading(); return@execute })
                                                        // When there is no route, routeType is set to null.
                                                        getStopsPref.routeType = routeEnt?.routeType?.routeTypeCode
                                                        // When the stops response has no route, the loader
                                                        // is hidden and the dialog dismissed without caching.
                                                        routeEnt?.let {
                                                            // Dismissal waits for the route to be cached, so the
                                                            // dialog closes only after GetStops.setLocal calls
                                                            // back.
                                                            GetStops.setLocal(context, routeEnt) {
                                                                Loader.hideLoading()
                                                                dismissAllowingStateLoss()
                                                            }
                                                        }
                                                        if (routeEnt == null) {
                                                            Loader.hideLoading()
                                                            dismissAllowingStateLoss()
                                                        }
                                                    } else {
                                                        Loader.hideLoading()
                                                        dismissAllowingStateLoss()
                                                    }
                                                }
                                            } else {
                                                Loader.hideLoading()
                                                dismissAllowingStateLoss()
                                            }
                                        }
                                    } else {
                                        Loader.hideLoading()
                                        dismissAllowingStateLoss()
                                    }
                                }
                            }
                        }
                            ?: run {
                                // Branch taken when no clockIn argument was given.
                                writeLog("Execute Request", "Clock in is null")
                                CoroutineScope(Dispatchers.Main.immediate).launch {
                                    // The timesheet is written through the dao with true and the
                                    // clockIn field, which is null on this branch. The write is
                                    // not awaited.
                                    context.let { DriveDb.getInstance(it).driveDao().setTimeSheet(true, clockIn) }
                                }
                                Loader.update(context.getString(R.string.starting_route))
                                // Logs the arrival request, or the text null when there is no
                                // destination.
                                Log.d(TAG, arriveAtDestinationReq.toString())
                                if (arriveAtDestinationReq != null) {
                                    writeLog("Execute Request", "ArriveAtDestination")
                                    executeArriveAtDestination(context, arriveAtDestinationReq) { success ->
                                        if (success) {
                                            // Same stops refresh and caching as the clock-in
                                            // branch: a non-OK result or a missing route hides the
                                            // loader and dismisses without caching.
                                            GetStops.execute(context) { result ->
                                                if (result.type == ApiResultType.OK) {
                                                    val routeEnt: RouteEnt? = result.data?.result?.toRouteEnt(this@RouteVehicleChecklist.context ?: run { Loader.hideLoading(); return@execute })
                                                    getStopsPref.routeType = routeEnt?.routeType?.routeTypeCode
                                                    routeEnt?.let {
                                                        GetStops.setLocal(context, routeEnt) {
                                                            Loader.hideLoading()
                                                            dismissAllowingStateLoss()
                                                        }
                                                    }
                                                    if (routeEnt == null) {
                                                        Loader.hideLoading()
                                                        dismissAllowingStateLoss()
                                                    }
                                                } else {
                                                    Loader.hideLoading()
                                                    dismissAllowingStateLoss()
                                                }
                                            }
                                        } else {
                                            Loader.hideLoading()
                                            dismissAllowingStateLoss()
                                        }
                                    }
                                } else {
                                    Loader.hideLoading()
                                    dismissAllowingStateLoss()
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Invokes the callback only with true. On failure it hides the loader and shows the server
     * message, or Network Error., with " Please try again." appended in both cases, unlike the
     * other helpers.
     */
    internal fun executeArriveAtDestination(context: Context, arriveAtDestinationReq: ArriveAtDestinationReq, callback: (Boolean) -> Unit) {
        ArriveAtDestination.execute(context, arriveAtDestinationReq) { result ->
            if (result.type == ApiResultType.OK) {
                callback(true)
            } else {
                Loader.hideLoading()
                showToast((result.errorMessage ?: "Network Error.") + " Please try again.")
            }
        }
    }

    internal fun executeDriverClockIn(context: Context, clockIn: ClockReq, callback: (Boolean) -> Unit) {
        ClockIn.execute(context, clockIn) { result ->
            if (result.type == ApiResultType.OK) {
                callback(true)
            } else {
                Loader.hideLoading()
                // The elvis binds looser than the concatenation. So a server message is shown
                // alone, and only a null message gives network_error plus a space plus try_again.
                showToast(result.errorMessage ?: context.getString(R.string.network_error) + " " + context.getString(R.string.try_again))
            }
        }
    }

    /**
     * Success calls back with true; failure hides the loader and toasts with the same message rule
     * as the clock-in helper.
     */
    internal fun executeSaveChecklist(context: Context, saveCheckList: SaveChecklistReq, callback: (Boolean) -> Unit) {
        SaveChecklist.execute(context, saveCheckList) { result ->
            if (result.type == ApiResultType.OK) {
                callback(true)
            } else {
                Loader.hideLoading()
                showToast(result.errorMessage ?: context.getString(R.string.network_error) + " " + context.getString(R.string.try_again))
            }
        }
    }

    /**
     * First step of the submit chain; its failure stops everything before any checklist or
     * clock-in request is sent.
     */
    private fun executeSetStartTime(context: Context, setStartTime: SetStartTimeReq, callback: (Boolean) -> Unit) {
        SetStartTime.execute(context, setStartTime) { result ->
            if (result.type == ApiResultType.OK) {
                callback(true)
            } else {
                Loader.hideLoading()
                showToast(result.errorMessage ?: context.getString(R.string.network_error) + " " + context.getString(R.string.try_again))
            }
        }
    }

    /**
     * Flattens every group's items in group order, so required items come first, and tags each one
     * with the route and vehicle ids. Two groups of 3 and 2 items give a request with 5 entries.
     */
    private fun processList(routeId: Int, vehicleId: Int): SaveChecklistReq {
        val list = mutableListOf<SaveChecklistItems>()
        for (value in values) {
            // map is used only for its side effect of adding to list; its result is discarded.
            value.items.map { list.add(it.toSaveChecklist(routeId, vehicleId)) }
        }

        return SaveChecklistReq(list)
    }

    private fun verifyList(context: Context) {
        // Reads the cached route asynchronously, so all validation and submission happen inside
        // this callback.
        GetStops.local(requireContext()) { routeArg ->
            // The route held by RouteFragment takes precedence over the cached one
            val route = RouteFragment.route ?: routeArg
            // Nothing is sent without a route; the toast at the end of the callback covers that
            // case.
            route?.let { getRoute ->
                val vehicleId = profile?.vehicle?.id
                if (vehicleId == null) {
                    showToast(context.resources.getString(R.string.please_check_out_vehicle))
                } else {
                    // Only the first group flagged required is checked; optional items never block
                    // submission. Because groups come from groupBy on the flag, at most one group
                    // is required.
                    val requiredItems = values.find { it.isRequired }?.items
                    // An item whose isPassed is null counts as not passed. For example, required
                    // items with isPassed true and null block submission with the checklist error
                    // toast.
                    if (requiredItems?.any { it.isPassed != true } == true) {
                        showToast(context.resources.getString(R.string.checklist_error_message))
                    } else {
                        // Without a stored location, latitude and longitude are sent as null.
                        val location = loginPref.currentLocation
                        val setStartTimeReq = SetStartTimeReq(
                            getRoute.id,
                            vehicleId,
                            DateUtils.getDate(context.getString(R.string.default_date_pattern), context.getString(R.string.default_timezone)),
                            location?.latitude,
                            location?.longitude,
                        )

                        // The checklist is built from the current values, which include every
                        // toggle made since the list was shown.
                        val saveCheckList = processList(getRoute.id, vehicleId)

                        var aretiveAtDestination: ArriveAtDestinationReq? = null
                        if (destinationId != 0) {
                            aretiveAtDestination =
                                ArriveAtDestinationReq(
                                    getRoute.id,
                                    destinationId,
                                    DateUtils.currentUtc(context),
                                )
                        }
                        // If the fragment has lost its context, no request is sent and no toast is
                        // shown.
                        this.context?.let { sendCacheRequest(it, setStartTimeReq, saveCheckList, aretiveAtDestination) }
                    }
                }
            }
            if (route == null) showToast(context.getString(R.string.route_details_not_found))
        }
    }

    /**
     * Both adapters receive the same values list, so a change to an item shows in the expandable
     * list and in the group grid after they are notified.
     */
    private fun setList(context: Context) {
        listType = ListAnyAdapter(context, R.layout.list_item_checklist_type, R.id.checklistTypeName, values)

        list = ExpandableListAnyAdapter(
            context,
            R.layout.list_child_vehicle_checklist,
            R.layout.list_group_vehicle_checklist,
            values,
        ) { groupPosition, childPosition, action ->
            when (action) {
                Actions.ACCEPT_DECLINE.value -> {
                    // A null isPassed is treated as false, so the first tap on an unanswered item
                    // marks it passed.
                    values[groupPosition].items[childPosition].isPassed =
                        !(values[groupPosition].items[childPosition].isPassed ?: false)
                    list?.notifyDataSetChanged()
                    listType?.notifyDataSetChanged()
                }
                Actions.SHOW_DIALOG.value -> {
                    this@RouteVehicleChecklist.context?.let {
                        // Opens the accept or decline dialog for the tapped item, only while the
                        // fragment still has a context.
                        expandChild(it, values[groupPosition].items[childPosition])
                    }
                }
            }
        }
        requireView().findViewById<ExpandableListView>(R.id.checklistVehicleList).setAdapter(list)
        // The non-null assertion holds because list was assigned just above. All groups start
        // expanded.
        AdapterUtils.expandAll(list!!, requireView().findViewById(R.id.checklistVehicleList))

        // One column per group, so every group sits in a single row; two groups give two columns.
        requireView().findViewById<GridView>(R.id.checklistTypeList).numColumns = values.size
        requireView().findViewById<GridView>(R.id.checklistTypeList).adapter = listType
        // The type strip becomes visible only here, so it stays hidden when the LIST argument is
        // missing and setList never runs.
        requireView().findViewById<View>(R.id.checklistVehicleListType).visibility = View.VISIBLE
    }

    private fun expandChild(
        context: Context,
        value: VehicleChecklistEnt,
    ) {
        // Accept sets isPassed to true. Any other button index sets it to false, so decline marks
        // the item as not passed rather than leaving it null.
        Dialogs.showConfirmation(
            context = context,
            title = value.code,
            message = value.description,
            positiveButton = context.getString(R.string.accept),
            negativeButton = context.getString(R.string.decline),
            listener = { _, index ->
                this.context?.let {
                    value.isPassed = index == DialogInterface.BUTTON_POSITIVE
                    list?.notifyDataSetChanged()
                    listType?.notifyDataSetChanged()
                }
            },
        )
    }

    /**
     * Items are appended to values rather than replacing them, so calling this a second time would
     * duplicate every group.
     */
    private fun getList() {
        arguments?.let { arg ->

            arg.getString(LIST)?.let {
                val type = object : TypeToken<List<VehicleChecklistEnt>>() {}.type
                val list = Gson().fromJson<List<VehicleChecklistEnt>>(it, type)

                // groupBy keeps keys in the order they first appear, and items inside each group
                // are sorted by sortOrder.
                list.groupBy {
                    it.isRequired
                }.map { group ->
                    this.values.add(VehicleChecklistGroup(group.key, group.value.sortedBy { it.sortOrder }))
                }

                // clockIn and destinationId are read only when the LIST argument is present.
                arg.getString(CLOCK_IN)?.let {
                    clockIn = Gson().fromJson(it, ClockReq::class.java)
                }

                destinationId = arg.getInt(DEST_ID)

                // Sorting descending on the flag puts true before false, so keys [false, true]
                // become [true, false] and the required group is shown first.
                if (values.size > 1) values.sortByDescending { it.isRequired }
                // Without a context, values is filled but no adapter is attached.
                context?.let { setList(it) }
            }
        }
    }

    /**
     * largeScreen comes from the base class. The ViewUtils calls style the root view, submit
     * button and type grid found through the dialog.
     */
    private fun setUpTheme(dialog: Dialog) {
        largeScreen(dialog)

        ViewUtils.company(
            dialog.context,
            dialog.findViewById<RelativeLayout>(R.id.checklistVehicleView),
            dialog.findViewById<Button>(R.id.checklistVehicleSubmitBtn),
        )

        ViewUtils.routeTab(dialog.context, dialog.findViewById<LinearLayout>(R.id.checklistTypeListBg), dialog.findViewById<GridView>(R.id.checklistTypeList))
    }
}
