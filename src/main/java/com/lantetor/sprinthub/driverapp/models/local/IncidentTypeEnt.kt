package com.lantetor.sprinthub.driverapp.models.local

/**
 * Entries carry a sortOrder, so display order follows that field, not id.
 */
data class IncidentTypeEnt(
  val code: String,
  val id: Int,
  val incidentType: String,
  val sortOrder: Int
)
