/*
 * Shows a read-only summary of the current destination's orders in an expandable list and decides
 * where the Next button leads. All data comes from the static RouteFragment.destination rather
 * than from arguments. onViewCreated reads it to set isPickup and wire the buttons, and onStart,
 * which runs after the view exists, sorts the packages and binds the adapter that the expand
 * toggle later uses.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.request.PickupExtra
import com.lantetor.sprinthub.driverapp.models.shared.Containers
import com.lantetor.sprinthub.driverapp.models.shared.GroupTitleWithAction
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetailsTotal
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.AdapterUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableUpdate

class LpHandOffSummaryFragment : BaseFragment() {

    /**
     * Built in setupList; stays null until onStart finds orders, and the expand toggle passes it
     * on as it is.
     */
    private var list: ExpandableUpdate? = null

    private var isPickup         = false
    private var details          = arrayListOf<PickupExtra>()
    private var totalPackages    = arrayListOf<ItemDetailsTotal>()
    private var containers       = arrayListOf<Containers>()
    private var values           = arrayListOf<GroupTitleWithAction>()



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_lp_hand_off_summary, container, false)
    }

    override fun onStart() {
        super.onStart()

        context?.let { setupList(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val destination = RouteFragment.destination

        val status = destination?.orders?.firstOrNull()?.status?.code
        // Only the first order's status code decides the flow; with no orders the code is null and
        // isPickup stays false.
        isPickup = status in forPickup



        view.findViewById<Button>(R.id.ldHandOffSummaryCancelBtn).setOnClickListener { findNavController().popBackStack() }

        view.findViewById<Button>(R.id.ldHandOffSummaryNextBtn).setOnClickListener {
            // Nothing happens when there is no destination or the fragment has no context.
            destination?.let { dest -> context?.let {
                if (isPickup) {
                    // Pickups return to the route screen and keep routeFragment on the back stack
                    // (inclusive is false); other statuses continue to the hand-off details.
                    findNavController().popBackStack(R.id.routeFragment, false)
                } else
                    findNavController().navigate(R.id.lpHandOffDetailsFragment)


            } }
        }

        view.findViewById<TextView>(R.id.ldHandOffSummaryExpand).setOnClickListener {
            // The label text doubles as the toggle state: while it reads the expand string a tap
            // expands and the label flips to collapse, and the next tap reverses it.
            val isExpanding = view.findViewById<TextView>(R.id.ldHandOffSummaryExpand).text == getString(R.string.expand_n_all)
            view.findViewById<TextView>(R.id.ldHandOffSummaryExpand).text = getString(if (isExpanding) R.string.collapse_n_all else R.string.expand_n_all)
            AdapterUtils.expandOrCollapse(list, view.findViewById(R.id.ldHandOffSummaryExpandableList), isExpanding)
        }



    }



    private fun setupList(context: Context) {
        val destination = RouteFragment.destination

        if (destination?.orders != null) {

            writeLog("DEV", "$destination")

            // This reassigns packages on the shared destination's orders, so other screens reading
            // RouteFragment.destination also see them in order, e.g. sortOrder 3, 1, 2 becomes 1,
            // 2, 3.
            destination.orders!!.forEach { order ->
                order.orderPackages = order.orderPackages.sortedBy { it.packageDetails.sortOrder }
            }

            requireView().findViewById<TextView>(R.id.ldHandOffSummaryToRouteValue).text = ""
            // A new adapter is built on every onStart, so returning to this screen rebuilds the
            // list, collapsed, from the current destination.
            list = ExpandableUpdate(context, destination.orders!!, true, false, true, R.layout.list_group_handoff_item_update, null)
            requireView().findViewById<ExpandableListView>(R.id.ldHandOffSummaryExpandableList).setAdapter(list)
            AdapterUtils.collapseAll(list, requireView().findViewById(R.id.ldHandOffSummaryExpandableList))
        }
    }



}
