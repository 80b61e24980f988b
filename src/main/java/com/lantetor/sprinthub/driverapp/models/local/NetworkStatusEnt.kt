package com.lantetor.sprinthub.driverapp.models.local

/**
 * id defaults to 0, so callers can build a status without one.
 */
data class NetworkStatusEnt(
  val id:Int = 0,
  val status:String
)
