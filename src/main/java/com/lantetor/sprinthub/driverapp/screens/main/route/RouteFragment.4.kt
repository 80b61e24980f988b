package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.OrderTypeItemTotal
import com.lantetor.sprinthub.driverapp.models.enum_.UserPreference
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons
import com.lantetor.sprinthub.driverapp.views.adapters.OrderActions
import com.lantetor.sprinthub.driverapp.views.adapters.VerticalGridAdapter
import java.util.Locale

@Suppress("PrivatePropertyName", "UnnecessaryVariable", "RedundantElseInIf")
class RouteFragment :
    BaseFragment()
{
    private var isHorizontal: Boolean = false
    private var list: ExpandableTwoButtons? = null
    private val orderTypeOrderDecoration = OrderTypeOrderDecoration()

    private fun Context.toggleOrderType(reset: Boolean?) {
        // A reset of true always forces the horizontal single-row layout; otherwise each call
        // flips between the row and the grid.
        isHorizontal = reset == true || !isHorizontal

        // The antech edition counts orders in both pickup and delivery statuses; every other
        // edition counts delivery statuses only.
        val status = if (profile?.edition == getString(R.string.edition_antech)) {
            forPickup + forDelivery
        } else {
            forDelivery
        }

        // display bar for order type
        val totals = ArrayList<OrderTypeItemTotal>()
        // One total is built per configured order type, counting matching orders across all
        // destinations of the current route.
        profile?.orderTypes?.items?.forEach { orderType ->
            val now = orderType.description?.uppercase(Locale.getDefault())
            val items = route?.destinations?.flatMap { destination ->
                    (destination?.orders ?: emptyList()).filter { order ->
                        order.orderType.description == orderType.description &&
                                status.contains(order.status.code)
                    }
                }
            // With no route, or no destinations, the total is zero rather than null.
            val total = items?.size ?: 0
            // The first field is the type description uppercased in the device locale, used as the
            // display label.
            totals.add(OrderTypeItemTotal(now!!, orderType.description, total))
        }

        // The antech edition keeps types with a zero count; other editions drop them, so only
        // types with orders are listed.
        val temp = if (edition == getString(R.string.edition_antech)) {
            totals
        } else totals.filter { it.total != 0 }

        // The expand/collapse button only appears when more than two order types remain to show.
        if (temp.size > 2) {
            requireView().findViewById<Button>(R.id.orderTypeBtn)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.orderTypeBtn)?.visibility = View.GONE
        }

        // The horizontal row is the collapsed view, so its button offers "show all"; the
        // two-column grid is the expanded view and offers "show less".
        val layoutManager = if (isHorizontal) {
            requireView().findViewById<Button>(R.id.orderTypeBtn).text =
                getString(R.string.show_n_all)
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        } else {
            requireView().findViewById<Button>(R.id.orderTypeBtn).text =
                getString(
                    R.string.show_n_less
                )
            GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.orderTypeList).layoutManager = layoutManager
        // The decoration is removed before being added again so repeated toggles never stack it.
        requireView().findViewById<RecyclerView>(R.id.orderTypeList)
            .removeItemDecoration(orderTypeOrderDecoration)
        requireView().findViewById<RecyclerView>(R.id.orderTypeList)
            .addItemDecoration(orderTypeOrderDecoration)
        requireView().findViewById<RecyclerView>(R.id.orderTypeList)
            ?.adapter = VerticalGridAdapter(
            applicationContext,
            R.layout.list_item_order_type,
            R.id.orderTypeName,
            temp
        )

        // Visibility is judged on the unfiltered totals, so the tab can show even when every count
        // is zero; it stays hidden once deliveries are completed.
        requireView().findViewById<View>(R.id.routeOrderTypeTab)?.visibility =
            if (totals.isNotEmpty() &&
                !(getStopsPref.deliveryCompleted)
            )
                View.VISIBLE
            else
                View.GONE
    }

    companion object {
        /**
         * Held in the companion object, so these values are shared by every instance of the
         * fragment.
         */
        private var profile: ProfileEnt? = null
        private var route: RouteEnt? = null
    }

    internal fun FragmentActivity.updateList(
        destinations: ArrayList<DestinationEnt?>,
    ) {

        writeLog("RouteFragment", "update list. " + destinations.map { dest -> dest?.orders?.map { "${it.id}: ${it.status.code}" } })
        val expandableListView = findViewById<ExpandableListView>(R.id.routeList)
        // Nothing is rebuilt when the list view is absent from this activity or no profile is
        // loaded.
        if (expandableListView != null && profile != null) {
            val applicationContext = applicationContext
            val primary = CompanyPreferences.getInstance(applicationContext).primary
            val parseColor = Color.parseColor(primary)
            // The setting value is a base64 encoded JSON boolean; a missing, undecodable or
            // non-boolean value falls back to false.
            val showPickedUpQty = StringUtils.base64DecodeString(profile?.appSettings?.items?.firstOrNull {
                it.attribute == AppSettings.SHOW_PICKED_UP_QTY.value
            }?.value)?.let {
                try {
                    Gson().fromJson(it, Boolean::class.javaObjectType)
                } catch (err: Exception) {
                    null
                }
            } ?: false

            // Unlike the setting above, this falls back to true, so order picking is locked unless
            // configured otherwise.
            val lockOrderPicking = StringUtils.base64DecodeString(profile?.appSettings?.items
                ?.firstOrNull { it.attribute == AppSettings.ROUTE_ORDER_LOCK.value }
                ?.value)?.let {
                    try {
                        Gson().fromJson(it, Boolean::class.javaObjectType)
                    } catch (err: Exception) {
                        null
                    }
                } ?: true

            // An explicit user preference wins; without one, skipping is allowed only when picking
            // is not locked. With neither value present, the lock defaults to true and skipping is
            // off.
            val skipOrdersEnabled = profile?.userPreferences?.items?.find {
                it.code == UserPreference.SKIP_ORDER.value
            }?.value ?: !lockOrderPicking


            if (profile?.edition == getString(R.string.edition_antech)) {
                // For the antech edition, logs only the stops that have no picked-up order.
                writeLog("RouteFragment", "stops list to display ${
                    destinations.filter { dest ->
                        val pickedLaboratories = dest?.orders?.find {
                            it.status.code == OrderStatusType.PICKED_UP.data.code
                        }
                        pickedLaboratories == null}.map { dest -> dest?.let { d -> d.orders?.map { "OrderID: ${it.id}-${d.contact?.getTitle(this@updateList,"Laboratory")}" } } }
                    }")
            }
            list = ExpandableTwoButtons(
                applicationContext,
                parseColor,
                destinations,
                profile?.edition,
                showPickedUpQty,
                skipOrdersEnabled,
                getStopsPref.editPickedUpCount,
                expandableListView
            ) { action, index ->
                destinations[index]?.let { updateCurrentDestination(it) }
                // DETAILS and EDIT navigate without passing an index; they depend on the current
                // destination set on the line above.
                when (action) {
                    OrderActions.ARRIVE -> destinations[index]?.let { checkArrive(it) }

                    OrderActions.CALL -> destinations[index]?.let { checkContactNumber(it) }

                    OrderActions.DETAILS -> findNavController().navigate(R.id.action_routeFragment_to_routeStopDetails)

                    OrderActions.DIRECTION -> destinations[index]?.let { checkDestination(it) }

                    OrderActions.EDIT -> findNavController().navigate(R.id.action_routeFragment_to_lpUpdateFragment)

                    OrderActions.MORE -> showMoreButtons(destinations[index])

                    OrderActions.TEXT -> destinations[index]?.let { notifyContact(it) }
                }
            }

            // View changes and adapter assignment are posted to the UI thread.
            runOnUiThread(Runnable {
                findViewById<TextView>(R.id.noRoute).visibility = View.INVISIBLE
                findViewById<View>(R.id.routeListNoRouteLaboratory).visibility = View.INVISIBLE

                expandableListView.setAdapter(list)

                // The permission flow starts only when the location service is not already
                // running, and only when the host is a MainActivity.
                if (!LocationUpdatesService.IS_RUNNING) {
                    Log.d("MainActivity", "Location permission check on new route")
                    (this@updateList as? MainActivity)?.permissionsBeforeBind()
                } else {
                    Log.d("MainActivity", "Location running on new route")
                }
            })
        }
    }

}
