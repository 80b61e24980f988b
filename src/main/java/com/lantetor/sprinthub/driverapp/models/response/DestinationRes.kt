/*
 * Turns a response destination into the local destination entity, together with its shipper
 * contact and orders. Any failure gives null: a missing id, a contact that is present but cannot
 * be converted, or any order that cannot be converted.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.DestinationContainer
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt

data class DestinationRes(
    val id: Int?,
    val note: String?,
    @SerializedName("contact")
    val contact: ContactRes?,
    val etaEnd: String?,
    val etaStart: String?,
    val sortOrder: Int?,
    var orders: List<OrderRes>,
    var containers: List<DestinationContainer>,
    var notificationCodes: List<String>?
) {

    /**
     * The contact is converted with isOrder false, so the destination id fills its destination
     * link.
     */
    fun toDestinationEnt(routeId: Int, type: String) = id?.let {
        val shipper = contact?.toContactEnt(id, false)
        // A contact that is present but cannot be converted invalidates the destination
        if (contact == null || shipper != null) {
            val orderEnts = orders.map { it.toOrderEnt(id) }
            // A single null drops the whole destination. For example, three orders where one
            // converts to null give null, not a destination with two orders.
            if (!orderEnts.contains(null)) {
                DestinationEnt(
                    it,
                    routeId,
                    note,
                    null,
                    etaEnd,
                    etaStart,
                    orderEnts.filterNotNull(),
                    shipper,
                    contact?.id,
                    type,
                    containers = containers,
                    notificationCodes = notificationCodes
                )
            } else null
        } else null
    }
}
