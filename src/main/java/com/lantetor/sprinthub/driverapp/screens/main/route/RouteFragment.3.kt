package com.lantetor.sprinthub.driverapp.screens.main.route

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.UserEventType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons
import kotlin.math.roundToInt

@SuppressLint("MissingPermission,SetTextI18n,VisibleForTests")
class RouteFragment : BaseFragment() {
    companion object {
        private const val LOGD = "RouteFragment"

        /**
         * These are kept in the companion object, so they are shared by every instance of this
         * fragment and outlive any single one.
         */
        private var profile: ProfileEnt? = null
        private var route: RouteEnt? = null
        private var packages = ArrayList<ItemsDetailsEnt>()
    }

    private var cacheDialog: AlertDialog? = null

    private var getCacheObserver: LiveData<List<CachingRequestEnt>>? = null
    private var list: ExpandableTwoButtons? = null
    /**
     * Only critical cached requests are counted by the cache check and the loader.
     */
    private val cachePriority = arrayOf(CachedPriorityType.CRITICAL.data.priority)

    private fun checkRouteDestinations() {
        profile?.run {
            if (edition == getString(R.string.edition_hello_fresh)) {
                route?.run {
                    if (destinations?.isEmpty() == true) {
                        // An empty destination list can still have deliveries waiting in the
                        // cache, so the cache is checked before new stops are loaded.
                        cacheCheck(false) {
                            when {
                                // A null result is treated like false and leads to fetching the
                                // pending route.
                                it == true -> {
                                    writeLog(
                                        LOGD, "Orders are delivered but not processed in backend"
                                    )
                                    showToast(getString(R.string.route_completed_orders_processing_in_server))
                                    requireActivity().showChangeRoute()
                                }
                                else -> activity?.getStops(getString(R.string.getting_pending_route))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun cacheCheck(showDialogLoader: Boolean, callback: (isCaching: Boolean?) -> Unit) {
        writeLog(LOGD, "Cache check start")
        // Without a context the check never runs and the callback is not called.
        context?.run {
            CachingRequest.prioritiesLocal(
                this, cachePriority
            ) { isCaching ->
                // Show the loader while the cached requests are sent, if asked to
                if (isCaching == true && showDialogLoader) cacheLoader { callback(isCaching) }
                else callback(isCaching)
            }
        }
    }

    private fun cacheLoader(callback: () -> Unit) {
        writeLog(LOGD, "Cache loading in progress")
        context?.run {
            // A new dialog is built only when none is showing; otherwise the call does nothing and
            // its callback is not run.
            if (cacheDialog == null || !cacheDialog!!.isShowing) {
                val dialogLayout = ViewUtils.inflater(this, R.layout.dialog_loader)
                val progress = dialogLayout.findViewById<ProgressBar>(R.id.dialogProgress)
                val percentage =
                    dialogLayout.findViewById<TextView>(R.id.dialogProgressPercentage)
                val value = dialogLayout.findViewById<TextView>(R.id.dialogProgressValue)
                val loaderColor =
                    Color.parseColor(CompanyPreferences.getInstance(this).primary)
                val builder = AlertDialog.Builder(this)
                progress.progressDrawable.setColorFilter(
                    loaderColor, PorterDuff.Mode.SRC_IN
                )
                builder.setView(dialogLayout)
                builder.setCancelable(true)
                cacheDialog = builder.create()
                cacheDialog?.show()
                // The callback is handed to the observer and runs only once the watched cache has
                // drained.
                cacheObserver(progress, percentage, value, callback)
            }
        }
    }

    private fun cacheObserver(
        progress: ProgressBar, percentage: TextView, value: TextView, callback: () -> Unit
    ) {
        val cacheList = arrayListOf<CachingRequestEnt>()
        loginPref.cachingLastModification = System.currentTimeMillis()
        // Observers from an earlier run are removed before a new source is attached, so the
        // progress is only driven by one source.
        getCacheObserver?.removeObservers(this)
        // With no profile, user id or driver view this stays null, nothing is observed and the
        // callback never fires.
        getCacheObserver = profile?.user?.id?.let { id -> driverView?.getCache(id, cachePriority) }
        getCacheObserver?.observe(
            this,
            Observer {
                // Emissions that arrive after the fragment has left its activity are ignored, so
                // getString and the views are not touched without a host.
                if (activity != null) {
                    when {
                        // An empty or null emission means nothing of the watched priority is left,
                        // so observing stops and the caller continues.
                        it.isNullOrEmpty() -> {
                            getCacheObserver?.removeObservers(this)
                            callback()
                        }
                        else -> {
                            // Drop entries already seen, then re-add the current ones, so
                            // cacheList grows into the union of every pending request observed
                            // since the loader opened.
                            cacheList.removeAll(it)
                            cacheList.addAll(it)
                            val total = cacheList.size
                            // Requests seen earlier but no longer emitted count as sent; e.g. 10
                            // seen in total with 4 still pending gives remaining 6 and p = 60.
                            val remaining = total - it.size
                            // The total is never zero here, since the list was just filled from a
                            // non-empty emission.
                            val p = (remaining.toFloat() / total * 100).roundToInt()
                            writeLog(LOGD, "Cache check percentage = $p")
                            progress.progress = p
                            percentage.text = String.format(getString(R.string.int_percentage), p)
                            value.text = String.format(
                                getString(R.string.int_slash_int), remaining, total
                            )
                        }
                    }
                }
            })
    }

    private fun checkForConfirmationAndCancelled() {
        activity?.run {
            val fm = supportFragmentManager
            when {
                // Pending confirmations take precedence: while any exist, cancelled orders are not
                // looked at in this pass.
                route?.forConfirmation.isNullOrEmpty().not() -> {
                    /** all pending orders in route **/
                    val orderIds = route?.forConfirmation?.mapNotNull { destination ->
                        Log.d(LOGD, destination.orders.toString())
                        destination.orders.map { order -> order.id.toString() }
                    }?.flatten()

                    /** Creating receive event with will call status for every order **/
                    val loginPref = LoginPreferences.getInstance(this)
                    val location = loginPref.currentLocation
                    // One will-call receive event is queued per order id, so an order listed under
                    // two destinations is sent twice.
                    orderIds?.forEach { id ->
                        val event = CreateUserEventReq(
                            UserEventType.RECEIVE_WILL_CALL.value,
                            id,
                            DateUtils.currentUtc(this),
                            location?.latitude,
                            location?.longitude
                        )
                        CreateUserEvent.enqueue(
                            this,
                            event,
                            CachedPriorityType.IMPORTANT
                        ) { }
                    }

                    val gson = Gson()
                    profile?.orderStatusType?.let { type ->
                        NewOrdersFragment.show(fm, gson.toJson(type))
                    }
                }
                route?.cancelled.isNullOrEmpty().not() -> {
                    // The update screen only opens when at least one cancelled order has not been
                    // seen yet.
                    val isAnyNewCancelled =
                        route?.cancelled?.any { cancelled -> cancelled.seen.not() } ?: false
                    if (isAnyNewCancelled) UpdateOrdersFragment.show(fm)
                }
            }
        }
    }

    /**
     * Builds the route's destination list; for the Antech edition the orders of the first
     * destination that still has orders for delivery are saved locally with their packages
     */
    private fun FragmentActivity.processList(
        isReset: Boolean = false, callback: (list: ArrayList<DestinationEnt?>) -> Unit
    ) {
        route?.withIndicator(this, isReset)?.run {
            val list = arrayListOf<DestinationEnt?>(*destinations.toTypedArray())
            when {
                // Any edition other than Antech gets the list back unchanged.
                profile?.edition != this@processList.getString(R.string.edition_antech) -> callback(list)
                else -> {
                    // First destination with an order for delivery that isn't a handoff
                    val firstOrder = destinations.find { destination ->
                        destination.orders.any { order ->
                            forDelivery.contains(order.status.code) && order.orderType.code != "HANDOFF"
                        }
                    }

                    firstOrder?.run {
                        /** If delivery lab isn't arrived yet but still has picked up orders then add a NULL */
                        if (arrivedDeliveryLab.not() && getStopsPref.editPickedUpCount > 0) list.add(
                            0, null
                        )
                        // The orders of that destination are replaced with the results of
                        // saveLocal against the shared packages list.
                        list[list.indexOf(firstOrder)]?.orders = orders.map {
                            it.saveLocal(packages)
                        }
                    }
                    callback(list)
                }
            }
        }
    }
    private fun FragmentActivity.updateRouteOrderType() {
        toggleOrderType(true)
    }
}
