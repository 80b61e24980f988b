/*
 * Pairs a text value with a callback that takes a string.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class ItemWithAction (
  var value: String,
  var callback: (String) -> Unit
)
