/*
 * Address type embedded by Room under the address_type_name column.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

data class AddressTypeEmb(
    @ColumnInfo(name = "address_type_name") val name: String
)
