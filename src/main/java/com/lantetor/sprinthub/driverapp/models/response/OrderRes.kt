/*
 * Converts a whole order from the response into a local order entity for a given destination,
 * delegating each nested part to its own converter. Any required part that is missing or fails to
 * convert makes the result null, so callers get either a complete order or nothing. Optional flags
 * and counts fall back to defaults.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.ContactEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderTagsEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderTypeEmbedded
import com.lantetor.sprinthub.driverapp.models.local.StatusEmbedded

data class OrderRes(
    val id: Int?,
    @SerializedName("contact") val contact: ContactRes?,
    @SerializedName("note") val note: NoteRes?,
    @SerializedName("clinicNotesVisibleToDriver") val clinicNotesVisibleToDriver: Boolean?,
    @SerializedName("notesVisibleToDriver") val notesVisibleToDriver: Boolean?,
    @SerializedName("status") val status: StatusRes?,
    @SerializedName("orderPackages") val orderPackages: List<OrderPackagesRes>,
    @SerializedName("orderTags") val orderTags: List<OrderTagsRes>,
    val sortOrder: Int?,
    val hasReadNote: Boolean?,
    @SerializedName("orderType") val orderType: OrderTypeRes?,
    @SerializedName("linehaulParentRouteId") val linehaulParentRouteId: Int?,
    @SerializedName("lineHaulParentRouteCode") val lineHaulParentRouteCode: String?,
) {
    fun toOrderEnt(destinationId: Int) : OrderEnt? {
        val orderId: Int = id ?: return null
        // A missing contact is allowed; a contact that fails to convert is not
        val contactEnt: ContactEnt? = if (contact != null) contact.toContactEnt(orderId, true) ?: return null else null
        // Status and order type are required: a null field or a null result from its converter
        // rejects the order.
        val status: StatusEmbedded = status?.toStatsEmb() ?: return null
        val orderType: OrderTypeEmbedded = orderType?.toOrderTypeEmb() ?: return null
        // One package that fails to convert rejects the whole order rather than being skipped;
        // only after that check are packages named "Default" dropped, e.g. [Box, Default] keeps
        // just Box.
        val orderPackages: List<OrderPackagesEnt> = orderPackages.map { it.toOrderPackagesEnt(orderId) }.takeIf { it.all { it != null} }?.filterNotNull()?.filter { it.packageDetails.name != "Default" } ?: return null
        // Tags follow the same all-or-nothing rule as packages, but none are filtered out.
        val tags: List<OrderTagsEnt> = orderTags.map { it.toOrderEnt(orderId) }.takeIf { it.all { it != null } }?.filterNotNull() ?: return null
        // sortOrder defaults to 0 and all three flags to false when absent.
        return OrderEnt(
            orderId,
            sortOrder ?: 0,
            hasReadNote = hasReadNote ?: false,
            destinationId = destinationId,
            note = note?.toNoteEmb(),
            clinicNotesVisibleToDriver = clinicNotesVisibleToDriver ?: false,
            notesVisibleToDriver = notesVisibleToDriver ?: false,
            status = status,
            orderType = orderType,
            contact = contactEnt,
            orderPackages = orderPackages,
            orderTags = tags,
            linehaulParentRouteId = linehaulParentRouteId,
            lineHaulParentRouteCode = lineHaulParentRouteCode
        )
    }
}
