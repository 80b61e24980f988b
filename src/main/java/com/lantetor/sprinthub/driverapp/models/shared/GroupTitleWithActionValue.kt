package com.lantetor.sprinthub.driverapp.models.shared

/**
 * Titled group of values, each with its own action.
 */
data class GroupTitleWithActionValue(
    val title: String,
    val items: List<ItemWithAction>
)
