package com.lantetor.sprinthub.driverapp.models.shared

import android.graphics.drawable.Drawable

/**
 * Defaults give a regular, inactive, enabled entry with a fragment; order and icon must be
 * supplied.
 */
data class MenuItemDetails (
  var id: Int,
  var title: String,
  var icon: Drawable,
  var type: MenuItemType = MenuItemType.REGULAR,
  var order: Int,
  var isActive: Boolean = false,
  var subtitle: String? = null,
  var isEnabled: Boolean = true,
  var hasFragment: Boolean = true
)
