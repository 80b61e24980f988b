/*
 * Drives a camera screen where the driver confirms each order of the current route destination by
 * scanning or typing one of its tag codes. The destination comes from RouteFragment.destination,
 * and its orders go into values and one ListAnyAdapter, so list positions index straight into
 * values. A camera hit goes to searchCode, and a list tap opens a dialog that ends in
 * overrideScan. Both mark a matching tag cleared and then call getStatus, which the Next button
 * also runs. getStatus moves on to the notes screen only once every order has a cleared tag.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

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
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ListAnyAdapter
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview

class SdScannerFragment : BaseCameraFragment() {

    /**
     * Holds the orders shown in the list, and list positions index into it. Tags are marked
     * cleared on its elements, and getStatus checks them here.
     */
    private var values: ArrayList<OrderEnt> = ArrayList()
    private var list: ListAnyAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_sd_scanner, container, false)

    /**
     * Theme and scanner are set up on each start, after onViewCreated has wired the Next button,
     * so the view lookups in both calls find an inflated layout.
     */
    override fun onStart() {
        super.onStart()
        context?.let {
            setupTheme(it)
            setUpScanner(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.SdNextBtn).setOnClickListener {
            getStatus()
        }
    }

    private fun setUpScanner(context: Context) {
        // Every code the detector reports goes to searchCode.
        setDetector {
            searchCode(it)
        }
        val preview = requireView().findViewById<CustomCameraSourcePreview>(R.id.SdCameraPreview)
        context.setupCamera(preview)

    }

    private fun setupTheme(context: Context) {
        val btn = requireView().findViewById<Button>(R.id.SdNextBtn)

        ViewUtils.company(context, btn)

        // Without a destination, the title, subtitle and list stay unset and only the not-found
        // toast appears.
        val destination = RouteFragment.destination
        if (destination != null) {


            requireView().findViewById<TextView>(R.id.SdTitleTxt)?.text =
                destination.contact?.getTitle(
                    context,
                    context.getString(R.string.edition_hello_fresh)
                )
                    ?: context.getString(R.string.unnamed)

            requireView().findViewById<TextView>(R.id.SdSubtitleTxt)?.text =
                destination.contact?.address?.getAllAddress(context)
                    ?: context.getString(R.string.unnamed)

            // The return skips the not-found toast. If there is no context here, the toast still
            // shows even though the texts were filled.
            getContext()?.let {
                setList(it, destination)
                return
            }
        }

        showToast(context.getString(R.string.destination_not_found))
    }

    private fun setList(context: Context, destination: DestinationEnt) {
        values = ArrayList(destination.orders)

        list = ListAnyAdapter(
            context,
            R.layout.list_item_scanner,
            R.id.itemIdTxt,
            values
        )

        list?.let {
            // Limit a long list to about two and a half rows.
            if (it.count > 2) {
                val item = it.getView(0, null, requireView().findViewById(R.id.SdOrderIdList))
                // A spec of 0 means UNSPECIFIED, so the row reports its natural height.
                item.measure(0, 0)
                val params =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (item.measuredHeight * 2.55).toInt())

                requireView().findViewById<ListView>(R.id.SdOrderIdList).layoutParams = params
            }
        }

        requireView().findViewById<ListView>(R.id.SdOrderIdList).apply {
            adapter = list
        }

        requireView().findViewById<ListView>(R.id.SdOrderIdList).setOnItemClickListener { parent, view, position, id ->
            val order = values[position]
            // An order counts as done once any one of its tags is cleared, the same test getStatus
            // uses. Only orders with no cleared tag open the manual dialog.
            val allCompleted = order.orderTags.any {
                it.cleared
            }

            if (!allCompleted) {
                getContext()?.let { showDialog(it, order) }
            } else {
                showToast(context.getString(R.string.validation_code_already_done))
            }
        }
    }

    private fun showDialog(context: Context, orderEnt: OrderEnt) {
        Dialogs.inputConfirmation(
            context,
            String.format(context.getString(R.string.manual_scan), orderEnt.id.toString()),
            context.getString(R.string.enter_tag_code),
            positiveButton = context.getString(R.string.yes),
            negativeButton = context.getString(R.string.no),
            inputListener = {
                overrideScan(it, orderEnt)
            }
        )
    }

    private fun overrideScan(value: String, orderEnt: OrderEnt) {
        if (value.isBlank())
            return showToast(getString(R.string.please_enter_code))

        // Manual entry matches tag names ignoring case, while camera scans need an exact match.
        val found =
            orderEnt.orderTags.firstOrNull { it.tag.name.toLowerCase() == value.toLowerCase() }

        if (found != null) {
            found.cleared = true
            list?.notifyDataSetChanged()
            getStatus()
            return
        }

        showToast(getString(R.string.invalid_code))
    }

    private fun searchCode(scanned: String) {
        // An empty list only adds this toast, and the code below still runs and also shows the
        // invalid-code toast.
        if (values.isEmpty())
            showToast(getString(R.string.order_not_found))

        // Keeps only orders holding an uncleared tag whose name equals the scan exactly. A code
        // that is unknown or already used ends in a toast.
        val orderEnt = values.filter { order ->
            order.orderTags.any { tag ->
                tag.tag.name == scanned && !tag.cleared
            }
        }

        if (orderEnt.isNotEmpty()) {
            var done = false
            // Every order kept by the filter has an uncleared tag, so this takes the first of
            // them, and its first tag with the scanned name is marked cleared.
            orderEnt.firstOrNull { it.orderTags.any { tag -> !tag.cleared } }?.let { uncleared ->
                uncleared.orderTags.firstOrNull { it.tag.name == scanned }?.let {
                    it.cleared = true
                    list?.notifyDataSetChanged()

                    requireView().findViewById<ListView>(R.id.SdOrderIdList)?.let {
                        // If the adapter gives no position, this return leaves searchCode before
                        // getStatus and resetScannedCode run.
                        it.setSelection(list?.getPosition(uncleared) ?: return)
                    }
                    requireView().findViewById<ListView>(R.id.SdOrderIdList)?.requestFocus()
                    getStatus()
                    done = true
                }
            }

            if (!done) {
                showToast(getString(R.string.validation_code_already_done))
            }
        } else {
            showToast(getString(R.string.invalid_code))
        }

        resetScannedCode()
    }


    /**
     * Example: with three orders of which two have a cleared tag, completed has two entries, the
     * sizes differ and the please-scan toast shows. When all three have one, their ids go to
     * SetStatusForOrders.tagCleared.
     */
    private fun getStatus() {
        val completed = values.filter {
            it.orderTags.any { tag -> tag.cleared }
        }

        if (values.isNotEmpty() && values.size == completed.size)
            context?.let { context ->
                val ids = completed.map { it.id }.toTypedArray()
                SetStatusForOrders.tagCleared(context, ids) {
                    // The callback can come back later, so navigation happens only if the fragment
                    // is still added and isActive accepts this screen's id. Otherwise nothing
                    // happens.
                    if (isAdded && isActive(R.id.sdScannerFragment)) {
                        findNavController().navigate(R.id.action_sdScannerFragment_to_sdNotesFragment)
                    }
                }
            }
        else {
            showToast(getString(R.string.please_scan_package_to_continue))
        }

    }
}
