/*
 * Room row in the cachingRequestEnt table for one stored request: endpoint, body, token, request
 * code, priority and timestamps. setUserIdAndCachedPriority sets the user and may override the
 * priority. toSendCacheDataReq then turns the row into a CacheRequestReq named after the matching
 * CachedSettingsType. Call them in that order, because for SetStatusForOrders the priority decides
 * which api name is sent.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.request.CacheRequestReq

/**
 * Each row has id 0 until Room inserts it and assigns the generated key; dateCompleted stays null
 * and flag stays 0 unless something sets them.
 */
@Entity(tableName = "cachingRequestEnt")
data class CachingRequestEnt (
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "end_point") val endPoint: String,
    @ColumnInfo(name = "data_body") val dataBody: String,
    @ColumnInfo(name = "date_created") val dateCreated: Long,
    @ColumnInfo(name = "date_completed") var dateCompleted: Long? = null,
    @ColumnInfo(name = "update_route") var updateRoute: Boolean = false,
    @ColumnInfo(name = "priority_number") var priorityNumber: Int,
    @ColumnInfo(name = "user_id") var userId: Int? = null,
    @ColumnInfo(name = "access_token") val accessToken: String,
    @ColumnInfo(name = "api_request_code") val apiRequestCode: String,
    var flag: Int = 0
) {
    /**
     * Changes this instance in place and returns the same instance, so calls can be chained.
     */
    fun setUserIdAndCachedPriority(id: Int, cachedSettings: List<CachedRequestSettingsEnt>): CachingRequestEnt {
        this.userId = id
        // Uses the priority of the first settings entry whose apiRequestCode matches; with no
        // match or an empty list, the current priority is kept.
        this.priorityNumber = cachedSettings.find { it.apiRequestCode == this.apiRequestCode }?.priority ?: this.priorityNumber
        return this
    }

    fun toSendCacheDataReq(): CacheRequestReq {
        // Each known endpoint maps to the name of its enum constant; an endpoint that matches none
        // of them gives an empty api string.
        val endPoint = when (endPoint) {
            CachedSettingsType.AddMultipleOrderStatusAttachment.data.endPoint -> CachedSettingsType.AddMultipleOrderStatusAttachment.name
            CachedSettingsType.BatchCreateVehicleLocation.data.endPoint -> CachedSettingsType.BatchCreateVehicleLocation.name
            CachedSettingsType.ClockIn.data.endPoint -> CachedSettingsType.ClockIn.name
            CachedSettingsType.CreateDriverOrderIncident.data.endPoint -> CachedSettingsType.CreateDriverOrderIncident.name
            CachedSettingsType.CreateLaboratoryPickup.data.endPoint -> CachedSettingsType.CreateLaboratoryPickup.name
            CachedSettingsType.CreateUserEvent.data.endPoint -> CachedSettingsType.CreateUserEvent.name
            CachedSettingsType.CreateVehicleLocation.data.endPoint -> CachedSettingsType.CreateVehicleLocation.name
            CachedSettingsType.GenerateEtaErrorCode.data.endPoint -> CachedSettingsType.GenerateEtaErrorCode.name
            CachedSettingsType.GenerateHandoffValidationCode.data.endPoint -> CachedSettingsType.GenerateHandoffValidationCode.name
            CachedSettingsType.GenerateProximityCode.data.endPoint -> CachedSettingsType.GenerateProximityCode.name
            CachedSettingsType.SaveChecklist.data.endPoint -> CachedSettingsType.SaveChecklist.name
            CachedSettingsType.SetClinicNoteRead.data.endPoint -> CachedSettingsType.SetClinicNoteRead.name
            CachedSettingsType.SetContainersForDestination.data.endPoint -> CachedSettingsType.SetContainersForDestination.name
            CachedSettingsType.SetFirebaseToken.data.endPoint -> CachedSettingsType.SetFirebaseToken.name
            CachedSettingsType.SetStartTime.data.endPoint -> CachedSettingsType.SetStartTime.name
            // Only a priority equal to the CRITICAL priority keeps the SetStatusForOrders name;
            // any other priority sends the same endpoint as SetStatusForOrdersTransit.
            CachedSettingsType.SetStatusForOrders.data.endPoint -> if(priorityNumber == CachedPriorityType.CRITICAL.data.priority) CachedSettingsType.SetStatusForOrders.name else "SetStatusForOrdersTransit"
            else -> ""
        }

        // The stored body is passed on unchanged as the parameters string.
        return CacheRequestReq(
            api = endPoint,
            parameters = dataBody
        )
    }

}
