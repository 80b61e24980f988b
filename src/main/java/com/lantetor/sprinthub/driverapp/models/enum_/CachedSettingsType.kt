/*
 * Lists the server calls that can be cached and binds each constant to an API path, a request code
 * and one of the three CachedPriorityType levels. priorityType points at the data object of the
 * chosen level, so all entries at the same level hold the same CachedPriorityData instance. Most
 * paths and request codes appear once, but a few constants share a path or a code. A lookup by
 * endpoint or by requestCode can therefore return more than one match, and only the constant
 * itself picks out a single entry.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class CachedSettingsType (val data: CachedSettingsData) {
    AddMultipleOrderStatusAttachment(CachedSettingsData(
        endPoint = "/api/services/app/Order/AddMultipleOrderStatusAttachment",
        requestCode = "AddMultipleOrderStatusAttachment",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    /**
     * BatchCreateVehicleLocation and CreateVehicleLocation share the OPTIONAL level but have
     * separate paths and request codes.
     */
    BatchCreateVehicleLocation(CachedSettingsData(
        endPoint = "/api/services/app/VehicleLog/BatchCreateVehicleLocation",
        requestCode = "BatchCreateVehicleLocation",
        priorityType = CachedPriorityType.OPTIONAL.data
    )),
    ClockIn(CachedSettingsData(
        endPoint = "/api/services/app/EmployeeTimeSheet/ClockIn",
        requestCode = "ClockIn",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    CreateDriverOrderIncident(CachedSettingsData(
        endPoint = "/api/services/app/OrderIncidents/CreateDriverOrderIncident",
        requestCode = "CreateDriverOrderIncident",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    /**
     * CRITICAL, like SaveChecklist, SetContainersForDestination, SetStartTime and
     * SetStatusForOrders. These five are the only entries at priority 0, while four are OPTIONAL
     * and nine IMPORTANT.
     */
    CreateLaboratoryPickup(CachedSettingsData(
        endPoint = "/api/services/app/LaboratoryPickup/CreateLaboratoryPickup",
        requestCode = "CreateLaboratoryPickup",
        priorityType = CachedPriorityType.CRITICAL.data
    )),
    CreateUserEvent(CachedSettingsData(
        endPoint = "/api/services/app/UserEvent/Create",
        requestCode = "CreateUserEvent",
        priorityType = CachedPriorityType.OPTIONAL.data
    )),
    /**
     * Same path and requestCode as CreateUserEvent. Only the priority differs, IMPORTANT here
     * against OPTIONAL there, so the request code alone cannot tell the two apart.
     */
    CreateUserEventImportant(CachedSettingsData(
        endPoint = "/api/services/app/UserEvent/Create",
        requestCode = "CreateUserEvent",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    CreateVehicleLocation(CachedSettingsData(
        endPoint = "/api/services/app/VehicleLog/CreateVehicleLocation",
        requestCode = "CreateVehicleLocation",
        priorityType = CachedPriorityType.OPTIONAL.data
    )),
    GenerateEtaErrorCode(CachedSettingsData(
        endPoint = "/api/services/app/Order/GenerateEtaErrorCode",
        requestCode = "GenerateEtaErrorCode",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    GenerateHandoffValidationCode(CachedSettingsData(
        endPoint = "/api/services/app/Order/GenerateHandoffValidationCode",
        requestCode = "GenerateHandoffValidationCode",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    GenerateProximityCode(CachedSettingsData(
        endPoint = "/api/services/app/Order/GenerateProximityCode",
        requestCode = "GenerateProximityCode",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    SaveChecklist(CachedSettingsData(
        endPoint = "/api/services/app/Vehicle/SaveChecklist",
        requestCode = "SaveChecklist",
        priorityType = CachedPriorityType.CRITICAL.data
    )),
    SetClinicNoteRead(CachedSettingsData(
        endPoint = "/api/services/app/Order/SetClinicNoteRead",
        requestCode = "SetClinicNoteRead",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    SetContainersForDestination(CachedSettingsData(
        endPoint = "/api/services/app/Route/SetContainersForDestination",
        requestCode = "SetContainersForDestination",
        priorityType = CachedPriorityType.CRITICAL.data
    )),
    SetFirebaseToken(CachedSettingsData(
        endPoint = "/api/services/app/DriverClient/SetFirebaseToken",
        requestCode = "SetFirebaseToken",
        priorityType = CachedPriorityType.IMPORTANT.data
    )),
    SetStartTime(CachedSettingsData(
        endPoint = "/api/services/app/Route/SetStartTime",
        requestCode = "SetStartTime",
        priorityType = CachedPriorityType.CRITICAL.data
    )),
    SetStatusForOrders(CachedSettingsData(
        endPoint = "/api/services/app/Order/SetStatusForOrders",
        requestCode = "SetStatusForOrders",
        priorityType = CachedPriorityType.CRITICAL.data
    )),
    /**
     * Shares the SetStatusForOrders path but has its own request code and OPTIONAL priority
     * instead of CRITICAL, so the same endpoint is cached at two levels.
     */
    SetStatusForOrdersTransit(CachedSettingsData(
        endPoint = "/api/services/app/Order/SetStatusForOrders",
        requestCode = "SetStatusForOrders_Transit",
        priorityType = CachedPriorityType.OPTIONAL.data
    ))
}
