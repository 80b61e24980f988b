/*
 * Groups titled name/value rows and derives whether the group's action stays hidden.
 */
package com.lantetor.sprinthub.driverapp.models.shared

/**
 * Titled group of name/value rows; the group's add action shows only when it is editable.
 */
data class GroupTitleWithAction(
    val title: String,
    val items: ArrayList<ItemNameWithValue>,
    val isEditable: Boolean = false
) {
    val isActionHidden get() = !isEditable
}
