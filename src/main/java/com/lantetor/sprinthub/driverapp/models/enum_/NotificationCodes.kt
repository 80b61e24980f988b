/*
 * Holds one notification code whose value matches its constant name.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class NotificationCodes (val value: String) {
    DRIVERAPPSMS("DRIVERAPPSMS")
}
