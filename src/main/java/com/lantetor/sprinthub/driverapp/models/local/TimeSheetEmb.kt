/*
 * Time sheet id with login and logout times kept as strings; logoutTime may be null.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

data class TimeSheetEmb(
    @ColumnInfo(name = "time_sheet_id") val id: Int,
    @ColumnInfo(name = "login_time") val loginTime: String,
    @ColumnInfo(name = "logout_time") val logoutTime: String?
)
