/*
 * Shows the current route destination's phone numbers in two expanded groups and opens the dialer
 * when one is chosen. onViewCreated wires the cancel button to pop back and then builds the list
 * from the shared RouteFragment.destination. Which contact lands in which group depends on the
 * edition and on the first order's status.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.shared.GroupTitleWithActionValue
import com.lantetor.sprinthub.driverapp.models.shared.ItemWithAction
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.AdapterUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableListAnyAdapter

class PhoneNumberFragment: BaseFragment() {

    private lateinit var expandableList: ExpandableListAnyAdapter
    private var phoneNumbers: List<String>? = null

    /**
     * Group list handed to the adapter, cleared and refilled each time the list is built.
     */
    private val values = arrayListOf<GroupTitleWithActionValue>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.phoneNumberCancelBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        showList()
    }

    private fun showList() {
        // Only the first order is read, both for this status and for the order contact below.
        val status = RouteFragment.destination?.orders?.firstOrNull()?.status?.code
        val isForPickup = forPickup.contains(status)
        val isAntech = edition == getString(R.string.edition_antech)
        // The condition is true when exactly one of isAntech and isForPickup holds. For Antech on
        // a delivery it is true, so the order contact fills the first group and the destination
        // contact the second. For Antech on a pickup it is false, and the two swap.
        val values0 =
            when(
                (isAntech && !isForPickup) || (!isAntech && isForPickup) ) {
                true -> (RouteFragment.destination?.orders?.firstOrNull()?.contact?.phoneNumbers
                    ?: emptyList<String>()) to (RouteFragment.destination?.contact?.phoneNumbers
                    ?: emptyList())
                false -> (RouteFragment.destination?.contact?.phoneNumbers
                    ?: emptyList<String>()) to (RouteFragment.destination?.orders?.firstOrNull()
                        ?.contact?.phoneNumbers
                    ?: emptyList())
            }
        val list0 = arrayListOf<ItemWithAction>()
        val list1 = arrayListOf<ItemWithAction>()

        // Empty strings are skipped, so a group may end up with no items but is still added.
        values0.first.forEach { number ->
            if(number != "") {
                // The lambda ignores its argument and dials the number captured here.
                val action =  { value: String -> this.callNumber(number) }
                list0.add(ItemWithAction(number, action))
            }
        }
        values0.second.forEach { number ->
            if(number != "") {
                val action =  { value: String -> this.callNumber(number) }
                list1.add(ItemWithAction(number, action))
            }
        }

        values.clear()
        values.add(GroupTitleWithActionValue("Dispatch", list0))
        // The second group's title follows the edition only, not the swap chosen above.
        values.add(GroupTitleWithActionValue(
            if(edition == getString(R.string.edition_antech))
                "Clinic" else "Customer", list1))

        // With no context attached, neither the adapter nor the list view is set up.
        context?.let {
            expandableList = ExpandableListAnyAdapter(it, R.layout.list_item_phone_number,
                R.layout.list_group_phone_number, values)

            requireView().findViewById<ExpandableListView>(R.id.phoneNumberList).setAdapter(expandableList)
            // Groups are opened at once so every number is visible without a tap.
            AdapterUtils.expandAll(expandableList, requireView().findViewById<ExpandableListView>(R.id.phoneNumberList))
        }
    }

    fun callNumber(number: String) {
        // ACTION_DIAL opens the dialer with the number filled in, and the user still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        startActivity(intent)
    }
}
