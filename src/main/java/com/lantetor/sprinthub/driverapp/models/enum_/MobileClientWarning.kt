/*
 * Pairs each client warning with the string code that identifies it.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class MobileClientWarning(val code: String) {
    OBSOLETE_CLIENT("ObsoleteClient"),
    NO_FLEET("NoFleet")
}
