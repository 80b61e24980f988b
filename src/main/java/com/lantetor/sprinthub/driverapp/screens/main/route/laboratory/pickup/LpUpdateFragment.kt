/*
 * Lets the driver correct package quantities on orders already picked up at the current laboratory
 * stop, then queues the corrected pickup. Each time the fragment starts, it builds its list from
 * the shared route state in RouteFragment. Each local order copy gets its own row adapter, and one
 * ConcatAdapter joins them. Row taps go through updateItem to setItem, which writes
 * deliveryQuantity directly onto those copies and redraws the list. The Next button asks for
 * confirmation, passes only the changed orders to CreateLaboratoryPickup as an edit, and then
 * leaves the screen.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory.CreateLaboratoryPickup
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableUpdate
import com.lantetor.sprinthub.driverapp.views.adapters.RecyclerUpdateAdapter

class LpUpdateFragment : BaseFragment() {
    private var list: ExpandableUpdate? = null
    /**
     * The orders on screen. setItem changes their packages in place, and showDialog and saveItem
     * read them back, so this list is the only record of the driver's edits.
     */
    private var values: ArrayList<OrderEnt> = arrayListOf()
    private var concatAdapter: ConcatAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lp_update, container, false)
    }

    override fun onStart() {
        super.onStart()

        context?.let { setupTheme(it) }
        // This runs on every onStart, so coming back to the screen rebuilds values and every
        // adapter.
        context?.let { setupView(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.lpUpdatesNextBtn).setOnClickListener {
            context?.let { showDialog(it) }
        }
    }

    private fun setupView(context: Context) {
        val destination = RouteFragment.route?.deliveryDestination()
        // With no route or delivery destination the method returns and the list stays empty. The
        // ArrayList copy lets the sorts below reorder the orders without changing the
        // destination's own list.
        val orders = ArrayList(destination?.orders ?: return)
        val packages = RouteFragment.packages.sortedBy { it.sortOrder }

        // While some orders are not picked up yet, keep route order; otherwise latest pickups first
        when {
            orders.any { it.pickedUpTime == null } -> {
                if (orders.size > 1) {
                    orders.sortBy { it.sortOrder }
                }
            }
            else -> {
                if (orders.size > 1) {
                    orders.sortByDescending { it.pickedUpTime }
                }
            }
        }

        // Only the first editPickedUpCount orders after sorting are shown. For example, with three
        // orders all picked up and a count of 1, only the most recently picked up order appears.
        values = ArrayList(orders.take(getStopsPref.editPickedUpCount).map { it.saveLocal(packages) })
        val adapter = values.map {
            RecyclerUpdateAdapter(
                context, it, showQuantity = true
            ) { edit, orderPackage, i ->
                updateItem(orderPackage, edit, i)
            }
        }
        // Turning off view type isolation lets the per-order adapters share view types, so rows
        // from different orders can reuse each other's view holders.
        val config = ConcatAdapter.Config.Builder()
            .setIsolateViewTypes(false)
            .build()

        concatAdapter = ConcatAdapter(config, adapter)
        requireView().findViewById<RecyclerView>(R.id.lpUpdatesExpandableList).apply {
            layoutManager = LinearLayoutManager(this.context)
            this.adapter = concatAdapter
        }
    }

    private fun showDialog(context: Context) {
        when {
            // A package counts as edited only while its deliveryQuantity is non-null. setItem
            // resets it to null whenever the entered value matches the original quantity.
            values.any { order -> order.orderPackages.any { it.deliveryQuantity != null } } -> {
                Dialogs.showConfirmation(
                    context,
                    title = context.getString(R.string.info),
                    message = context.getString(R.string.update_packages_message),
                    positiveButton = context.getString(R.string.yes),
                    negativeButton = context.getString(R.string.no)
                ) { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        this.context?.let { saveItem(it) }
                    }
                }
            }
            else -> {
                showToast(context.getString(R.string.please_update_pickup_to_proceed))
            }
        }
    }

    private fun saveItem(context: Context) {
        // Without a stored location nothing is queued and the screen stays open.
        val currentLocation = loginPref.currentLocation ?: run {
            showToast(context.getString(R.string.current_location_not_found))
            return
        }
        val currentTime = DateUtils.currentUtc(context)
        // Orders with no edited package are skipped. packageLogs still holds every package of each
        // kept order, not only the edited ones.
        val orders = values.filter { order -> order.orderPackages.any { it.deliveryQuantity != null } }
        val packageLogs = orders.flatMap { order ->
            order.orderPackages.map { it.updateLocal() }
        }

        CreateLaboratoryPickup.enqueue(
            context,
            orders.map { it.createLabPickup(currentLocation, currentTime) },
            packages = packageLogs,
            isEdit = true
        )

        writeLog(
            "BaseFragment",
            "new packages: ${packageLogs.joinToString(",") { "${it.packageDetails.name} - ${it.quantity}" }}"
        )

        findNavController().popBackStack()
    }

    private fun updateItem(orderPackage: OrderPackagesEnt, edit: Boolean, quantity: Int) {
        context?.let {
            when {
                edit -> {
                    // A missing or zero delivery quantity leaves the input empty. Delete is
                    // offered only when there is a value to prefill.
                    val value = orderPackage.deliveryQuantity?.let { q ->
                        if (q > 0) q.toString() else null
                    }

                    Dialogs.inputConfirmation(
                        it,
                        title = getString(R.string.update_item).format(orderPackage.packageDetails.name),
                        hint = getString(R.string.enter_total_item),
                        type = InputType.TYPE_CLASS_NUMBER,
                        value = value,
                        positiveButton = getString(R.string.submit),
                        negativeButton = getString(R.string.cancel),
                        neutralButton = if (value != null) getString(R.string.delete) else null
                    ) { value ->
                        setItem(orderPackage, value)
                    }
                }
                else -> {
                    // A non-edit tap sends the quantity from the row callback straight to setItem
                    // without a dialog.
                    setItem(orderPackage, quantity.toString())
                }
            }
        }
    }

    private fun setItem(orderPackage: OrderPackagesEnt, value: String) {
        // Empty input counts as 0. The field takes digits only, so toIntOrNull fails mainly on
        // numbers beyond Int range. Those show a toast and change nothing.
        val newQty = if (value.isEmpty()) 0 else value.toIntOrNull() ?: run {
            showToast(getString(R.string.input_too_high))
            return
        }

        when (orderPackage.deliveryQuantity) {
            null -> {
                // With quantity 5 and no edit yet, entering 5 changes nothing, while entering 3
                // stores 3.
                if (newQty != orderPackage.quantity) {
                    orderPackage.deliveryQuantity = newQty
                    // The change's row position is not known here, so the whole concatenated list
                    // is redrawn.
                    concatAdapter?.notifyDataSetChanged()
                }
            }
            else -> {
                if (newQty != orderPackage.deliveryQuantity) {
                    // With quantity 5 and a stored 3, entering 5 clears the edit back to null, and
                    // the package no longer counts as changed.
                    orderPackage.deliveryQuantity = if (newQty == orderPackage.quantity) null else newQty
                    concatAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun setupTheme(context: Context) {
        val pickupBtn = requireView().findViewById<Button>(R.id.lpUpdatesNextBtn)

        ViewUtils.company(context, pickupBtn)
    }
}
