/*
 * Holds one route destination as a Room row that Gson can also fill from JSON, with its orders,
 * contact and containers attached as objects. The orders are not a table column, so they are set
 * through updateOrder or updateOrderPackages. The blind-count methods work on those orders:
 * blindCountCorrect accepts the expected quantities, removeZeroPackages drops empty packages,
 * blindCountList totals packages by id and wrongBlindCount records a failed attempt in the
 * database. withIndicator rewrites the ETA window and labels the stop as early, late or on time.
 * Most mutators change this instance and return it, so calls can be chained.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.NotificationCodes
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetailsTotal
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "destinationEnt")
data class DestinationEnt(
    @PrimaryKey @ColumnInfo(name = "destination_id") var id: Int,
    @ColumnInfo(name = "destination_route_id") var routeId: Int,
    @ColumnInfo(name = "destination_note") val note: String?,
    @ColumnInfo(name = "eta_indicator") var etaIndicator: String? = null,
    @ColumnInfo(name = "eta_end") var etaEnd: String?,
    @ColumnInfo(name = "eta_start") var etaStart: String?,
    @SerializedName("orders") @Ignore
    var orders: List<OrderEnt>,
    @SerializedName("contact")
    var contact: ContactEnt?,
    @ColumnInfo(name = "contact_id") var contactId: Int?,
    @ColumnInfo(name = "destination_type") var destinationType: String,
    @ColumnInfo(name = "is_accept") var isAccept: Boolean = true,
    var seen: Boolean = false,
    @SerializedName("containers")
    var containers: List<DestinationContainer>?,
    @ColumnInfo(name = "local_blind_count_tries") var blindCountTries: Int = 0,
    @ColumnInfo(name = "notification_codes") var notificationCodes: List<String?>? = emptyList()
) {
    /**
     * Fills the JSON-only lists with empty mutable lists: the first is orders and the last is
     * containers. blindCountTries and notificationCodes keep their defaults of 0 and an empty
     * list.
     */
    constructor(
        id: Int,
        note: String?,
        etaIndicator: String?,
        etaEnd: String?,
        etaStart: String?,
        routeId: Int,
        destinationType: String,
        isAccept: Boolean,
        seen: Boolean,
        contact: ContactEnt?,
        contactId: Int?
    ) : this(
        id,
        routeId,
        note,
        etaIndicator,
        etaEnd,
        etaStart,
        mutableListOf(),
        contact,
        contactId,
        destinationType,
        isAccept,
        seen,
        mutableListOf()
    )

    /**
     * Matches only on the five contact address fields; id, notes, ETAs and orders are not
     * compared. When both contacts are null, every side is null, so the result is true.
     */
    fun compare(destination: DestinationEnt): Boolean = (
            destination.contact?.address?.addressLine1 ==
                    contact?.address?.addressLine1
                    && destination.contact?.address?.addressLine2 ==
                    contact?.address?.addressLine2
                    && destination.contact?.address?.addressType ==
                    contact?.address?.addressType
                    && destination.contact?.address?.postalCode ==
                    contact?.address?.postalCode
                    && destination.contact?.address?.geocode ==
                    contact?.address?.geocode
            )

    /**
     * Mutates each package in place, so the counted quantity equals the expected quantity for
     * every order.
     */
    fun blindCountCorrect(): DestinationEnt {
        this.orders.forEach { order ->
            order.orderPackages.forEach {
                it.deliveryQuantity = it.quantity
            }
        }
        return this
    }

    /**
     * Drops packages whose deliveryQuantity is zero, null or negative, because null is treated as
     * -1. Returns this same instance after replacing each order's package list.
     */
    fun removeZeroPackages() = this.apply {
        orders.forEach { ent ->
            ent.orderPackages = ent.orderPackages.filter { (it.deliveryQuantity ?: -1) > 0 }
        }
    }

    /**
     * Merges packages that share packageDetails.id across all orders. The first occurrence becomes
     * an entry through saveBlindCount, and later ones add their quantity to that entry's
     * previousQuantity. For example, two orders that each carry package 7 with quantities 3 and 2
     * give one entry, whose previousQuantity grows by 2. Each lookup scans the list, so the cost
     * grows with the number of distinct packages.
     */
    fun blindCountList(): ArrayList<ItemDetailsTotal> {
        val list: ArrayList<ItemDetailsTotal> = ArrayList()
        orders.forEach { order ->
            order.orderPackages.forEach { orderPackage ->
                val ent = list.find { it.id == orderPackage.packageDetails.id }
                if (ent != null) {
                    ent.previousQuantity += orderPackage.quantity
                } else {
                    list.add(orderPackage.saveBlindCount())
                }
            }
        }
        return list
    }

    /**
     * Replaces the order list reference as given; the list is not copied.
     */
    fun updateOrder(v: ArrayList<OrderEnt>) = this.apply {
        orders = v
    }

    fun updateOrderPackages(packages: ArrayList<ItemsDetailsEnt>): DestinationEnt =
        this.apply {
            // Each order is rebuilt by its own saveLocal with the same package list, and the
            // mapped list replaces the old one.
            orders = orders.map { it.saveLocal(packages) }
        }

    fun withIndicator(c: Context, isReset: Boolean, timezone: String?): DestinationEnt {

        val desiredPattern = c.getString(R.string.default_date_pattern_target)
        // On reset the stored values are parsed with the target pattern; otherwise they are converted from the default timezone
        val sourcePattern = if (isReset) desiredPattern else null
        val sourceTimezone = if (isReset) null else c.getString(R.string.default_timezone)
        val actualTimezone = if (isReset) null else timezone

        val newEtaStart = etaStart?.let {
            DateUtils.convert(c, it,
                sourcePattern, sourceTimezone, desiredPattern, actualTimezone)
        }
        val newEtaEnd = etaEnd?.let {
            DateUtils.convert(c, it,
                sourcePattern, sourceTimezone, desiredPattern, actualTimezone)
        }

        // An indicator is produced only when both ETAs convert; if either is missing or fails to
        // convert, the indicator is cleared to null.
        val indicator = if (newEtaStart != null && newEtaEnd != null) {
            val current = System.currentTimeMillis()
            val etaStartMillis = DateUtils.changeToMilliseconds(newEtaStart, desiredPattern)
            val etaEndMillis = DateUtils.changeToMilliseconds(newEtaEnd, desiredPattern)
            @Suppress("SENSELESS_COMPARISON")
            if (etaStartMillis != null && etaEndMillis != null) {
                when {
                    // The bounds count as on time. With a start of 10:00 and an end of 11:00, a
                    // time of 9:30 gives too_early, 11:30 gives late, and exactly 10:00 or 11:00
                    // gives on_time.
                    etaStartMillis > current -> {
                        c.getString(R.string.too_early)
                    }
                    etaEndMillis < current -> {
                        c.getString(R.string.late)
                    }
                    else -> {
                        c.getString(R.string.on_time)
                    }
                }
            } else {
                null
            }
        } else {
            null
        }
        // The fields now hold strings in the target pattern, which is the form the reset branch
        // parses.
        etaStart = newEtaStart
        etaEnd = newEtaEnd
        etaIndicator = indicator
        return this
    }

    /**
     * Sets nothing itself; it returns a status code. The code is chosen only by the first order's
     * status. With no orders or no status, the checked code is null.
     */
    fun setStatusArrived(): String {
        val statusType =
            if (forPickup.contains(orders.firstOrNull()?.status?.code))
                OrderStatusType.ARRIVED_PICKUP
            else
                OrderStatusType.ARRIVED_DELIVERY
        return statusType.data.code
    }

    /**
     * Uses the same first-order rule as setStatusArrived to choose between pickup and delivery in
     * transit.
     */
    fun setStatusInTransit(): String {
        val statusType =
            if (forPickup.contains(orders.firstOrNull()?.status?.code))
                OrderStatusType.PICKUP_IN_TRANSIT
            else
                OrderStatusType.DELIVERY_IN_TRANSIT
        return statusType.data.code
    }

    /**
     * Runs the database work on the IO dispatcher. The try counter is incremented before it is
     * read, so the returned value already includes this attempt, or is 0 if the DAO finds none for
     * this id.
     */
    suspend fun wrongBlindCount(context: Context): Int = withContext(Dispatchers.IO) {
        DriveDb.getInstance(context).driveDao().run {
            incrementBlindCountTry(this@DestinationEnt.id)
            getBlindCountTryById(this@DestinationEnt.id)
        }
    }

    /**
     * A null code list counts as having no notifications; codes are matched by their string value.
     */
    fun hasNotification(notification: NotificationCodes): Boolean =
        notificationCodes?.contains(notification.value) ?: false

}
