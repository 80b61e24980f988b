/*
 * A bottom sheet lists the pickup status types it is given and passes the one the driver taps to
 * the OnClickListener, then closes. If AppPreferences holds a scanner status, its description is
 * shown in upper case on the status button. The cancel row only closes the sheet. A sheet rebuilt
 * from saved state closes itself in onCreate, because the no-argument constructor gives it an
 * empty list and a listener that does nothing.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.response.GetPickupOrderStatusTypesItem
import com.lantetor.sprinthub.driverapp.utils.preferences.AppPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.RecyclerListAdapter

/**
 * Modal for calling the methods to show pickup status to screen
 */
class PickupStatusModal(
        private val onClickListener: OnClickListener,
        private val statusList: List<GetPickupOrderStatusTypesItem>
) : BottomSheetDialogFragment() {
    // The system recreates a shown sheet with no arguments, so without the listener and the list;
    // such a sheet closes itself in onCreate.
    constructor() : this(object : OnClickListener { override fun onItemClick(value: GetPickupOrderStatusTypesItem) = Unit }, emptyList())

    interface OnClickListener {
        fun onItemClick(value: GetPickupOrderStatusTypesItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is built, or it is not applied.
        setStyle(STYLE_NORMAL, R.style.pickupBottomSheetStyle);
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_pickup_status_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView()

        requireView().findViewById<LinearLayout>(R.id.pickupStatusCancel).setOnClickListener {
            this.dismiss()
        }
        val preferences = AppPreferences.getInstance(requireContext())
        // With no stored status, the button keeps the text from the layout.
        if (preferences.scannerStatus != null) {
            // toUpperCase uses the device's default locale, so the result can differ by locale.
            requireView().findViewById<Button>(R.id.pickupModalStatusBtn).text = preferences.scannerStatus?.description?.toUpperCase()
        }

    }

    private fun setupView() {
        // This runs from onViewCreated because requireView throws until the view exists.
        with(requireView().findViewById<RecyclerView>(R.id.listPickupStatus)){
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(DividerItemDecoration(
                requireContext(),
                LinearLayout.VERTICAL
            ))
            adapter = RecyclerListAdapter(
                statusList
            ) { item ->
                onClickListener.onItemClick(item as GetPickupOrderStatusTypesItem)
                // The listener is called before the sheet closes. The cast expects every item the
                // adapter passes back to come from statusList.
                this@PickupStatusModal.dismiss()
            }
        }
    }
}
