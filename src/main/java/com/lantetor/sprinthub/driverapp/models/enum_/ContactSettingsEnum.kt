/*
 * Maps each contact setting constant to its string key held in value.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class ContactSettingsEnum (val value: String){
    PERFORM_BLIND_COUNT("PerformBlindCount"),
    IS_DROP_OFF("IsDropOff"),
    ETA_LOCK("EtaLock"),
    STOP_TYPE("StopType")
}
