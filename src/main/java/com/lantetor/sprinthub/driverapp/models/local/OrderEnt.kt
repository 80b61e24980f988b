/*
 * Holds one route order as a Room row, with the note, status, order type and contact flattened
 * into prefixed or plain columns through @Embedded. The package and tag lists are marked @Ignore,
 * so they are not stored in this table and must be set after loading, for example through
 * saveLocal. The secondary constructor gives Room a way to build the row without those lists. The
 * remaining methods read the package list to build a lab pickup request or a readable summary of
 * the packages.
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
import com.lantetor.sprinthub.driverapp.models.enum_.OrderTypeItemTotal
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

@Entity(tableName = "orderEnt")
data class OrderEnt(
    @PrimaryKey @ColumnInfo(name = "order_id") val id: Int,
    @ColumnInfo(name = "sort_order") var sortOrder: Int,
    @ColumnInfo(name = "picked_up_time") var pickedUpTime: Long? = null,
    @ColumnInfo(name = "has_read_note") var hasReadNote: Boolean,
    @ColumnInfo(name = "destination_order_id") var destinationId: Int,

    @SerializedName("note") @Embedded
    val note: NoteEmbedded?,

    val clinicNotesVisibleToDriver: Boolean,
    val notesVisibleToDriver: Boolean,

    @SerializedName("status") @Embedded(prefix = "status_")
    val status: StatusEmbedded,

    @SerializedName("orderType") @Embedded
    val orderType: OrderTypeEmbedded,

    @SerializedName("contact") @Embedded
    var contact: ContactEnt?,
    @SerializedName("orderPackages") @Ignore
    var orderPackages: List<OrderPackagesEnt>,
    @SerializedName("orderTags") @Ignore
    var orderTags: List<OrderTagsEnt>,
    @ColumnInfo(name = "incident_sent") var incidentSent: Boolean = false,

    var linehaulParentRouteId: Int?,
    var lineHaulParentRouteCode: String?
) {

    /**
     * Leaves out pickup time, contact and both lists, so a row built here starts with null
     * pickedUpTime and contact and with empty mutable package and tag lists until saveLocal or a
     * setter fills them.
     */
    constructor(
        id: Int,
        sortOrder: Int,
        hasReadNote: Boolean,
        destinationId: Int,
        note: NoteEmbedded?,
        clinicNotesVisibleToDriver: Boolean,
        notesVisibleToDriver: Boolean,
        status: StatusEmbedded,
        orderType: OrderTypeEmbedded,
        incidentSent: Boolean,
        linehaulParentRouteId: Int?,
        lineHaulParentRouteCode: String?
    ) :
            this(
                id,
                sortOrder,
                (null),
                hasReadNote,
                destinationId,
                note,
                clinicNotesVisibleToDriver,
                notesVisibleToDriver,
                status,
                orderType,
                null,
                mutableListOf(),
                mutableListOf(),
                incidentSent,
                linehaulParentRouteId,
                lineHaulParentRouteCode
            )

    /**
     * Packages whose pickupItem() returns null are dropped from the request; the leading list is
     * always empty and the last argument is always null.
     */
    fun createLabPickup(geocode: Geocode, transactionId: String) =
        CreateLaboratoryPickupReq(
            listOf(),
            geocode,
            orderPackages.mapNotNull { pack -> pack.pickupItem() },
            id,
            transactionId,
            null
        )

    fun getPackagesStr(c: Context): String {
        var pckg = c.getString(R.string.empty_str)
        orderPackages.forEachIndexed { idx, pack ->
            if (orderPackages.size != 1 && idx != 0)
                pckg += if (orderPackages.lastIndex == idx)
                    c.getString(R.string.spc_and_space) else c.getString(R.string.comma_spc)
            pckg += pack.getPackagesStr(c)
        }
        // An order with no packages reads as none_big instead of an empty string.
        if (pckg == c.getString(R.string.empty_str)) pckg = c.getString(R.string.none_big)
        return pckg
    }

    fun getPackagesStrNoTotal(c: Context): String {
        var pckg = c.getString(R.string.empty_str)
        orderPackages.forEachIndexed { idx, pack ->
            if (orderPackages.size != 1 && idx != 0 && pckg != "")
                pckg += if (orderPackages.lastIndex == idx)
                    c.getString(R.string.spc_and_space) else c.getString(R.string.comma_spc)
            // Unlike getPackagesStr, each item is only quantity and package name, with no
            // per-package total.
            pckg += "${pack.quantity} ${pack.packageDetails.name}"
        }
        if (pckg == c.getString(R.string.empty_str)) pckg = c.getString(R.string.none_big)
        return pckg
    }

    /**
     * Rebuilds the package list in the order of the given packages, reusing an existing entry with
     * the same package id and otherwise creating one tied to this order's id. Existing packages
     * missing from the argument are discarded, and the same instance is returned after the change.
     */
    fun saveLocal(packages: List<ItemsDetailsEnt>): OrderEnt {
        val newOrderPacks = mutableListOf<OrderPackagesEnt>()
        packages.forEach { p ->
            newOrderPacks.add(
                orderPackages.find { it.packageDetails.id == p.id }
                    ?: p.packageDetails(orderId = this.id)
            )
        }
        this.orderPackages = newOrderPacks
        return this
    }

    /**
     * Each order counts as one toward its order type's total.
     */
    fun toLocalTotal() = OrderTypeItemTotal(orderType.code, orderType.description, 1)
}
