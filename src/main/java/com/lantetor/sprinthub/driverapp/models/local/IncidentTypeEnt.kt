/*
 * Room table of incident types keyed by id, each row holding a code, a label and a sort order.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "incidentTypeEnt")
data class IncidentTypeEnt(
  val code: String,
  @PrimaryKey val id: Int,
  @ColumnInfo(name = "incident_type") val incidentType: String,
  @ColumnInfo(name = "sort_order") val sortOrder: Int
)
