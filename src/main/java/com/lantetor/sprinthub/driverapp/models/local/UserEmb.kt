/*
 * User id, name, surname and optional phone number, with helpers that build display names from
 * string resources.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo

import com.lantetor.sprinthub.driverapp.R

data class UserEmb(
    @ColumnInfo(name = "user_id") val id: Int,
    @ColumnInfo(name = "user_name") val name: String,
    val surname: String,
    val phoneNumber: String?
)
{
    /**
     * Fills the str_space_str resource with name first, then surname.
     */
    fun fullName(context: Context): String = String.format(context.getString(R.string.str_space_str), name, surname)

    /**
     * Reuses fullName, passing it first and the numeric id second into str_dash_str.
     */
    fun fullNameWithId(context: Context): String = String.format(context.getString(R.string.str_dash_str), fullName(context), id)
}
