/*
 * Defines three priority levels, with numbers rising from CRITICAL at 0 to OPTIONAL at 10.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class CachedPriorityType (val data: CachedPriorityData) {
    CRITICAL(CachedPriorityData(0, "CRITICAL")),
    IMPORTANT(CachedPriorityData(5, "IMPORTANT")),
    OPTIONAL( CachedPriorityData(10, "OPTIONAL"))
}
