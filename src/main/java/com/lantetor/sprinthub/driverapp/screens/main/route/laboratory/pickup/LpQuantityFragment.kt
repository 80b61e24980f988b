/*
 * Lets the driver enter a count for each pickup item type and then moves on to the photo or
 * gallery step. Items come from the shared RouteFragment.packages cache; when it is empty they are
 * fetched with GetPickupItemType, saved locally and to the cache, and the list is built from them.
 * The fragment edits copies held in itemList, while the adapter shows a search-filtered view of
 * them. Tapping a row opens a numeric dialog whose value updates both the adapter and itemList.
 * Done writes itemList back to the cache if any count is positive; otherwise it asks for an
 * attachment.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetPickupItemType
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ListItemAdapter
import java.util.Locale

class LpQuantityFragment : BaseFragment() {
    private var listViewAdapter: ArrayAdapter<ItemsDetailsEnt>? = null
    private var itemList: ArrayList<ItemsDetailsEnt> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lp_quantity, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Both run on every start, so coming back from a later screen rebuilds the list from
        // whatever the cache holds at that moment.
        context?.let { setupTheme(it) }
        context?.let { setPackages(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ListView>(R.id.lpQuantityList).setOnItemClickListener { _, _, position, _ ->
            context?.let { onClickItem(it, listViewAdapter?.getItem(position)) }
        }

        requireView().findViewById<EditText>(R.id.lpQuantitySearchTxt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Each keystroke clears the adapter and adds back every itemList entry whose
            // lowercased name contains the text. Empty text matches all items, so clearing the box
            // restores the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listViewAdapter?.let {

                    it.clear()
                    val search = s.toString().lowercase(Locale.getDefault())

                    val searchResult = arrayListOf<ItemsDetailsEnt>()

                    itemList.forEach {
                        if (it.name!!.lowercase(Locale.getDefault()).contains(search)) {
                            searchResult.add(it)
                        }
                    }

                    it.addAll(searchResult)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<Button>(R.id.lpQuantityCancelBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.lpQuantityDoneBtn).setOnClickListener {
            doneClicked()
        }

        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            context?.let { checkIncident(it, R.id.lpQuantityFragment) }
        }
    }

    private fun getPickupPackages(ctx: Context) {
        Loader.showLoading(ctx, ctx.getString(R.string.getting_item_list))

        GetPickupItemType.execute(ctx) { res ->
            Loader.hideLoading()

            // let is called on a nullable value, so data can be null here. A null result shows the
            // server's error message, or the generic network error when there is none.
            res.data?.result.let { data ->
                if (data != null) {
                    RouteFragment.packages = ArrayList(data.items)

                    // Uses the fragment's current context, so a reply that arrives after the
                    // fragment is detached still fills the cache but builds no list. Passing false
                    // stops an empty result from triggering another request.
                    context?.let {
                        GetPickupItemType.setLocal(it, data)
                        setPackages(it, false)
                    }
                } else {
                    showToast(res.errorMessage ?: ctx.getString(R.string.network_error))
                }
            }
        }
    }

    /**
     * With request false, an empty cache leaves the screen empty instead of fetching again.
     */
    private fun setPackages(ctx: Context, request: Boolean = true) {
        val packages = RouteFragment.packages

        if (packages.isNotEmpty()) {
            // sortedBy returns a new list, so the cached order is left as it is.
            setList(ctx, packages.sortedBy { it.sortOrder })

        } else if (request) {
            getPickupPackages(ctx)
        }
    }

    private fun setList(ctx: Context, packages: List<ItemsDetailsEnt>) {
        // itemList holds copies of the items while the adapter gets its own list of them, so
        // filtering the adapter never shrinks itemList and edits stay off the cached packages until
        // Done.
        itemList = ArrayList(packages.map { it.copy() })
        listViewAdapter = ListItemAdapter(ctx, R.layout.list_item_quantity, R.id.itemNameTxt, values = itemList.toMutableList())

        requireView().findViewById<ListView>(R.id.lpQuantityList)?.adapter = listViewAdapter
        requireView().findViewById<RelativeLayout>(R.id.lpSearchView)?.visibility = View.VISIBLE
        // For example, two items with quantities 2 and 3 show "5".
        requireView().findViewById<TextView>(R.id.lpQuantityTotalQuantityTxt)?.text = "${packages.sumOf { it.quantity }}"
    }

    private fun onClickItem(ctx: Context, item: ItemsDetailsEnt?) {
        if (item != null) {
            // A zero count leaves the input blank and hides the Delete button, which appears only
            // when the item already has a count.
            val qty: String? = if (item.quantity > 0) item.quantity.toString() else null

            Dialogs.inputConfirmation(
                ctx,
                ctx.getString(R.string.add_item).format(item.name),
                ctx.getString(R.string.enter_total_item),
                InputType.TYPE_CLASS_NUMBER,
                qty,
                positiveButton = ctx.getString(R.string.submit),
                negativeButton = ctx.getString(R.string.cancel),
                neutralButton = if (qty != null) { ctx.getString(R.string.delete) } else null
            ) {

                quantitySubmit(it, item)
            }
        } else {
            showToast(ctx.getString(R.string.item_not_found))
        }
    }

    private fun quantitySubmit(value: String, item: ItemsDetailsEnt) {
        // Empty input means zero; input that does not fit in an Int is rejected
        val newValue = (if (value.isNotEmpty()) value.toIntOrNull() else { 0 })
            ?: return showToast(getString(R.string.input_too_high))

        // Entering the value the item already has does nothing, so the adapter is not rebuilt for
        // no change.
        if (newValue != item.quantity && itemList.isNotEmpty()) {
            listViewAdapter?.let {
                // Keeping the old position puts the updated row back in the same place in the
                // filtered view.
                val idx = it.getPosition(item)

                it.remove(item)
                it.insert(item.updateQty(newValue), idx)
                // itemList is matched by id, so the total and Done see the new value even for rows
                // the current filter hides.
                itemList.firstOrNull { f -> f.id == item.id }?.quantity = newValue

                // For example, counts 2, 0 and 3 with the middle one changed to 4 give "9".
                requireView().findViewById<TextView>(R.id.lpQuantityTotalQuantityTxt)?.text = "${itemList.sumOf { s -> s.quantity }}"
            }
        }
    }

    private fun doneClicked() {
        val hasQuantity = itemList.any { it.quantity > 0 }
        // This is true when every count is zero or the list is empty.
        transactionView.currentNoItem.value = !hasQuantity

        if (hasQuantity) {
            writeLog("BaseFragment", "Input items: ${itemList.map { "${it.name} - ${it.quantity}" }}")
            // The cache now refers to itemList itself, not to a copy.
            RouteFragment.packages = itemList

            // Navigation happens only when isActive returns true for this fragment's id.
            if (isActive(R.id.lpQuantityFragment)) {
                findNavController().navigate(R.id.action_lpQuantityFragment_to_galleryFragment)
            }

        } else {
            showNoPackageFoundDialog {
                // With no current image the driver goes to take a photo; otherwise they go to the
                // gallery. Both routes require an attachment.
                if (galleryView.currentImage.value.isNullOrEmpty()) {
                    findNavController().navigate(LpQuantityFragmentDirections.actionLpQuantityFragmentToPhotoFragment(
                        attachmentRequired = true,
                    ))
                } else {
                    findNavController().navigate(LpQuantityFragmentDirections.actionLpQuantityFragmentToGalleryFragment(
                        attachmentRequired = true,
                    ))
                }
            }
        }
    }

    private fun showNoPackageFoundDialog(callback: () -> Unit) {
        Dialogs.showConfirmation(
            requireContext(),
            getString(R.string.no_package_found),
            getString(R.string.add_attachment_to_proceed),
            positiveButton = getString(R.string.yes),
            negativeButton = getString(R.string.no)
        ) { _, res ->
            if (res == DialogInterface.BUTTON_POSITIVE) {
                // Only Yes continues. No closes the dialog and leaves the driver on this screen to
                // enter counts.
                callback()
            }
        }
    }

    private fun setupTheme(ctx: Context) {
        ViewUtils.company(ctx, requireView().findViewById<Button>(R.id.lpQuantityDoneBtn))

        // When showIncident is false, the incident view keeps the visibility it was given in the
        // layout.
        if (RouteFragment.showIncident) {
            // The view is shown if any order at the destination has incidentSent exactly false. A
            // null flag does not count as unsent.
            if (RouteFragment.destination?.orders?.any { it.incidentSent == false } == true) {
                requireView().findViewById<View>(R.id.lpQuantityIncidentView)?.visibility = View.VISIBLE
                return
            }

            requireView().findViewById<View>(R.id.lpQuantityIncidentView)?.visibility = View.GONE
        }
    }
}
