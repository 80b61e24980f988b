/*
 * Mutable name and text value pair, with an editable flag that defaults to false.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class ItemNameWithValue(
  var name: String,
  var value: String,
  var isEditable: Boolean = false
)
