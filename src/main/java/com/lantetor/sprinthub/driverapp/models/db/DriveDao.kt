/*
 * Keeps the driver app's offline state in Room: the driver's profile, the active route with its
 * stops, orders, packages and tags, a queue of requests waiting to be replayed, reference lists,
 * network status and logs. Abstract members are single SQL statements. The open members chain
 * them, mostly inside @Transaction as delete-then-insert replacements. The profile row is shared
 * state: every per-user cache query finds its user through a subquery on profileEnt, so queued
 * requests only show up once a profile is stored. setStops reads the old route rows before
 * deleting them, so progress recorded on the device survives a route refresh.
 */
package com.lantetor.sprinthub.driverapp.models.db

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.CachedRequestSettingsEnt
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.ContactEnt
import com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.LoggerEnt
import com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPickedUpTimeEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderTagsEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.models.response.CachedRequestSettingsRes
import com.lantetor.sprinthub.driverapp.models.response.DriverAuth
import com.lantetor.sprinthub.driverapp.models.response.TextToSpeechSettingsRes
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

/**
 * The one DAO of DriveDb. The device holds one profile and at most one active route; cached
 * requests belong to the user of the stored profile. Members taking a Context or a callback do
 * their work through the queries below.
 */
@Dao
abstract class DriveDao {

    // Profile

    @Query("SELECT * FROM profileEnt LIMIT 1")
    abstract fun selectProfileEntLive(): LiveData<ProfileEnt>

    /**
     * LIMIT 1 is enough because setProfile empties the table before every insert.
     */
    @Query("SELECT * FROM profileEnt LIMIT 1")
    abstract suspend fun selectProfileEnt(): ProfileEnt

    /**
     * Nullable because the table may be empty. setCacheListWithUserId uses the null to skip
     * stamping user ids.
     */
    @Query("SELECT user_id FROM profileEnt LIMIT 1")
    abstract suspend fun selectProfileUserId(): Int?

    @Query("SELECT edition FROM profileEnt LIMIT 1")
    abstract suspend fun selectProfileEdition(): String

    /**
     * REPLACE only acts on a primary-key clash; setProfile deletes everything first, so a profile
     * with a new key cannot end up beside the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertProfile(value: ProfileEnt)

    @Query("DELETE FROM profileEnt")
    abstract suspend fun deleteProfile()

    /**
     * Replaces the stored profile. A fresh login (auth) also hands its token to the requests this
     * user still has queued, since they are replayed with their own token.
     */
    @Transaction
    open suspend fun setProfile(context: Context, value: ProfileEnt, auth: DriverAuth?) {
        // Deleting first matters: the LIMIT 1 reads here and in the cache subqueries could
        // otherwise pick a stale row.
        deleteProfile()
        insertProfile(value)
        // The token goes to every row of that user, whether or not the row is flagged as sent.
        auth?.let { updateCacheAccessToken(value.user.id, it.token) }
    }

    /**
     * When checkOut is true, vehicle_user_id is cleared; otherwise it takes the profile's own
     * user_id. For example, with user_id 7 and checkOut false it becomes 7. Vehicle, mileage and
     * modification time are written in both cases.
     */
    @Query(
        "UPDATE profileEnt SET vehicle_id = :vehicle, mileage = :mileage, last_modification_time = :dateTime, " +
            "vehicle_user_id = CASE WHEN :checkOut THEN NULL ELSE user_id END"
    )
    abstract suspend fun updateProfileVehicle(mileage: Int, vehicle: Int, checkOut: Boolean, dateTime: String)

    /**
     * Trace: clockedIn true with time 08:00 sets login_time to 08:00 and logout_time to NULL.
     * clockedIn false with a null time leaves both columns as they were, because COALESCE falls
     * back to the stored value.
     */
    @Query(
        "UPDATE profileEnt SET login_time = CASE WHEN :clockedIn THEN COALESCE(:time, login_time) ELSE login_time END, " +
            "logout_time = CASE WHEN :clockedIn THEN NULL ELSE COALESCE(:time, logout_time) END"
    )
    abstract suspend fun updateTimeSheet(clockedIn: Boolean, time: String?)

