/*
 * Response wrapper whose nested incident type may be absent.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class IncidentTypeRes(
        val incidentType: IncidentTypeItem?
)
