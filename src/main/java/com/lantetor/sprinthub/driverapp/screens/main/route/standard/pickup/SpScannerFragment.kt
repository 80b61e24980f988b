/*
 * Runs the pickup scan screen for the current route destination: it lists that destination's
 * orders, clears order tags from camera scans or from a code typed into a dialog, and submits the
 * orders with cleared tags as picked up. Route, destination and profile data are read from
 * RouteFragment's companion fields. The values list is shared state: searchCode and overrideScan
 * set tag flags on its items, while getStatus and setStatus read those flags. A valid camera scan
 * also prints a label, and a successful submit refreshes the stops and pops back to the route
 * screen.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.ZebraUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ListAnyAdapter
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview
import java.util.Locale

class SpScannerFragment : BaseCameraFragment() {
    /**
     * Orders of the current destination. The same list is handed to the adapter, so setting a
     * tag's cleared flag and then calling notifyDataSetChanged updates the rows.
     */
    private var values = arrayListOf<OrderEnt>()
    private var list: ListAnyAdapter? = null
    /**
     * Label bytes built by searchCode just before printScannedData sends them.
     */
    private var printData = byteArrayOf()
    /**
     * Assigned in onStart, right after the scanner is set up. searchCode reads it for every scan.
     */
    private lateinit var settingsPrefs: SettingsPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sp_scanner, container, false)
    }

    /**
     * Theme and scanner setup call requireView, so they depend on the view from onCreateView;
     * onStart runs after onViewCreated, and both setups run again on every start.
     */
    override fun onStart() {
        super.onStart()
        context?.let { setupTheme(it) }
        context?.let { setupScanner(it) }
        settingsPrefs = SettingsPreferences.getInstance(requireContext()) // Settings prefs
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.SpSubmitBtn)
            .setOnClickListener { context?.let { setStatus(it) } }
    }

    /* Functions */
    // Setup Scanner
    private fun setupScanner(context: Context) {
        // Each decoded barcode string goes to searchCode.
        setDetector { searchCode(it) }
        val previewBarCode =
            requireView().findViewById<CustomCameraSourcePreview>(R.id.SpCameraPreview)
        context.setupCamera(previewBarCode)
    }

    // Theme
    private fun setupTheme(context: Context) {
        val components = arrayOf<Any>(requireView().findViewById<Button>(R.id.SpSubmitBtn))
        ViewUtils.company(context, *components)

        // Without a destination only a toast is shown, no list is built, and values stays empty,
        // so submitting shows the empty-list message.
        RouteFragment.destination?.let { destination ->
            /*Title*/
            requireView().findViewById<TextView>(R.id.SpTitleTxt)?.let {
                it.text = destination.contact?.getTitle(
                    context, context.getString(R.string.edition_hello_fresh)
                ) ?: context.getString(R.string.unnamed)
            }

            /*Subtitle*/
            requireView().findViewById<TextView>(R.id.SpSubtitleTxt)?.let {
                it.text = destination.contact?.address?.getAllAddress(context)
                    ?: context.getString((R.string.unnamed))
            }

            // Load List
            this@SpScannerFragment.context?.let { setList(it, destination) }
        } ?: showToast(context.getString(R.string.destination_not_found))
    }

    // Set List
    private fun setList(context: Context, destination: DestinationEnt) {
        // Copies the destination's orders into a new ArrayList, which replaces the previous list
        // object.
        values = ArrayList(destination.orders)
        list = ListAnyAdapter(context, R.layout.list_item_scanner, R.id.itemIdTxt, values)

        // List Size
        list?.let { order ->
            if (order.count > 2) {
                val view = order.getView(0, null, requireView().findViewById(R.id.SpOrderIdList))
                // A measure spec of 0 is UNSPECIFIED, so the row reports its natural height.
                view!!.measure(0, 0)

                /*Set List Size*/
                val sizeList = (view.measuredHeight * 2.55).toInt()

                /*Grid Props*/
                val param = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, sizeList
                )
                requireView().findViewById<ListView>(R.id.SpOrderIdList).layoutParams = param
            }
        }

        requireView().findViewById<ListView>(R.id.SpOrderIdList).adapter = list

        // On Click
        requireView().findViewById<ListView>(R.id.SpOrderIdList)
            .setOnItemClickListener { _, _, i, _ ->
                if (!values[i].orderTags.any { orderTag -> orderTag.cleared }) {
                    this@SpScannerFragment.context?.let { showDialog(it, values[i]) }
                } else {
                    showToast(context.getString(R.string.validation_code_already_done))
                }
            }
    }

    // Show Manual Scan dialog
    private fun showDialog(context: Context, orderEnt: OrderEnt) {
        Dialogs.inputConfirmation(
            context,
            String.format(context.getString(R.string.manual_scan), orderEnt.id.toString()),
            context.getString(R.string.enter_tag_code),
            null,
            null,
            false,
            context.getString(R.string.yes),
            context.getString(R.string.no),
            null,
            null
        ) { value ->
            overrideScan(value, orderEnt)
        }
    }

    // Override Scan
    private fun overrideScan(value: String, orderEnt: OrderEnt) {
        // A blank entry only shows a prompt. Otherwise the typed code is compared with each tag
        // name of this order, ignoring case under the default locale, so "abc1" matches "ABC1".
        if (value.isNotBlank()) {
            orderEnt.orderTags.firstOrNull {
                it.tag.name.lowercase(Locale.getDefault()) == value.lowercase(Locale.getDefault())
            }
                ?.let { tag ->
                    tag.cleared = true
                    list?.notifyDataSetChanged()
                    // Checks whether every order now counts as scanned.
                    getStatus()
                } ?: showToast(getString(R.string.invalid_code))
        } else {
            showToast(getString(R.string.please_enter_code))
        }
    }

    // Search Code
    private fun searchCode(scannedCode: String) {
        // Check if the scanned code exists in any of the OrderTags of any OrderEnt
        if (values.isNullOrEmpty()) showToast(getString(R.string.order_not_found))
        // A camera scan must match a tag name exactly, with case kept, and only tags that are not
        // yet cleared count.
        val matchingOrders =
            values.filter { order -> order.orderTags.any { tag -> tag.tag.name == scannedCode && !tag.cleared } }
        if (matchingOrders.isNotEmpty()) {
            // Retrieve the matching order object
            val matchingOrder =
                matchingOrders.firstOrNull { order -> order.orderTags.any { tag -> !tag.cleared } }
            var scanSuccessful = false  // Add a flag to track success
            // Mark the scanned code as cleared
            if (matchingOrder != null) {
                // Printer orientation chooses one of two label templates. The placeholders get the
                // last three characters of the route id and of the sort order: sort order 1207
                // gives "207" and 7 gives "7".
                val printDataString = if (settingsPrefs.printerOrientation) {
                    "^XA ^LL609 ^LH0,50 ^FO0,184.5 ^CF0,200 ^FB416,1,0,C ^FD[route]\\&^FS ^FO0,384.5 ^CF0,40 ^FB416,1,0,C ^FDRN\\&^FS ^FO416,50^GB1,509,1^FS ^FO416,184.5 ^CF0,200 ^FB416,1,0,C ^FD[sort_order]\\&^FS ^FO416,384.5 ^CF0,40 ^FB416,1,0,C ^FDSO\\&^FS ^XZ"
                } else {
                    "^XA^LL812  ^LH0,50 ^FW^FO30,90 ^CF0,200 ^FB772,1,0,C ^FD[route]\\&^FS^FO30,290 ^CF0,40^FB772,1,0,C ^FDRN\\&^FS^FO50,406^GB732,1,1^FS^FO30,496 ^CF0,200^FB772,1,0,C ^FD[sort_order]\\&^FS^FO30,696 ^CF0,40 ^FB772,1,0,C ^FDSO\\&^FS^XZ"
                }.replace("[route]", RouteFragment.route?.id.toString().takeLast(3))
                    .replace("[sort_order]", matchingOrder.sortOrder.toString().takeLast(3))

                printData = printDataString.toByteArray()
                // The label is sent before the tag is marked cleared. Whether it prints depends
                // only on printer connection, as decided in printScannedData.
                printScannedData()  // Print the scanned label
                var orderTag =
                    matchingOrder.orderTags.firstOrNull { it.tag.name == scannedCode }
                if (orderTag != null) {
                    orderTag.cleared = true
                    list?.notifyDataSetChanged()
                    // Scroll the list view to the position of the matching Order Ent
                    requireView().findViewById<ListView>(R.id.SpOrderIdList)
                        .setSelection(list?.getPosition(matchingOrder) ?: return)
                    requireView().findViewById<ListView>(R.id.SpOrderIdList)
                        .requestFocus()
                    // Announcement check runs only after the flag is set, so the order just
                    // scanned is counted.
                    getStatus()
                    scanSuccessful = true  // Set the flag to true if the scan was successful
                }
            }
            // Reached when a matching order was found but no tag was cleared for it.
            if (!scanSuccessful) {
                showToast(getString(R.string.validation_code_already_done))
            }
        } else {
            showToast(getString(R.string.invalid_code))
        }
        // Runs after every handled scan, whether it matched or not.
        resetScannedCode()
    }

    // Print Data
    private fun printScannedData() {
        // Printing happens only if at least one listed printer reports a connection. Otherwise no
        // label is printed and no message is shown.
        val availablePrinter = ZebraUtils.getPrinterList().any { it.isConnected }
        if (availablePrinter) {
            ZebraUtils.print(printData)
        }
    }

    // Set Status
    private fun setStatus(context: Context) {
        // An order counts as scanned once any one of its tags is cleared, so orders that are only
        // partly scanned are still submitted.
        val scannedList = values.filter { orderEnt ->
            orderEnt.orderTags.any { it.cleared }
        }
        if (values.isEmpty()) {
            showToast(context.getString(R.string.order_list_not_found))
        } else if (scannedList.isEmpty()) {
            showToast(context.getString(R.string.please_scan_to_continue))
        } else {
            val profile = RouteFragment.profile
            if (profile != null) {
                val fromStatus =
                    profile.orderStatusType.items.firstOrNull { it.code == OrderStatusType.PICKED_UP.data.code }?.id
                        ?: OrderStatusType.PICKED_UP.data.code
                fromStatus.toString()
                val orderIds = scannedList.map { order ->
                    order.id
                }
                // Only the IDs of scanned orders are sent, with the target status PICKED_UP. If
                // setStatusForOrders returns null, or the activity is gone, nothing is sent and no
                // message appears.
                setStatusForOrders(
                    orderIds, profile.orderStatusType.items, OrderStatusType.PICKED_UP.data.code
                )?.let { status ->
                    activity?.let { currentActivity ->
                        // Show loading
                        Loader.showLoading(currentActivity, context.getString(R.string.route_update_order_status))
                        // Call API
                        SetStatusForOrders.execute(currentActivity.applicationContext, status) { result ->
                            if (result.type == ApiResultType.OK) {
                                // On success the loader stays up and getStops hides it when it
                                // finishes. Every failure path hides it here.
                                getStops()
                            } else {
                                // Hide loading
                                Loader.hideLoading()
                                showToast(result.errorMessage ?: context.getString(R.string.network_error))
                            }
                        }
                    }
                }
            } else {
                showToast(context.getString(R.string.profile_not_found))
            }
        }
    }

    /*Get Stops*/
    private fun getStops() {
        // Fetches the stops again and turns the result into a route entity. The entity is stored
        // locally before the user is sent back, so the route screen reads the updated order
        // states.
        activity?.let { currentActivity ->
            GetStops.execute(currentActivity.applicationContext) { result ->
                if (result.type == ApiResultType.OK) {
                    // If the fragment has lost its context, the loader is hidden and the
                    // callback returns early.
                    val routeEnt = result.data?.result?.let { it.toRouteEnt(context ?: run { Loader.hideLoading(); return@execute }) }
                    if (routeEnt != null) {
                        GetStops.setLocal(context ?: run { Loader.hideLoading(); return@execute }, routeEnt) {
                            // Hide Loading
                            Loader.hideLoading()
                            // Navigate Back
                            if (isActive(R.id.spScannerFragment)) {
                                // Pops back to routeFragment and keeps it on the stack, because
                                // inclusive is false.
                                findNavController().popBackStack(R.id.routeFragment, false)
                            }
                        }
                    } else {
                        // Hide Loading
                        Loader.hideLoading()
                        showToast(currentActivity.getString(R.string.data_format_error))
                    }
                } else {
                    // Hide Loading
                    Loader.hideLoading()
                    showToast(result.errorMessage ?: currentActivity.getString(R.string.network_error))
                }
            }
        }
    }

    // Get Status
    private fun getStatus() {
        // Speaks only when every order has at least one cleared tag. With three orders, two of
        // them scanned, nothing is spoken; scanning the third triggers the message. The message is
        // spoken again on each later clear while all orders stay scanned.
        val scannedList = values.filter { orderEnt ->
            orderEnt.orderTags.any { it.cleared }
        }
        if (values.isNotEmpty() && values.size == scannedList.size) {
            speakQueueAdd("All packages are scanned")
        }
    }
}