    /**
     * Clocking in clears the logout time (a null request keeps the login time); clocking out
     * stamps the logout time.
     */
    open suspend fun setTimeSheet(clockedIn: Boolean, seq: ClockReq?) = updateTimeSheet(clockedIn, seq?.time)

    // Route

    @Transaction
    @Query("SELECT * FROM routeEnt LIMIT 1")
    abstract fun selectRouteLive(): LiveData<RouteToDestinations>

    /**
     * Reads the routeEnt row alone, without the destinations that selectRouteLive loads through
     * its relation.
     */
    @Query("SELECT * FROM routeEnt LIMIT 1")
    abstract fun selectRouteDetailsLive(): LiveData<RouteEnt>

    @Transaction
    @Query("SELECT * FROM routeEnt LIMIT 1")
    abstract suspend fun selectRoute(): RouteToDestinations?

    @Query("SELECT * FROM routeEnt LIMIT 1")
    abstract suspend fun selectRouteRaw(): RouteEnt?

    @Query("SELECT route_id FROM routeEnt LIMIT 1")
    abstract suspend fun selectProfileRouteId(): Int?

    @Query("SELECT * FROM destinationEnt")
    abstract suspend fun selectDestinations(): List<DestinationEnt>

    /**
     * Used by setStops to look up per-order local values before the rows are wiped.
     */
    @Query("SELECT * FROM orderEnt")
    abstract suspend fun selectOrders(): List<OrderEnt>

