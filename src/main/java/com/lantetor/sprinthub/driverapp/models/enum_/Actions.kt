/*
 * Maps each action constant to the string kept in its value field.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class Actions (val value: String) {
    ACCEPT_DECLINE("actionDecline"),
    SHOW_DIALOG("showDialog"),
    ADD("add")
}
