/*
 * Names three destination groupings, each with a lower camel case key.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class DestinationType (val value: String) {
    DESTINATIONS("destinations"),
    FOR_CONFIRMATION("forConfirmation"),
    CANCELLED("cancelled")
}
