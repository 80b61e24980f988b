package com.lantetor.sprinthub.driverapp.models.local

/**
 * A null logoutTime stands for a session that has no logout recorded.
 */
data class TimeSheetEmb(
    val id: Int,
    val loginTime: String,
    val logoutTime: String?
)
