/*
 * Room row in the contactEnt table for a contact linked to a destination or order. The address and
 * company columns are embedded, and Gson names are given for the address, company, phone-number
 * and settings fields. getTitle builds the display name: the company name for one edition,
 * otherwise first and last name. When the first name is missing, it falls back to the contact of
 * the matching destination in the shared RouteFragment.route.
 */
package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment

@Entity(tableName = "contactEnt")
data class ContactEnt (
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "contact_id") var id: Int,
    @ColumnInfo(name = "contact_destination_id") var destinationId: Int?,
    @ColumnInfo(name = "contact_order_id") var orderId: Int?,
    @ColumnInfo(name = "first_name") val firstName: String?,
    @ColumnInfo(name = "last_name") var lastName: String?,
    @SerializedName("address") @Embedded val address: AddressEmb,
    @SerializedName("company") @Embedded val company: CompanyEmb?,
    @SerializedName("phoneNumbers") var phoneNumbers: List<String>?,
    @SerializedName("settings") var settings: List<ContactSettings>?,
) {
    // Hash only over address, company and name fields
    override fun hashCode(): Int {
        // Standard 31-multiplier combination in which nulls count as 0. These fields are a subset
        // of those the data-class equals compares, so equal contacts still hash equally.
        var result = address.hashCode()
        result = 31 * result + (company?.hashCode() ?: 0)
        result = 31 * result + (firstName?.hashCode() ?: 0)
        result = 31 * result + (lastName?.hashCode() ?: 0)
        return result
    }

    fun getTitle(context: Context, edition: String?): String {
        // The edition is compared with the edition_antech string resource; a null edition takes
        // the name branch.
        return if(edition == context.getString(R.string.edition_antech))
            company?.name ?: context.getString(R.string.unnamed)
        else firstName?.let {
                // A missing lastName is replaced by the empty_str resource, so the title still
                // fills the str_space_str pattern.
                String.format(context.getString(R.string.str_space_str), it, lastName ?: context.getString(R.string.empty_str)) }
            ?: run {
                // Reached only when firstName is null, so the formatted result here takes the
                // first name of the route destination's contact; otherwise the result is the unnamed text.
                if(RouteFragment.route?.destinations?.any { it.id == destinationId } == true)
                    if(RouteFragment.route?.destinations?.find { it.id == destinationId }?.contact?.firstName != null)
                        String.format(context.getString(R.string.str_space_str), RouteFragment.route?.destinations?.find { it.id == destinationId }?.contact?.firstName, lastName ?: context.getString(R.string.empty_str))
                    else context.getString(R.string.unnamed)
                else context.getString(R.string.unnamed)
            }
    }
}
