/*
 * Lets the driver confirm, for each package on the current laboratory delivery stop, how many
 * items are handed over, and then moves on to the next step. onStart builds the list from private
 * copies of RouteFragment.destination's orders, with one RecyclerUpdateAdapter per order joined in
 * a ConcatAdapter. Row callbacks go through updateItem, which may open a quantity dialog, and then
 * setItem, which stores deliveryQuantity on the copy. Next runs verifyAllItems, which writes the
 * copies back to the destination only when every package with a quantity has a delivered count.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableUpdate
import com.lantetor.sprinthub.driverapp.views.adapters.RecyclerUpdateAdapter

class LdUpdateFragment : BaseFragment() {

    /**
     * Working copies of the destination's orders; they are filled once and kept across onStart
     * calls because setList copies only while this list is empty.
     */
    private var orders: ArrayList<OrderEnt> = arrayListOf()
    private var list: ExpandableUpdate? = null
    /**
     * Kept so setItem can refresh every order's rows after a quantity changes.
     */
    private var concatAdapter: ConcatAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_ld_update, container, false)

    /**
     * Runs on every start, so the theme and list are rebuilt from the kept copies each time the
     * screen comes back into view.
     */
    override fun onStart() {
        super.onStart()
        context?.setupTheme()
        context?.setList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.ldUpdatesCancelBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.ldUpdatesNextBtn).setOnClickListener {
            verifyAllItems()
        }

        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            context?.checkIncident(R.id.ldUpdateFragment)
        }
    }

    private fun Context.setList(isSubmit: Boolean = false) {
        RouteFragment.destination?.let {
            // Works on copies of the destination's orders and packages, made once per screen, so
            // Cancel leaves them as they were; the shared list is replaced only in verifyAllItems
            // once every item is set.
            if (orders.isEmpty()) orders = ArrayList(it.orders.map { order -> order.copy(orderPackages = order.orderPackages.map { pack -> pack.copy() }) })

            // Sorts the packages inside each copied order by packageDetails.sortOrder, so rows
            // keep a stable order each time the list is rebuilt.
            orders.forEach { it.orderPackages = it.orderPackages.sortedBy { it.packageDetails.sortOrder } }

            val listSorted = orders.sortedBy { order -> order.sortOrder }.map { order ->
                RecyclerUpdateAdapter(
                    context = this,
                    value = order,
                    isDelivery = true,
                    isSubmit = isSubmit
                ) { b, orderPackage, quantity ->
                    context?.updateItem(orderPackage, b, quantity)
                }
            }

            // With isolated view types turned off, the per-order adapters share view types, so
            // their view holders can be reused across order sections.
            val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
            concatAdapter = ConcatAdapter(config, listSorted)

            requireView().findViewById<RecyclerView>(R.id.ldUpdatesExpandableList).apply {
                // rv settings
                layoutManager = LinearLayoutManager(context)

                // adapter
                adapter = concatAdapter
            }
        }
    }

    /**
     * When edit is true, the quantity comes from a dialog; otherwise the value passed by the row
     * is stored as it is.
     */
    private fun Context.updateItem(orderPackage: OrderPackagesEnt, edit: Boolean, value: Int) {

        // note: on edit, ask for the new quantity in a dialog
        if (edit) {
            // The dialog is prefilled only when the package has a positive quantity, and only then
            // is the Delete button offered.
            val initialValue: String? = if (orderPackage.quantity > 0) {
                orderPackage.quantity.toString()
            } else {
                null
            }

            Dialogs.inputConfirmation(
                this,
                title = String.format(
                    getString(R.string.update_item), orderPackage.packageDetails.name
                ),
                hint = getString(R.string.enter_total_item),
                value = if (orderPackage.quantity > 0) {
                    orderPackage.quantity.toString()
                } else {
                    null
                },
                type = InputType.TYPE_CLASS_NUMBER,
                positiveButton = getString(R.string.submit),
                negativeButton = getString(R.string.cancel),
                neutralButton = if (initialValue != null) getString(R.string.delete) else null,
            ) {
                setItem(orderPackage, it)
            }
        } else {
            setItem(orderPackage, value.toString())
        }
    }

    /**
     * When this method returns normally, deliveryQuantity always equals the parsed value. An empty
     * string counts as 0, so "" stores 0. Text that is not a number, or is too large for an Int
     * such as "99999999999", gives null and only shows a toast.
     */
    private fun setItem(orderPackage: OrderPackagesEnt, value: String) {
        val mValue = if (value.isNotEmpty()) value.toIntOrNull() else 0
        if (mValue == null) {
            showToast(getString(R.string.input_too_high))
            return
        }

        if (orderPackage.deliveryQuantity != null) {
            if (mValue != orderPackage.deliveryQuantity) {
                orderPackage.deliveryQuantity =
                    if (mValue != orderPackage.quantity) mValue else null
                concatAdapter?.notifyDataSetChanged()
            }
        } else {
            if (mValue != orderPackage.quantity) {
                orderPackage.deliveryQuantity = mValue
                concatAdapter?.notifyDataSetChanged()
            }
        }

        // This check makes the stored value end up as mValue whatever the branches above did. For
        // example, with quantity 5, deliveryQuantity 3 and input "5", the branch above sets null
        // and this step then sets 5.
        if (orderPackage.deliveryQuantity != mValue) {
            orderPackage.deliveryQuantity = mValue
            concatAdapter?.notifyDataSetChanged()
        }
    }

    private fun verifyAllItems() {
        // Only packages with a positive quantity need a delivered count; a package with quantity 0
        // and no deliveryQuantity does not block the submit.
        val hasEmptyItems = orders.any { orderEnt ->
            orderEnt.orderPackages.any { opEnt ->
                opEnt.quantity > 0 && opEnt.deliveryQuantity == null
            }
        }

        if (hasEmptyItems) {
            showToast(getString(R.string.verify_all_items))
            // Rebuilds the rows with isSubmit set, so the adapters know a submit was attempted.
            context?.setList(true)
        } else {
            // Swaps the confirmed copies into the shared destination, so Cancel before this point
            // leaves it unchanged.
            RouteFragment.destination?.orders = orders

            // Looks for the STOP_TYPE contact setting and compares it without case to "meetpoint";
            // if the setting is missing, the normal details route is used.
            if (RouteFragment.destination?.contact?.settings?.find { it.code == ContactSettingsEnum.STOP_TYPE.value }?.value?.toLowerCase() == "meetpoint") {
                findNavController().navigate(R.id.lpHandOffDetailsFragment)
            } else {
                // Navigates only while this fragment is still the active destination.
                if (isActive(R.id.ldUpdateFragment)) {
                    findNavController().navigate(
                        LdUpdateFragmentDirections.actionLdUpdateFragmentToLdDetailsFragment(
                            true
                        )
                    )
                }
            }
        }
    }

    private fun Context.setupTheme() {
        // Set button
        ViewUtils.company(
            this,
            requireView().findViewById<Button>(R.id.ldUpdatesNextBtn)
        )

        // When showIncident is false, the incident view's visibility is left as the layout sets
        // it; otherwise it is shown only if some order has not sent its incident yet.
        if (RouteFragment.showIncident) {
            if (RouteFragment.destination?.orders?.any {
                    !it.incidentSent
                } == true) {
                requireView().findViewById<View>(R.id.ldUpdatesIncidentView)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.ldUpdatesIncidentView)?.visibility = View.GONE
            }
        }
    }
}
