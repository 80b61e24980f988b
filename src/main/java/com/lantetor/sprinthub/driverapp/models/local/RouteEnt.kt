/*
 * Holds one route as a Room row plus three destination lists that are filled from JSON only, since
 * they are @Ignore'd and never stored, while routeType is flattened into the same table through
 * @Embedded. groupByContact reorders destinations in place and withIndicator replaces them; both
 * return the same instance so the calls can be chained. The remaining methods read whatever
 * destinations holds at that moment, so their results depend on whether those reshaping calls ran
 * first. Status checks use the forPickup and forDelivery code sets, and stop type comes from the
 * contact's STOP_TYPE setting.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.shared.OrderTypeDestinations
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

@Entity(tableName = "routeEnt")
data class RouteEnt (
    @PrimaryKey @ColumnInfo(name = "route_id") val id: Int,
    @ColumnInfo(name = "location_id") val locationId: Int?,
    @ColumnInfo(name = "route_template_name") val routeTemplateName: String?,
    @ColumnInfo(name = "vehicle_id") val vehicleId: Int,
    @ColumnInfo(name = "load_date") val loadDate: String?,
    val departure: String?,
    @ColumnInfo(name = "arrived_delivery_lab") var arrivedDeliveryLab: Boolean = false,
    var timezone: String?,
    var mobileTimezone: String?,
    @SerializedName("destinations") @Ignore
    var destinations: List<DestinationEnt>,
    @SerializedName("forConfirmation") @Ignore
    var forConfirmation: List<DestinationEnt>,
    @SerializedName("cancelled") @Ignore
    var cancelled: List<DestinationEnt>,
    @SerializedName("routeType") @Embedded
    var routeType: RouteTypeEmbedded?,
    @ColumnInfo(name = "local_is_pickup_completed") var isPickupCompleted: Boolean = false,
    @ColumnInfo(name = "local_is_delivery_completed") var isDeliveryCompleted: Boolean = false
) {
    /**
     * Takes only the scalar columns and the embedded routeType. The three lists start empty and
     * the three flags start false; the flags are vars, so they can still be assigned afterwards.
     */
    constructor(
        id: Int,
        locationId: Int?,
        routeTemplateName: String?,
        vehicleId: Int,
        loadDate: String?,
        departure: String?,
        timezone: String?,
        mobileTimezone: String?,
        routeType: RouteTypeEmbedded?
    ) : this(
        id,
        locationId,
        routeTemplateName,
        vehicleId,
        loadDate,
        departure,
        false,
        timezone,
        mobileTimezone,
        ArrayList(),
        ArrayList(),
        ArrayList(),
        routeType,
        false,
        false
    )

    fun groupByOrderType(isForConfirmation: Boolean): ArrayList<OrderTypeDestinations> {
        val data = if (isForConfirmation) {
            forConfirmation
        } else {
            destinations
        }
        // Groups by the first order's type only. groupBy keeps keys in first-seen order, so order
        // types A, B, A give [A with 2 items, B with 1].
        val grouped = data.groupBy { it.orders.firstOrNull()?.orderType }
        val result = ArrayList<OrderTypeDestinations>()
        grouped.keys.forEach { orderType ->
            val items = grouped[orderType]
            // Destinations with no orders produce a null key and are dropped from the result.
            if (items != null && orderType != null) {
                result.add(OrderTypeDestinations(orderType, items))
            }
        }
        return result
    }

    fun groupByContact(): RouteEnt {
        val destinationsSorted: ArrayList<DestinationEnt> = ArrayList(destinations)
        val listDesWithoutFirst = destinations.groupBy { }
        val listDesByContact = destinations.groupBy { }

        // Sort
        destinationsSorted.sortBy { it.orders.firstOrNull()?.sortOrder }

        // Takes out destinations whose first order awaits delivery and is not a HANDOFF, so they
        // can be reinserted next to stops for the same contact.
        val values = destinationsSorted
            .filter { it.orders.firstOrNull()?.status?.code in forDelivery && it.orders.firstOrNull()?.orderType?.code != "HANDOFF" }
        destinationsSorted.removeAll(values)

        for (obj in values) {
            // Searches the list as it grows, so several destinations taken out for one contact end
            // up after each other in sorted order. It compares each first order's contact with the
            // removed destination's own contact. For example, remaining [X(c1), Y(c2)] and removed
            // P(c1) give [X, P, Y]; with no match, P is appended.
            var index = destinationsSorted
                .indexOfLast { it.orders.firstOrNull()?.contact == obj.contact }
            if (index >= 0) {
                destinationsSorted.add(index + 1, obj)
            } else {
                destinationsSorted.add(obj)
            }
        }

        // Moves orderless destinations to the end, keeping their relative order, when their stop
        // type is anything other than startpoint in any letter case, or is missing.
        val startPoint = destinationsSorted.filter {
            it.orders.isEmpty() && it.contact?.settings?.firstOrNull { item -> item.code == ContactSettingsEnum.STOP_TYPE.value}?.value?.toLowerCase() != "startpoint"
        }
        destinationsSorted.removeAll(startPoint)
        destinationsSorted.addAll(startPoint)

        destinations = destinationsSorted
        return this
    }

    fun totalOrderType(orderType: String): Int {
        // For each destination holding at least one pickup-status order, counts all its orders of
        // the given type whatever their status. Orders {pickup A, delivered A} with type A count
        // 2. A destination with no order in pickup counts 0.
        return destinations.map { item ->
            val containPickup = item.orders.any { order -> order.status.code in forPickup }
            if (containPickup) {
                item.orders.filter { it.orderType.code == orderType }.size
            } else {
                0
            }
        }.sum()
    }

    // Applies the status indicator to every destination
    fun withIndicator(c: Context, isReset: Boolean = false): RouteEnt {
        // Passes mobileTimezone down to each destination and reassigns the list rather than
        // changing it in place.
        destinations = destinations.map { item -> item.withIndicator(c, isReset, mobileTimezone) }
        return this
    }

    fun routeName(c: Context, isLaboratory: Boolean): String {
        var name: String? = null
        // A label is built only when loadDate formats. Any formatting step that returns null
        // leaves name null, which falls back to the bare identifier below.
        if (loadDate != null) {
            var formattedDate: String? = DateUtils.formatChange(
                loadDate,
                c,
                newPattern = c.getString(R.string.load_date_y_m_d_pattern)
            )
            if (formattedDate != null) {
                // Relative words replace the date for the three nearest days. Other dates are
                // parsed again from the y-m-d form into the day-month pattern.
                formattedDate = if (DateUtils.isYesterday(formattedDate)) {
                    c.getString(R.string.yesterday)
                } else if (DateUtils.isToday(formattedDate)) {
                    c.getString(R.string.today)
                } else if (DateUtils.isTomorrow(formattedDate)) {
                    c.getString(R.string.tomorrow)
                } else {
                    DateUtils.formatChange(
                        formattedDate, c,
                        oldPattern = c.getString(R.string.load_date_y_m_d_pattern),
                        newPattern = c.getString(R.string.route_d_m_pattern)
                    )
                }

                name = if (formattedDate != null) {
                    // Laboratory routes are labelled by template name, others by their numeric id.
                    String.format(
                        c.getString(R.string.str_brace_str),
                        if (isLaboratory) {
                            routeTemplateName
                        } else {
                            this.id
                        },
                        formattedDate
                    )
                } else {
                    null
                }
            }
        }

        if (name == null) {
            name = if (isLaboratory) {
                routeTemplateName
            } else {
                this.id.toString()
            }
        }

        // Reached only for a laboratory route with no template name, since the id branch is never
        // null.
        return name ?: c.getString(R.string.none)
    }

    fun deliveryDestination(): DestinationEnt? {
        // Returns the first match in the current list order, so the result depends on whether
        // groupByContact reordered the list.
        return destinations.find { destination: DestinationEnt ->
            destination.orders.any { order: OrderEnt ->
                order.status.code in forDelivery
            }
        }
    }

    fun sendDeparture(context: Context, vehicleId: Int?): SetStartTimeReq? {
        val locationPrincipal = LoginPreferences.getInstance(context).currentLocation
        // A request is built only while no departure is recorded and a vehicle is given. The
        // vehicleId parameter, not the stored column, goes into the request. Coordinates come from
        // the saved current location and are null when none is saved.
        if (departure == null && vehicleId != null) {
            val time = DateUtils.currentUtc(context)
            val lng = locationPrincipal?.longitude
            val lat = locationPrincipal?.latitude
            return SetStartTimeReq(
                this.id, vehicleId, time, lat, lng
            )
        }

        return null
    }

    fun hasPickup() : Boolean {
        // Unlike the grouping methods, this checks every order of a destination, not only the
        // first.
        return destinations.any { it.orders.any { before -> before.status.code in forPickup } }
    }

    fun hasDelivery() : Boolean {
        return destinations.any { it.orders.any { before -> before.status.code in forDelivery } }
    }

    val startPoint: DestinationEnt?
        get() {
            // Matches the STOP_TYPE value in any letter case, and returns null when no destination
            // has that value.
            return destinations.firstOrNull { it.contact?.settings?.firstOrNull { item -> item.code == ContactSettingsEnum.STOP_TYPE.value}?.value?.toLowerCase() == "startpoint" }
        }
}
