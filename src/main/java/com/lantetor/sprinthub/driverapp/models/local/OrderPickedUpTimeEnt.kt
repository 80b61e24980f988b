/*
 * Room row linking an id, which OrderToPackagesAndTags matches to order_id, to a pick-up time.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "orderPickedUpTimeEnt")
data class OrderPickedUpTimeEnt(

    @PrimaryKey val id: Int,
    @ColumnInfo(name = "picked_up_time") val pickedUpTime: Long

)
