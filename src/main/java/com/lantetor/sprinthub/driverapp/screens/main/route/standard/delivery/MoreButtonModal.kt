/*
 * Shows a bottom sheet that lists order actions. Tapping an action passes it, together with the
 * destination, to a listener supplied by the caller, and then closes the sheet. onCreate applies
 * the style, onCreateView inflates the status-list layout, and onViewCreated fills the list and
 * sets which controls are visible. The listener, the actions and the destination are fixed at
 * construction and are read only when an item is tapped.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.views.adapters.OrderActions
import com.lantetor.sprinthub.driverapp.views.adapters.RecyclerListAdapter

/**
 * Dependencies arrive through the constructor rather than arguments, so a fragment recreated by
 * the system after process death or rotation cannot rebuild this sheet; such a sheet closes itself
 * in onCreate.
 */
class MoreButtonModal(
    private val onClickListener: OnClickListener,
    private val statusList: List<OrderActions>,
    private val destinationEnt: DestinationEnt?
) : BottomSheetDialogFragment() {
    /**
     * A system recreation uses this constructor, which gives a listener that does nothing, no
     * actions and a null destination.
     */
    constructor() : this(object : OnClickListener { override fun onItemClick(value: OrderActions?, destinationEnt: DestinationEnt?) = Unit }, emptyList(), null)

    interface OnClickListener {
        // destinationEnt is the value given at construction and may be null.
        fun onItemClick(value: OrderActions?, destinationEnt: DestinationEnt?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle runs here because a dialog fragment's style must be set before its dialog is
        // built.
        setStyle(STYLE_NORMAL, R.style.pickupBottomSheetStyle)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.view_pickup_status_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        // The cancel row closes the sheet without calling the listener.
        requireView().findViewById<LinearLayout>(R.id.pickupStatusCancel)
            .setOnClickListener { dismiss() }
        // The layout's status button is hidden, so the list and the cancel row are the only ways
        // to act.
        requireView().findViewById<Button>(R.id.pickupModalStatusBtn).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.pickupStatusCancel).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.pickupModalStatusTxt).visibility = View.VISIBLE
    }

    private fun setupView() {
        requireView().findViewById<RecyclerView>(R.id.listPickupStatus).apply {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))
            // Selecting an action forwards it to the listener and closes the sheet
            adapter =
                RecyclerListAdapter(statusList) { item ->
                    onClickListener.onItemClick(item as OrderActions, destinationEnt)
                    // Dismissal comes after the callback, so the listener runs before the sheet
                    // closes.
                    dismiss()
                }
        }
    }
}