    /**
     * Only tags already cleared on this device are needed, to re-mark them after a refresh.
     */
    @Query("SELECT * FROM orderTagsEnt WHERE cleared = 1")
    abstract suspend fun selectClearedTags(): List<OrderTagsEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertRoute(value: RouteEnt)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertDestinations(values: List<DestinationEnt>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertContacts(values: List<ContactEnt>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertOrders(values: List<OrderEnt>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertOrderPackagesEnt(values: List<OrderPackagesEnt>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertOrderTags(values: List<OrderTagsEnt>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertOrderPickedUpTime(value: OrderPickedUpTimeEnt)

    @Query("DELETE FROM routeEnt")
    abstract suspend fun deleteRoutes()

    @Query("DELETE FROM destinationEnt")
    abstract suspend fun deleteDestinations()

    @Query("DELETE FROM contactEnt")
    abstract suspend fun deleteContacts()

    @Query("DELETE FROM orderEnt")
    abstract suspend fun deleteOrders()

    @Query("DELETE FROM orderPackagesEnt")
    abstract suspend fun deleteOrderPackages()

    @Query("DELETE FROM orderTagsEnt")
    abstract suspend fun deleteOrderTags()

    @Query("DELETE FROM orderPickedUpTimeEnt")
    abstract suspend fun deleteOrderPickedUpTimes()

    /**
     * Leaves orderPickedUpTimeEnt alone, which is how pickup times outlive setStops. It has no
     * transaction of its own and relies on the transactional callers.
     */
    private suspend fun deleteStops() {
        deleteRoutes()
        deleteDestinations()
        deleteContacts()
        deleteOrders()
        deleteOrderPackages()
        deleteOrderTags()
    }

    /**
     * Replaces the stored route with value: its destinations of all three lists, their contacts
     * and orders with packages and tags. What only this device records (arrival at the lab, the
     * completed flags, blind count tries, seen stops, sent incidents, read notes, cleared tags)
     * is carried over from the rows being replaced. Pickup times are kept across refreshes.
     * Contacts get fresh ids, since a destination and its orders may share one contact.
     */
    @Transaction
    open suspend fun setStops(value: RouteEnt, context: Context) {
        // Flags carry over only when the incoming route has the same id. If the stored route is 12
        // and the new one is 13, route 13 starts with its defaults.
        selectRouteRaw()?.takeIf { it.id == value.id }?.let {
            value.arrivedDeliveryLab = it.arrivedDeliveryLab
            value.isPickupCompleted = it.isPickupCompleted
            value.isDeliveryCompleted = it.isDeliveryCompleted
        }
        // Confirmed, pending-confirmation and cancelled stops share destinationEnt. Orders and
        // contacts are gathered from all three lists.
        val destinations = value.destinations + value.forConfirmation + value.cancelled
        // A destination that is not among the old rows keeps the values it arrived with.
        val oldDestinations = selectDestinations().associateBy { it.id }
        destinations.forEach { destination ->
            oldDestinations[destination.id]?.let {
                destination.blindCountTries = it.blindCountTries
                destination.seen = it.seen
            }
        }
        val orders = destinations.flatMap { it.orders }
        val oldOrders = selectOrders().associateBy { it.id }
        orders.forEach { order ->
            oldOrders[order.id]?.let {
                order.incidentSent = it.incidentSent
                // OR keeps a note read once either side has it as read. Server false with local
                // true gives true.
                order.hasReadNote = order.hasReadNote || it.hasReadNote
            }
        }
        val tags = orders.flatMap { it.orderTags }
        // Tags are matched on order id plus tag value, since the old tag rows are about to be
        // deleted and reinserted.
        val clearedTags = selectClearedTags()
        tags.forEach { tag -> if (clearedTags.any { it.orderId == tag.orderId && it.tag == tag.tag }) tag.cleared = true }

        // Every read of old rows must come before this wipe. Moving it earlier would lose all
        // carried-over values.
        deleteStops()
        insertRoute(value)
        insertDestinations(destinations)
        // Destination contacts are inserted first, then order contacts. The copies are what get
        // stored, so the contact objects still held by destinations and orders keep their old ids.
        insertContacts(
            destinations.mapNotNull { it.contact?.copy(id = 0) } + orders.mapNotNull { it.contact?.copy(id = 0) }
        )
        insertOrders(orders)
        insertOrderPackagesEnt(orders.flatMap { it.orderPackages })
        insertOrderTags(tags)
    }

    @Transaction
    open suspend fun removeActiveRoute() {
        // Unlike setStops, this also drops the pickup times, leaving no route state behind.
        deleteStops()
        deleteOrderPickedUpTimes()
    }

    /**
     * Filtered by route id, so a request for a route that is no longer stored changes nothing.
     */
    @Query("UPDATE routeEnt SET departure = :time WHERE route_id = :routeId")
    abstract suspend fun updateDeparture(routeId: Int, time: String)

    open suspend fun setDeparture(value: SetStartTimeReq) = updateDeparture(value.routeId, value.time)

    /**
     * There is no WHERE clause; it applies to whichever route row is stored.
     */
    @Query("UPDATE routeEnt SET arrived_delivery_lab = 1")
    abstract suspend fun setArrivedDeliveryLab()

    @Query("UPDATE routeEnt SET local_is_delivery_completed = 1")
    abstract suspend fun setDeliveryCompleted()

    @Update
    abstract suspend fun acceptDeclineWillCalls(values: List<DestinationEnt>)

    @Query("UPDATE destinationEnt SET seen = :seen WHERE destination_id IN (:destinationIds)")
    abstract suspend fun updateDestinationEntSeen(seen: Boolean, destinationIds: Array<Int>)

    /**
     * The increment runs in SQL, so no read-modify-write is needed. getBlindCountTryById reads the
     * new count back.
     */
    @Query("UPDATE destinationEnt SET local_blind_count_tries = local_blind_count_tries + 1 WHERE destination_id = :destinationId")
    abstract suspend fun incrementBlindCountTry(destinationId: Int)

    @Query("SELECT local_blind_count_tries FROM destinationEnt WHERE destination_id = :destinationId")
    abstract suspend fun getBlindCountTryById(destinationId: Int): Int

    /**
     * Only ever sets the note to read. Nothing here marks it unread again.
     */
    @Query("UPDATE orderEnt SET has_read_note = 1 WHERE order_id IN (:orderIds)")
    abstract suspend fun setIsRead(orderIds: Array<Int>)

    @Query("UPDATE orderEnt SET incident_sent = :sent WHERE order_id IN (:orderIds)")
    abstract suspend fun updateOrderIncidentSent(sent: Boolean, vararg orderIds: Int?)

    /**
     * Clears every tag of the given orders, and the flag is kept through setStops.
     */
    @Query("UPDATE orderTagsEnt SET cleared = 1 WHERE tag_order_id IN (:orderIds)")
    abstract suspend fun setTagsCleared(orderIds: Array<Int>)

    @Query("UPDATE orderEnt SET status_code = :statusCode WHERE order_id = :orderId")
    abstract suspend fun updateOrderStatus(orderId: Int, statusCode: String)

    /**
     * Gives each order of the request the status its orderStatusTypeId stands for. A stop of the
     * request whose orders are all delivered then leaves the route, as it leaves the server's stops.
     */
    @Transaction
    open suspend fun createStandardDelivery(value: SetStatusForOrdersReq) {
        // An item whose orderStatusTypeId matches no OrderStatusType value is skipped and keeps
        // its stored status.
        value.items.forEach { item ->
            OrderStatusType.values().firstOrNull { it.data.value == item.orderStatusTypeId }
                ?.let { updateOrderStatus(item.orderId, it.data.code) }
        }
        // Runs after all status updates, so the delivered check sees the new codes.
        deleteDeliveredDestinations(value.items.map { it.orderId }.toTypedArray(), OrderStatusType.DELIVERED.data.code)
    }

    /**
     * Only stops that hold an order of the request are candidates. A stop with order 1 now
     * delivered and order 2 picked up stays, because order 2 is not delivered; it is removed once
     * both orders are delivered.
     */
    @Query(
        "DELETE FROM destinationEnt WHERE destination_id IN (SELECT destination_order_id FROM orderEnt WHERE order_id IN (:orderIds)) " +
            "AND destination_id NOT IN (SELECT destination_order_id FROM orderEnt WHERE status_code != :delivered)"
    )
    abstract suspend fun deleteDeliveredDestinations(orderIds: Array<Int>, delivered: String)

    /**
     * Records a laboratory pickup on its order: picked up at the request time, with the picked-up
     * items as its packages. The request is the pickup of the stop, so the stop's other orders
     * waiting for pickup are picked up with it.
     */
    @Transaction
    open suspend fun createLaboratoryPickup(value: CreateLaboratoryPickupReq, context: Context) {
        // The item catalogue is loaded so that saveLocal can build each package row. Items for
        // which it returns null are dropped.
        val items = selectItemsDetailsEnt()
        insertOrderPackagesEnt(value.items.mapNotNull { it.saveLocal(items, value.orderId) })
        // The request time is parsed with the app's default date pattern. A null conversion falls
        // back to the current time.
        insertOrderPickedUpTime(
            OrderPickedUpTimeEnt(
                value.orderId,
                DateUtils.changeToMilliseconds(value.time, context.getString(R.string.default_date_pattern))
                    ?: System.currentTimeMillis()
            )
        )
        updateOrderStatus(value.orderId, OrderStatusType.PICKED_UP.data.code)
        // Orders of the stop that are not in one of the forPickup codes keep their status.
        updateStopPickupStatus(value.orderId, forPickup, OrderStatusType.PICKED_UP.data.code)
    }

    /**
     * The subquery finds the stop of the given order, and only that stop's orders in one of
     * pickupCodes are changed.
     */
    @Query(
        "UPDATE orderEnt SET status_code = :statusCode WHERE status_code IN (:pickupCodes) " +
            "AND destination_order_id = (SELECT destination_order_id FROM orderEnt WHERE order_id = :orderId)"
    )
    abstract suspend fun updateStopPickupStatus(orderId: Int, pickupCodes: Array<String>, statusCode: String)

    /**
     * Sums package quantities over the orders in the given statuses. Two such orders holding 3 and
     * 2 packages give 5. The LiveData re-emits when either joined table changes.
     */
    @Query(
        "SELECT SUM(orderPackagesEnt.quantity) FROM orderPackagesEnt INNER JOIN orderEnt " +
            "ON orderEnt.order_id = orderPackagesEnt.packages_order_id WHERE orderEnt.status_code IN (:statusCode)"
    )
    abstract fun getPackagesQuantity(statusCode: Array<String>): LiveData<Int>

    // Pickup item types

    @Query("SELECT * FROM itemsDetailsEnt ORDER BY item_sort_order")
    abstract suspend fun selectItemsDetailsEnt(): List<ItemsDetailsEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertItemsDetailsEnt(values: List<ItemsDetailsEnt>)

    @Query("DELETE FROM itemsDetailsEnt")
    abstract suspend fun deleteItemsDetailsEnt()

    /**
     * Delete then insert in one transaction: item types missing from values disappear, and readers
     * never see a half-filled catalogue.
     */
    @Transaction
    open suspend fun updateItemsDetailsEnt(values: List<ItemsDetailsEnt>) {
        deleteItemsDetailsEnt()
        insertItemsDetailsEnt(values)
    }

    // Cached requests

    @Insert
    abstract suspend fun insertCache(values: List<CachingRequestEnt>)

    /**
     * Queues requests for the stored user, with the priority the cached settings give their
     * request code, and marks the cache as changed now.
     */
    @Transaction
    open suspend fun setCacheListWithUserId(data: List<CachingRequestEnt>, context: Context) {
        // Settings and user id are read inside the same transaction as the insert. Without a
        // stored profile, the rows are inserted exactly as given.
        val settings = getCachedSettings()
        val userId = selectProfileUserId()
        insertCache(if (userId != null) data.map { it.setUserIdAndCachedPriority(userId, settings) } else data)
        // The timestamp is set after the insert, so a failing insert leaves it unchanged.
        LoginPreferences.getInstance(context).cachingLastModification = System.currentTimeMillis()
    }

    @Query(
        "SELECT * FROM cachingRequestEnt WHERE user_id = (SELECT user_id FROM profileEnt LIMIT 1) AND flag = 0 " +
            "ORDER BY priority_number, id"
    )
    /**
     * Pending rows with the lowest priority number come first, then oldest id. For example, (id 4,
     * prio 1), (id 2, prio 2) and (id 3, prio 1) come back as 3, 4, 2.
     */
    abstract suspend fun getCacheFirstWithPriorityByUserId(): List<CachingRequestEnt>

    /**
     * flag 0 marks rows not yet sent; they are returned in queue order by id.
     */
    @Query("SELECT * FROM cachingRequestEnt WHERE user_id = (SELECT user_id FROM profileEnt LIMIT 1) AND flag = 0 ORDER BY id")
    abstract suspend fun getCacheListByUserId(): List<CachingRequestEnt>

    /**
     * Covers every user and both flag states.
     */
    @Query("SELECT * FROM cachingRequestEnt ORDER BY id")
    abstract suspend fun getAllCache(): List<CachingRequestEnt>

    @Query("SELECT COUNT(*) > 0 FROM cachingRequestEnt WHERE user_id = (SELECT user_id FROM profileEnt LIMIT 1) AND flag = 0")
    abstract suspend fun getUserContainsCache(): Boolean

    @Query(
        "SELECT * FROM cachingRequestEnt WHERE user_id = (SELECT user_id FROM profileEnt LIMIT 1) AND flag = 0 " +
            "AND end_point IN (:endPoints) ORDER BY id"
    )
    /**
     * Pending rows of the stored user, limited to the given end points, in queue order.
     */
    abstract suspend fun getCacheListByUserIdEndPoints(endPoints: Array<String>): List<CachingRequestEnt>

    @Query(
        "SELECT * FROM cachingRequestEnt WHERE user_id = (SELECT user_id FROM profileEnt LIMIT 1) AND flag = 0 " +
            "AND priority_number IN (:priorityNo) ORDER BY id"
    )
    abstract suspend fun getCacheListByUserIdPriorityNo(priorityNo: Array<Int>): List<CachingRequestEnt>

    /**
     * Takes the user id as a parameter instead of reading it from profileEnt.
     */
    @Query("SELECT * FROM cachingRequestEnt WHERE user_id = :userId AND flag = 0 AND priority_number IN (:priorityNo) ORDER BY id")
    abstract fun getCacheLiveList(userId: Int, priorityNo: Array<Int>): LiveData<List<CachingRequestEnt>>

    @Query("UPDATE cachingRequestEnt SET access_token = :token WHERE user_id = :userId")
    abstract suspend fun updateCacheAccessToken(userId: Int, token: String)

    /**
     * The priority type names a level of the cached settings (e.g. OPTIONAL).
     */
    @Query("DELETE FROM cachingRequestEnt WHERE priority_number IN (SELECT priority FROM cachedRequestSettingsEnt WHERE type = :type)")
    abstract suspend fun removeAllCacheByPriorityType(type: String)

    /**
     * Drops the sent requests that were completed before date.
     */
    @Query("DELETE FROM cachingRequestEnt WHERE flag = 1 AND date_completed < :date")
    abstract suspend fun removeCompletedCache(date: Long)

    /**
     * Rows are identified by creation time plus body. Every row matching both is flagged, and
     * date_completed is set for removeCompletedCache.
     */
    @Query("UPDATE cachingRequestEnt SET flag = 1, date_completed = :dateCompleted WHERE date_created = :dateCreated AND data_body = :dataBody")
    abstract suspend fun flagCache(dateCreated: Long, dataBody: String, dateCompleted: Long)

    @Query("DELETE FROM cachingRequestEnt WHERE date_created = :dateCreated AND data_body = :dataBody")
    abstract suspend fun removeCache(dateCreated: Long, dataBody: String)

    /**
     * No transaction wraps these steps. The callback runs only after the flag and the timestamp
     * are written.
     */
    open suspend fun flagCacheByDateData(dateCreated: Long, dataBody: String, context: Context, callback: () -> Unit) {
        flagCache(dateCreated, dataBody, System.currentTimeMillis())
        LoginPreferences.getInstance(context).cachingLastModification = System.currentTimeMillis()
        callback()
    }

    open suspend fun removeCacheByDateData(dateCreated: Long, dataBody: String, context: Context) {
        removeCache(dateCreated, dataBody)
        LoginPreferences.getInstance(context).cachingLastModification = System.currentTimeMillis()
    }

    /**
     * BETWEEN is inclusive. With firstId 10, lastId 12 and exceptPriority 3, rows 10, 11 and 12
     * change unless their priority is 3.
     */
    @Query("UPDATE cachingRequestEnt SET flag = :flag WHERE id BETWEEN :firstId AND :lastId AND priority_number != :exceptPriority")
    abstract suspend fun updateFlagCache(firstId: Int, lastId: Int, flag: Int, exceptPriority: Int)

    /**
     * Deletes the flagged (sent) requests except those of the given priority, which stay flagged
     * until the cache cleaner removes them.
     */
    @Query("DELETE FROM cachingRequestEnt WHERE flag = 1 AND priority_number != :priority")
    abstract suspend fun deleteFlaggedCache(priority: Int)

    /**
     * Selects by creation time, not completion time. With now 1,000,000 and millis 600,000,
     * flagged rows created before 400,000 are returned.
     */
    @Query("SELECT * FROM cachingRequestEnt WHERE flag = 1 AND date_created < :now - :millis")
    abstract suspend fun selectCleanCache(now: Long, millis: Long): List<CachingRequestEnt>

    @Delete
    abstract suspend fun cleanCache(values: List<CachingRequestEnt>): Int

    @Query("SELECT * FROM cachedRequestSettingsEnt")
    abstract suspend fun getCachedSettings(): List<CachedRequestSettingsEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCachedSettings(values: List<CachedRequestSettingsEnt>)

    @Query("DELETE FROM cachedRequestSettingsEnt")
    abstract suspend fun deleteCachedSettings()

    @Transaction
    open suspend fun setCachedSettings(values: Items<CachedRequestSettingsRes>) {
        deleteCachedSettings()
        insertCachedSettings(values.items.mapNotNull { it.toCachedRequestSettingsEnt() })
    }

    // Network status

    @get:Query("SELECT * FROM networkStatusEnt LIMIT 1")
    abstract val liveNetworkStatusEnt: LiveData<NetworkStatusEnt>

    /**
     * REPLACE overwrites a row that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun setNetworkStatusEnt(value: NetworkStatusEnt)

    // Incident types, vehicle checklist, delivery notes, text to speech

    @Query("SELECT * FROM incidentTypeEnt ORDER BY sort_order")
    abstract suspend fun getIncidentTypes(): List<IncidentTypeEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertIncidentTypes(values: List<IncidentTypeEnt>)

    @Query("DELETE FROM incidentTypeEnt")
    abstract suspend fun deleteIncidentTypes()

    /**
     * Same delete-then-insert replacement as the other reference lists, in one transaction.
     */
    @Transaction
    open suspend fun setIncidentTypes(values: List<IncidentTypeEnt>) {
        deleteIncidentTypes()
        insertIncidentTypes(values)
    }

    @Query("SELECT * FROM vehicleChecklistEnt ORDER BY sort_order")
    abstract suspend fun getVehicleChecklist(): List<VehicleChecklistEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertVehicleChecklist(values: List<VehicleChecklistEnt>)

    @Query("DELETE FROM vehicleChecklistEnt")
    abstract suspend fun deleteVehicleChecklist()

    @Transaction
    open suspend fun setVehicleChecklist(values: List<VehicleChecklistEnt>) {
        deleteVehicleChecklist()
        insertVehicleChecklist(values)
    }

    @Query("SELECT * FROM deliveryNotesEnt ORDER BY sort_order")
    abstract suspend fun getNotes(): List<DeliveryNotesEnt>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertNotes(values: List<DeliveryNotesEnt>)

    @Query("DELETE FROM deliveryNotesEnt")
    abstract suspend fun deleteNotes()

    @Transaction
    open suspend fun setNotes(values: ItemsTotalCount<DeliveryNotesEnt>) {
        deleteNotes()
        insertNotes(values.items)
    }

    @Query("SELECT * FROM textToSpeechSettingsEnt")
    abstract suspend fun getTextToSpeechSettings(): List<TextToSpeechSettingsEnt>

    /**
     * Returns null when no setting has that code.
     */
    @Query("SELECT * FROM textToSpeechSettingsEnt WHERE code = :code")
    abstract suspend fun getTextToSpeechSettingsByCode(code: String): TextToSpeechSettingsEnt?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTextToSpeechSettings(values: List<TextToSpeechSettingsEnt>)

    @Query("DELETE FROM textToSpeechSettingsEnt")
    abstract suspend fun deleteTextToSpeechSettings()

    /**
     * Entries that toTextToSpeechSettingsEnt maps to null are left out of the new set.
     */
    @Transaction
    open suspend fun setTextToSpeechSettings(values: Items<TextToSpeechSettingsRes>) {
        deleteTextToSpeechSettings()
        insertTextToSpeechSettings(values.items.mapNotNull { it.toTextToSpeechSettingsEnt() })
    }

    // Logs

    @Query("SELECT * FROM loggerEnt ORDER BY id")
    abstract suspend fun selectAllLogs(): List<LoggerEnt>

    /**
     * Both ends are inclusive: startId 1 with endId 50 deletes ids 1 through 50, matching the id
     * order of selectAllLogs.
     */
    @Query("DELETE FROM loggerEnt WHERE id BETWEEN :startId AND :endId")
    abstract suspend fun deleteExpiredLogs(startId: Int, endId: Int)
}
