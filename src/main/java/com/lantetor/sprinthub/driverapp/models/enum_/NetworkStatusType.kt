/*
 * Defines three connectivity states, each with a code and a title and subtitle for the user. The
 * codes follow the onLost, onUnavailable and onAvailable names of Android network callbacks. The
 * two offline states carry the same subtitle and differ only in code and title.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class NetworkStatusType (val data: NetworkStatus) {
    ON_LOST(NetworkStatus(
        code = "onLost",
        title = "Your device is offline and is not connected to the internet!",
        subtitle = "All data will be cached on your device until you are back online."
    )),
    ON_UNAVAILABLE(NetworkStatus(
        code = "onUnavailable",
        title = "Your device is offline and cannot find a stable connection of the internet!",
        subtitle = "All data will be cached on your device until you are back online."
    )),
    ON_AVAILABLE(NetworkStatus(
        code = "onAvailable",
        title = "Your device is online",
        subtitle = "All data will be sent to the server."
    ))
}
