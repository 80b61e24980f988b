/*
 * Embedded company name, stored in its owner's row as company_name.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

data class CompanyEmb(
    @ColumnInfo(name = "company_name") val name: String
)
