/*
 * Room table storing a status string keyed by an id that defaults to 0.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "networkStatusEnt")
data class NetworkStatusEnt(
  @PrimaryKey val id:Int = 0,
  val status:String
)
