package com.lantetor.sprinthub.driverapp.models.local

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils

/**
 * Data class for the profile entity
 * @param edition The edition of the profile
 * @param blindCountLimit The blind count limit of the profile
 * @param user The user embedded
 * @param timeSheet The time sheet embedded
 * @param vehicle The vehicle embedded
 * @param contact The contact entity
 * @param orderStatusType The order status type embedded
 * @param addressTypes The address types embedded
 * @param messageActions The message actions list
 * @param mobileAppVersions The mobile app versions items
 * @param orderTypes The order types
 * @param appSettings The app settings items
 * @param containers The containers items
 * @param userPreferences The user preferences items
 */
@Entity(tableName = "profileEnt", primaryKeys = ["user_id"])
data class ProfileEnt(
    val edition: String,
    @ColumnInfo(name = "blind_count_limit") val blindCountLimit: Int?,

    @SerializedName("user") @Embedded
    val user: UserEmb,

    @SerializedName("timeSheet") @Embedded
    var timeSheet: TimeSheetEmb?,

    @SerializedName("vehicle") @Embedded
    val vehicle: VehicleEmb?,

    @SerializedName("contact") @Embedded
    val contact: ContactEnt?,

    @SerializedName("orderStatusType")
    val orderStatusType: OrderStatusTypeEmb,

    @SerializedName("addressTypes")
    val addressTypes: List<AddressTypesEmb>,

    @SerializedName("messageActions")
    val messageActions: List<OrderStatusTypeItem>,

    @SerializedName("mobileAppVersions")
    val mobileAppVersions: Items<MobileAppVersionsItem>?,

    @SerializedName("orderTypes")
    val orderTypes: Items<OrderTypesItem>?,

    @SerializedName("appSettings")
    val appSettings: Items<AppSettingsItem>?,

    @SerializedName("containers")
    val containers: Items<ContainersItem>?,

    @SerializedName("userPreferences")
    val userPreferences: Items<UserPreferenceItem>?,
) {

    /**
     * True only when a time sheet exists and has no logout time yet; a missing time sheet counts
     * as clocked out.
     */
    val isClockedIn: Boolean
        get() = timeSheet.let { it != null && it.logoutTime == null }


    /**
     * Returns a clock-in request stamped with the current UTC time and time zone id, or null when
     * already clocked in, so a second clock-in is never built.
     */
    fun sendClockIn(context: Context): ClockReq? {
        return if (!isClockedIn) ClockReq(DateUtils.currentUtc(context), DateUtils.getTimeZoneId()) else null
    }


    /**
     * Reads the first app setting whose attribute matches, base64-decodes its value and parses the
     * result as JSON into T.
     */
    inline fun <reified T> currentSetting(attribute: String): T? {
        val decoded = StringUtils.base64DecodeString(
            appSettings?.items?.firstOrNull { it.attribute == attribute }?.value
        )
        // Yields null when the setting is absent or decoding gives null.
        return decoded?.let {
            // A malformed or mistyped JSON value yields null rather than throwing to the caller.
            try {
                Gson().fromJson(it, T::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
