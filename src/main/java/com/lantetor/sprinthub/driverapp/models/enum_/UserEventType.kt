/*
 * Lists user event kinds, each carrying its own string value.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class UserEventType(val value: String) {
    RECEIVE_WILL_CALL("RECEIVE_WILL_CALL"),
    VIEW_WILL_CALL("VIEW_WILL_CALL"),
    /**
     * Unlike the other constants, this value's casing does not match the constant name.
     */
    BLIND_COUNT_FAIL("BlindCountFail"),
    LOCATION_ENABLED("LOCATION_ENABLED"),
    NETWORK_CONNECTED("NETWORK_CONNECTED")
}
