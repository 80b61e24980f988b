/*
 * Wraps the list of checklist items returned in one response.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class GetChecklistRes(
        val items: List<GetChecklistItems>
)
