package com.lantetor.sprinthub.driverapp.models.local

/**
 * An id of zero is used when the caller has none to supply.
 */
data class LoggerEnt(
  val id: Int,
  val tag: String,
  val message: String,
  val datetime: String
) {
  /**
   * Convenience constructor for new entries; passes id 0 for the primary constructor.
   */
  constructor(tag: String, message: String, datetime: String) :
    this(0, tag, message, datetime)
}
