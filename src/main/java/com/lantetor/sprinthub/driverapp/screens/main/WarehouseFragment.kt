/*
 * Scans parcel barcodes in the warehouse, from the camera detector or typed in, and sends each
 * code with the stored location and current UTC time to a pickup endpoint. The fragment then shows
 * the returned vehicle, route and sort order. Every search starts from the scanned-code text view:
 * writing to it fires a watcher that calls searchCode, and searchingCode blocks repeats while a
 * request runs. Status types fetched in onStart decide between the Pickup and CustomPickup
 * requests, and the chosen status is kept in appPref for the same user. A successful scan can
 * print a Zebra label and offer to start the route.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetActive
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.GetChecklist
import com.lantetor.sprinthub.driverapp.models.api.endpoints.warehouse.CustomPickup
import com.lantetor.sprinthub.driverapp.models.api.endpoints.warehouse.GetPickupOrderStatusTypes
import com.lantetor.sprinthub.driverapp.models.api.endpoints.warehouse.Pickup
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.CustomPickupReq
import com.lantetor.sprinthub.driverapp.models.request.PickupReq
import com.lantetor.sprinthub.driverapp.models.request.SetActiveReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.response.GetPickupOrderStatusTypesItem
import com.lantetor.sprinthub.driverapp.models.response.PickupRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup.PickupStatusModal
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.ZebraUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview
import java.util.Locale

class WarehouseFragment: BaseCameraFragment() {

    /**
     * Assigned in onStart; warehousePickup reads it to choose the label layout, so a label must
     * not be built before onStart has run.
     */
    private lateinit var settingsPrefs: SettingsPreferences

    /**
     * Filled by GetProfile.local in onStart. Its user id ties the saved scanner status to one
     * driver, and its vehicle decides in checkDeparture whether starting the route is offered.
     * While it is null, both checks see the user id and vehicle as absent.
     */
    var profile: ProfileEnt? = null

    /**
     * Set once the start-route question has been shown, so that dialog appears at most once for
     * this fragment instance; nothing in this class clears it.
     */
    private var hasAskedStartRoute = false
    /**
     * True from the moment a pickup request is sent until its response arrives (see
     * warehouseProgressHide); the text watcher ignores changes to the scanned code while it is
     * set.
     */
    private var searchingCode = false
    /**
     * Becomes true only after a successful status-type fetch. searchCode sends the plain Pickup
     * request only when this is true and no status is chosen; before that, CustomPickup is always
     * used.
     */
    private var pickupStatusChecked = false
    /**
     * Status types from the last successful fetch; when this is null or empty, changeDefaultStatus
     * fetches again instead of opening the picker.
     */
    private var pickupItems : List<GetPickupOrderStatusTypesItem>? = null
    /**
     * Marks the tapped status as the only selected item in pickupItems, stores it as the default
     * scanner status and refreshes the button label.
     */
    private val pickupStatusListener = object : PickupStatusModal.OnClickListener {
        override fun onItemClick(value: GetPickupOrderStatusTypesItem) {
            pickupItems?.forEach {
                it.selected = false
            }
            value.selected = true
            appPref.scannerStatus = value
            updatePickupStatusText()
        }
    }
    /**
     * Bytes of the last label built by warehousePickup; starts empty and is only sent when a
     * connected printer is found.
     */
    private var printData = ByteArray(0)

    /**
     * Theme and scanner setup call requireView(), which works here because onViewCreated runs
     * before onStart in the fragment lifecycle. The status types are fetched again on every start.
     */
    override fun onStart() {
        super.onStart()

        context?.let {
            setupTheme(it)
            setUpScanner(it)
        }

        context?.let {
            // The saved status is cleared when none is stored or it belongs to another user id.
            // For example, a status stored for user 12 is dropped once the profile holds user 15,
            // and the button shows the select-status prompt until a new choice is made.
            GetProfile.local(it) { result ->
                profile = result
                /* If null, redo status, if id changes, redo status */
                if (appPref.scannerStatus == null ||
                    profile?.user?.id != appPref.scannerStatusUserId) {
                    appPref.scannerStatus = null
                    appPref.scannerStatusUserId = null
                    appPref.scannerStatusCount = null
                    val btn = requireView().findViewById<Button>(R.id.scannerStatusBtn)
                    btn.text = getString(R.string.select_status)
                }
            }

            settingsPrefs = SettingsPreferences.getInstance(it)
        }

        getPickupOrderStatus()

    }

    private fun setUpScanner(context: Context) {
        // The detector only writes each decoded value into the scanned-code view; that text
        // change, through the watcher set in onViewCreated, is what starts the pickup request.
        setDetector {
            val txt1 = requireView().findViewById<TextView>(R.id.scannedCodeTxt)
            txt1.text = it
        }
        context.setupCamera(requireView().findViewById<CustomCameraSourcePreview>(R.id.camerapreview))

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_warehouse, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val txt1 = requireView().findViewById<TextView>(R.id.scannedCodeTxt)
        txt1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            // A search only starts when none is running. warehouseProgressHide clears
            // searchingCode before a response is handled, so resetting the text to the none string
            // afterwards fires this again, and searchCode then stops at its none check.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!searchingCode && context != null) {
                    searchCode(context!!)
                }
            }
            override fun afterTextChanged(s: Editable?) { }
        })

        val btn1 = requireView().findViewById<Button>(R.id.scannerAssignBtn)
        btn1.setOnClickListener {
            scannerAssign()
        }

        val btn2 = requireView().findViewById<TextView>(R.id.manualScanBtn)
        btn2.setOnClickListener {
            manualScan()
        }

        val manualText = requireView().findViewById<EditText>(R.id.manualScanInp)
        // Pressing enter in the manual field does the same as the manual scan button.
        enterHitListener(manualText) {
            manualScan()
        }

        val btn3 = requireView().findViewById<Button>(R.id.scannerStatusBtn)
        btn3.setOnClickListener {
            changeDefaultStatus()
        }


        // Restores the saved status label when the view is created. If the last fetch reported
        // exactly one status type, there is nothing to choose, so the status picker row is hidden.
        appPref.scannerStatus?.let {
            updatePickupStatusText()

            val count = appPref.scannerStatusCount
            val chooseStatusContainer = requireView().findViewById<LinearLayoutCompat>(R.id.changeStatusContainer)
            chooseStatusContainer.visibility = if (count != null && count == 1)
                View.GONE else View.VISIBLE
        }
    }

    /**
     * Reuses the cached list to open the picker when it has items. Otherwise it refetches, and
     * that fetch opens the picker itself when more than one status comes back.
     */
    private fun changeDefaultStatus() {
        if (pickupItems?.isNotEmpty() == true) {
            showPickupOrderStatus()
        } else {
            getPickupOrderStatus()
        }
    }

    /**
     * Shows a loader while fetching the status types, then branches on the count. None shows a
     * toast. One is selected automatically and stored for the current user, with the picker
     * hidden. Several open the picker, with any stored status pre-marked. The count is saved so
     * onViewCreated can hide the picker on a later view creation.
     */
    private fun getPickupOrderStatus() {
        Loader.showLoading(requireContext(), getString(R.string.getting_pickup_status))
        GetPickupOrderStatusTypes.execute(requireContext()) { response ->
            Loader.hideLoading()
            // The response can arrive after the fragment is detached, its view destroyed or its
            // state saved. Touching views or showing the dialog fragment then would fail, so the
            // response is dropped once the loader is hidden.
            if (!isAdded || view == null || isStateSaved) return@execute
            if (response.type == ApiResultType.OK) {
                pickupStatusChecked = true
                pickupItems = response.data?.result?.items
                appPref.scannerStatusCount = pickupItems?.size
                if (pickupItems.isNullOrEmpty()) {
                    showToast("No pickup order status available")
                    writeLog("BaseFragment", "No pickup order status available")
                    return@execute
                } else if (pickupItems?.size == 1) {
                    writeLog("BaseFragment", "1 pickup order status available = ${pickupItems?.firstOrNull()?.description}")
                    pickupItems?.first()?.selected = true
                    appPref.scannerStatus = pickupItems?.first()
                    appPref.scannerStatusUserId = profile?.user?.id
                    val chooseStatusContainer = requireView().findViewById<LinearLayoutCompat>(R.id.changeStatusContainer)
                    chooseStatusContainer.visibility = View.GONE
                    updatePickupStatusText()

                } else {
                    val chooseStatusContainer = requireView().findViewById<LinearLayoutCompat>(R.id.changeStatusContainer)
                    chooseStatusContainer.visibility = View.VISIBLE
                    appPref.scannerStatusUserId = profile?.user?.id
                    /* Select if existing */
                    if (appPref.scannerStatus != null) {
                        // Matches by id, not by object, to pre-select the stored status within the
                        // newly fetched list.
                        pickupItems?.firstOrNull { it.id == appPref.scannerStatus!!.id }?.selected = true
                    }
                    writeLog("BaseFragment", "Multiple pickup order status available = ${pickupItems?.map { it.description }}")
                    showPickupOrderStatus()
                }

            } else {
                val message = response.errorMessage ?: getString(R.string.network_error)
                showToast(message)
            }
        }
    }

    /**
     * A null status leaves the button text empty; the description is uppercased with the device's
     * default locale.
     */
    private fun updatePickupStatusText() {
        val btn = requireView().findViewById<Button>(R.id.scannerStatusBtn)
        btn.text = appPref.scannerStatus?.description?.uppercase(Locale.getDefault())
    }

    /**
     * The picker row is made visible before the emptiness check, so it stays visible even when
     * only the toast is shown.
     */
    private fun showPickupOrderStatus() {
        val chooseStatusContainer = requireView().findViewById<LinearLayoutCompat>(R.id.changeStatusContainer)
        chooseStatusContainer.visibility = View.VISIBLE
        if (pickupItems.isNullOrEmpty()) {
            showToast("No Pickup status found")
        } else {
            PickupStatusModal(pickupStatusListener, pickupItems!!).show(
                parentFragmentManager,
                "Pickup Items"
            )
        }
    }

    /**
     * Applies ViewUtils.company to the assign button and progress bar, then sets the assign
     * button's opacity state the same way the start of a search does.
     */
    private fun setupTheme(context: Context) {
        val views: ArrayList<Any> = ArrayList()
        views.add(requireView().findViewById<Button>(R.id.scannerAssignBtn))
        views.add(requireView().findViewById<ProgressBar>(R.id.warehouseProgress))
        ViewUtils.company(context, *views.toTypedArray())

        backgroundOpacity(true)
    }

    /**
     * Runs a pickup for the code in the scanned-code view. It stops without a request when the
     * text is the none string, when fine location permission is missing, or when no location is
     * stored. If permission is missing, the code is reset and MainActivity is asked to check
     * permission. Otherwise it sends Pickup or CustomPickup and hands the result to
     * warehousePickup.
     */
    private fun searchCode(context: Context) {

        backgroundOpacity(true)

        val text = requireView().findViewById<TextView>(R.id.scannedCodeTxt)
        val code = text.text.toString()

        // warehousePickup writes the none string after a failed scan, and this check keeps that
        // reset from being sent as a barcode.
        if (code == context.getString(R.string.none)) {
            return
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            writeLog("MainActivity", "Location permission check on warehouse scanning")
            resetScannedCode()

            val activity = requireActivity()
            if (activity is MainActivity) {
                activity.checkLocationPermission()
            }

            return
        } else {
            Log.d("MainActivity", "Location permission permitted on warehouse scanning")
        }

        // Uses the last location stored in loginPref; no new location fix is requested here.
        val location = loginPref.currentLocation
        if (location == null) {
            resetScannedCode()
            val msg = context.getString(R.string.current_location_not_found_initializing)
            showToast(msg)
            return
        }

        val time = DateUtils.currentUtc(context)

        // Shows the spinner and sets searchingCode, which blocks new searches and disables manual
        // entry until the response is in.
        warehouseProgressHide(false)

        requestingApi = true

        // The plain Pickup request is used only when the status list was fetched successfully and
        // no default status is chosen; every other case goes to CustomPickup.
        if (appPref.scannerStatus == null && pickupStatusChecked) {
            val req = PickupReq(code, location, time)
            Pickup.execute(context, req) { response ->

                warehouseProgressHide(true)
                requestingApi = false

                // The response can arrive after the fragment detaches. With no context left, the
                // result is dropped, though the spinner and flags have already been reset above.
                val ctx = this.context
                if (ctx != null) {
                    if (response.type == ApiResultType.OK) {
                        getStopsPref.forceRefreshMessage = ctx.getString(R.string.getting_updated_orders)

                        val data = response.data?.result
                        // When an OK response carries a pickup error, the two matched messages
                        // (not on your route, or check route date) still show the returned
                        // vehicle, route and sort order. They pass error as true, so no label is
                        // printed and no departure is offered. Any other error clears the fields.
                        // The warning dialog shows the server message in every case.
                        if (data?.hasPickupError == true){
                            if (data.pickupErrorMessage?.contains("does not belong to your route") == true){
                                warehousePickup(data, true)
                            } else if (data.pickupErrorMessage?.contains("check route date") == true) {
                                warehousePickup(data, true)
                            } else {
                                warehousePickup(null)
                            }
                            Dialogs.showConfirmation(requireContext(), ctx.getString(R.string.warning),
                                data.pickupErrorMessage ?: ctx.getString(R.string.network_error),
                                false,
                                positiveButton = ctx.getString(R.string.ok),
                                listener = searchCodeListener)

                        } else {
                            warehousePickup(response.data?.result)
                        }

                    } else {
                        val message = response.errorMessage ?: ctx.getString(R.string.network_error)
                        showToast(message)
                        warehousePickup(null)
                    }
                }
            }
        } else {
            // This branch is also reached when no status is chosen and the status list has not
            // been fetched yet; the id then falls back to the literal 4.
            val req = CustomPickupReq(appPref.scannerStatus?.id ?: 4, code, location, time)
            CustomPickup.execute(context, req) { response ->
                warehouseProgressHide(true)
                requestingApi = false
                val ctx = this.context
                if (ctx != null) {
                    if (response.type == ApiResultType.OK) {
                        getStopsPref.forceRefreshMessage = ctx.getString(R.string.getting_updated_orders)

                        val data = response.data?.result
                        if (data?.hasPickupError == true){
                            if (data.pickupErrorMessage?.contains("does not belong to your route") == true){
                                warehousePickup(data, true)
                            } else if (data.pickupErrorMessage?.contains("check route date") == true) {
                                warehousePickup(data, true)
                            } else {
                                warehousePickup(null)
                            }
                            Dialogs.showConfirmation(requireContext(), ctx.getString(R.string.warning),
                                data.pickupErrorMessage ?: ctx.getString(R.string.network_error),
                                false,
                                positiveButton = ctx.getString(R.string.ok),
                                listener = searchCodeListener2)
                        } else {
                            warehousePickup(response.data?.result)
                        }

                    } else {
                        val message = response.errorMessage ?: ctx.getString(R.string.network_error)
                        showToast(message)
                        warehousePickup(null)
                    }
                }
            }
        }
    }

    private val searchCodeListener2 = DialogInterface.OnClickListener { _, _ ->
    }

    /**
     * Passes only the assign button to ViewUtils.backgroundOpacity with the given flag, and only
     * while the fragment has an activity.
     */
    private fun backgroundOpacity(value: Boolean) {
        if (activity != null) {
            val views = arrayListOf<View>()
            views.add(requireView().findViewById(R.id.scannerAssignBtn))
            ViewUtils.backgroundOpacity(views.toTypedArray(), value, true)
        }
    }

    /**
     * True hides the spinner (INVISIBLE keeps its layout space), clears searchingCode and
     * re-enables manual entry; false does the reverse.
     */
    private fun warehouseProgressHide(value: Boolean) {
        if (activity != null) {
            val progress = requireView().findViewById<ProgressBar>(R.id.warehouseProgress)
            progress.visibility = if (value) View.INVISIBLE else View.VISIBLE
            searchingCode = !value
            val manualText = requireView().findViewById<EditText>(R.id.manualScanInp)
            manualText.isEnabled = value
            val manualBtn = requireView().findViewById<TextView>(R.id.manualScanBtn)
            manualBtn.isEnabled = value
        }
    }

    /**
     * Shows a pickup result in the vehicle, route and sort-order fields, using the none string for
     * missing values. Without error it also checks whether to offer starting the route, then
     * builds and prints a label. A null result resets all four fields, including the scanned code.
     */
    private fun warehousePickup(data: PickupRes?, error: Boolean = false) {
        if (activity != null) {

            // The flag is true whenever there is no route id, which includes a null result.
            backgroundOpacity(data?.routeId == null)

            val none = getString(R.string.none)
            if (data != null) {
                val routeId = data.routeId?.toString() ?: none

                val sortId = data.sortOrder?.toString() ?: none

                // The warehouseVehicleTxt view gets the vehicle id and the warehouseLoadListTxt
                // view gets the route id; scannerAssign and routeSetActive later read the route id
                // back from that view.
                val warehouseLoadListTxt = requireView().findViewById<TextView>(R.id.warehouseVehicleTxt)
                warehouseLoadListTxt.text = data.vehicleId?.toString() ?: none
                val warehouseLoadListInp = requireView().findViewById<TextView>(R.id.warehouseLoadListTxt)
                warehouseLoadListInp.text = routeId
                val warehouseSortOrderTxt = requireView().findViewById<TextView>(R.id.warehouseSortOrderTxt)
                warehouseSortOrderTxt.text = sortId


                if (!error) {
                    context?.let {
                        checkDeparture(it, data)
                    }

                    // Builds a ZPL label from the last three characters of the route id and sort
                    // order; route 12345 with sort order 7 prints as 345 and 7. A
                    // printerOrientation of true puts the two values side by side, and false
                    // stacks them. A missing value prints the tail of the none string.
                    printData = if (settingsPrefs.printerOrientation) {
                        "^XA ^LL609 ^LH0,50 ^FO0,184.5 ^CF0,200 ^FB416,1,0,C ^FD[route]\\&^FS ^FO0,384.5 ^CF0,40 ^FB416,1,0,C ^FDRN\\&^FS ^FO416,50^GB1,509,1^FS ^FO416,184.5 ^CF0,200 ^FB416,1,0,C ^FD[sort_order]\\&^FS ^FO416,384.5 ^CF0,40 ^FB416,1,0,C ^FDSO\\&^FS ^XZ".replace("[route]", routeId.takeLast(3)).replace("[sort_order]", sortId.takeLast(3))
                    } else {
                        "^XA^LL812  ^LH0,50 ^FW^FO30,90 ^CF0,200 ^FB772,1,0,C ^FD[route]\\&^FS^FO30,290 ^CF0,40^FB772,1,0,C ^FDRN\\&^FS^FO50,406^GB732,1,1^FS^FO30,496 ^CF0,200^FB772,1,0,C ^FD[sort_order]\\&^FS^FO30,696 ^CF0,40 ^FB772,1,0,C ^FDSO\\&^FS^XZ".replace("[route]", routeId.takeLast(3)).replace("[sort_order]", sortId.takeLast(3))
                    }.toByteArray()
                    printScannedData()
                }
            } else {
                val none = getString(R.string.none)
                requireView().findViewById<TextView>(R.id.warehouseVehicleTxt).text = none
                requireView().findViewById<TextView>(R.id.warehouseLoadListTxt).text = none
                requireView().findViewById<TextView>(R.id.warehouseSortOrderTxt).text = none
                requireView().findViewById<TextView>(R.id.scannedCodeTxt).text = none
            }
        }
    }

    /**
     * Prints only when at least one printer in ZebraUtils' list reports connected; otherwise the
     * label is not sent and the user sees nothing.
     */
    private fun printScannedData() {
        val isConnected = ZebraUtils.getPrinterList().any { it.isConnected }
        if (isConnected) {
            ZebraUtils.print(printData)
        }
    }

    private val searchCodeListener = DialogInterface.OnClickListener { _, _ ->
    }

    /**
     * Offers to start the route only when all four hold: the scanned route is the profile
     * vehicle's active route, the vehicle has an id, the route has not departed, and the question
     * has not been asked yet. Every other case hides the loader and shows a toast. With no
     * profile, a null route id equals the null active route, and the call ends with the
     * scan-completed toast.
     */
    private fun checkDeparture(context: Context, data: PickupRes) {
        val vehicleId = profile?.vehicle?.id
        if (profile?.vehicle?.activeRouteId != data.routeId) {
            return
        }
        if (profile?.vehicle != null) {
            if (vehicleId == null) {
                Loader.hideLoading()
                showToast(context.getString(R.string.please_check_out_vehicle))
                return
            } else if (data.isDeparted != true && data.routeId != null) {
                // requestingApi stays true while the question is open and is cleared when the
                // driver answers No; Yes leads into routeDeparture.
                if (!hasAskedStartRoute) {
                    requestingApi = true
                    hasAskedStartRoute = true
                    Dialogs.showConfirmation(
                        context,
                        context.getString(R.string.info),
                        context.getString(R.string.scan_completed_ask_start_route),
                        false,
                        context.getString(R.string.yes),
                        context.getString(R.string.no)
                    ) { _, i ->
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            this.context?.let {
                                // data.routeId was checked non-null in the branch condition. The
                                // context is read again because the dialog may be answered after
                                // the fragment detaches.
                                routeDeparture(it, data.routeId!!, vehicleId)
                            }
                        } else {
                            Loader.hideLoading()
                            requestingApi = false
                        }
                    }
                } else {
                    Loader.hideLoading()
                    showToast(context.getString(R.string.scan_completed))
                }
            } else {
                Loader.hideLoading()
                showToast(context.getString(R.string.scan_completed))
            }
        } else {
            Loader.hideLoading()
            showToast(context.getString(R.string.scan_completed))
        }
    }

    /**
     * Builds the start-time request from the route, vehicle, current UTC time and stored location;
     * the coordinates are null when no location is stored. It fetches the vehicle checklist and
     * passes the request on to RouteDepartureChecklistAction as the checklist callback.
     */
    private fun routeDeparture(context: Context, routeId: Int, vehicleId: Int) {
        val location = loginPref.currentLocation
        val req = SetStartTimeReq(routeId, vehicleId, DateUtils.currentUtc(context),location?.latitude, location?.longitude)
        val ctx = this.context
        if (ctx != null) {
            Loader.showLoading(ctx, ctx.getString(R.string.getting_vehicle_checklist))
            getVehicleChecklist(ctx, routeDepartureCallback(ctx, this@WarehouseFragment, context, req))
        }
    }

    /**
     * Wraps the caller's list handler in GetVehicleChecklistCallback before passing it to
     * GetChecklist.
     */
    private fun getVehicleChecklist(context: Context, values: (List<VehicleChecklistEnt>)->Unit) {
        GetChecklist.execute(context, getVehicleChecklistCallback(this@WarehouseFragment, values))
    }

    /**
     * Assigning needs both a scanned code and a displayed route id; if either field holds the none
     * string, it stops with a toast.
     */
    private fun scannerAssign() {
        val txt1 = requireView().findViewById<TextView>(R.id.scannedCodeTxt)
        if (txt1.text.toString() == getString(R.string.none)) {
            showToast(getString(R.string.no_barcode_detected))
            return
        }

        val txt2 = requireView().findViewById<TextView>(R.id.warehouseLoadListTxt)
        if (txt2.text.toString() == getString(R.string.none)) {
            showToast(getString(R.string.route_id_detected))
            return
        }

        val ctx = context
        if (ctx != null) {
            routeSetActive(ctx)
        }
    }

    /**
     * The route id is parsed from the displayed text: 57 becomes the int 57, while text such as
     * 57a fails to parse and is named in the route-cannot-parse toast. On success the loader is
     * shown and SetActive runs with RouteSetActiveAction as its callback.
     */
    private fun routeSetActive(context: Context) {
        val routeIdInp = requireView().findViewById<TextView>(R.id.warehouseLoadListTxt)
        val routeIdStr = routeIdInp.text.toString()
        val routeId = routeIdStr.toIntOrNull()
        if (routeId != null) {
            Loader.showLoading(context, context.getString(R.string.warehouse_assign_load))
            requestingApi = true
            SetActive.execute(context, SetActiveReq(routeId), routeSetActiveCallback(this@WarehouseFragment, context))
        } else {
            val format = context.getString(R.string.route_cannot_parse)
            showToast(String.format(format, routeIdStr))
        }
    }

    /**
     * Copying the typed code into the scanned-code view fires the text watcher, which starts the
     * search just as a camera scan does, and the input is then cleared. Empty input, or no
     * activity, shows the enter-code toast.
     */
    private fun manualScan() {
        val txt = requireView().findViewById<EditText>(R.id.manualScanInp).text.toString()
        if (txt.isNotEmpty() && activity != null) {
            requireView().findViewById<TextView>(R.id.scannedCodeTxt).text = txt
            requireView().findViewById<EditText>(R.id.manualScanInp).text.clear()
        } else {
            showToast(getString(R.string.please_enter_code))
        }
    }

    /**
     * These three helpers only construct the callback objects passed to the API calls, binding
     * this fragment and the given contexts to them.
     */
    private fun routeDepartureCallback(context: Context, fragment: WarehouseFragment, routeContext: Context, req: SetStartTimeReq) =
        RouteDepartureChecklistAction(context, fragment, routeContext, req)

    private fun getVehicleChecklistCallback(fragment: WarehouseFragment, values: (List<VehicleChecklistEnt>) -> Unit) =
        GetVehicleChecklistCallback(fragment, values)

    private fun routeSetActiveCallback(fragment: WarehouseFragment, routeContext: Context) =
        RouteSetActiveAction(fragment, routeContext)

}
