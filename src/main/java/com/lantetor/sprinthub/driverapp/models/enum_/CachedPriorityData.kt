/*
 * Holds a numeric priority together with its text label, as used by CachedPriorityType.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class  CachedPriorityData (
    val priority: Int,
    val type: String
)
