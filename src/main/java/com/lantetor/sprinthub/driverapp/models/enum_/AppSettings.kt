/*
 * Names the application settings, each paired with the string key held in value. Code that matches
 * a setting must compare against value, because for several entries the enum name and the key text
 * differ.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class AppSettings (val value: String) {
    PROXIMITY_LOCK("ProximityLock"),
    BLIND_COUNT_LIMIT("BlindCountLimit"),
    SHOW_ORDER_INCIDENT("ShowOrderIncident"),
    POD_SIZE_LIMIT("PodSizeLimit"),
    POD_WIDTH_PIXEL("PodWidth"),
    SHOW_PICKED_UP_QTY("ShowPickedUpQty"),
    PROXIMITY_LOCK_SEND_PICKUP("ProximityLock_SendPickup"),
    LOCATION_SERVICE_UPDATE_INTERVAL("LocationServiceUpdateInterval"),
    /**
     * The key text differs from the constant name here, as it does for POD_WIDTH_PIXEL and
     * SEND_CACHE_DATA.
     */
    LOCATION_SERVICE_UPDATE_DISTANCE("DroidLocServiceUpdateDistance"),
    AUTO_LOG_OFF_DELAY("AutoLogOffDelay"),
    ACCEPT_ALL_WILL_CALL("AcceptAllWillCall"),
    TOKEN_REFRESH("TokenRefresh"),
    BATCH_REQUEST_ENABLED("BatchRequestEnabled"),
    ENABLE_ETA_LOCK_VALIDATION("EnableEtaLockValidation"),
    ENABLE_ETA_LOCK("EnableEtaLock"),
    SHOW_CALL_BUTTON("ShowCallButton"),
    ROUTE_ORDER_LOCK("RouteOrderLock"),
    CACHE_DATA_VALIDITY("CacheDataValidity"),
    SEND_CACHE_DATA("SendCacheDataEnabled"),
    SKIP_KNOCK_AND_TAG("SkipKnockAndTag"),
    SKIP_LOCK_BOX("SkipLockBox"),
    OBSOLETE_CLIENT_LIMIT("ObsoleteClientLimit"),
    NO_FLEET_LIMIT("NoFleetLimit")
}
