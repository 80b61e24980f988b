/*
 * Builds the rows of a settings screen from a user profile, local preferences and a few
 * location-service constants. Server-side values are looked up in the profile's app settings by
 * attribute, decoded, then parsed by Gson into a Boolean or Int, each with its own default. Local
 * values come from SettingsPreferences and the Zebra printer list. Each value is wrapped in a
 * SettingsItemDetails, and numbers are turned into text with a singular or plural unit. The
 * profile's edition decides which rows are visible, and hidden rows are removed before the list is
 * returned.
 */
package com.lantetor.sprinthub.driverapp.models.shared

import android.content.Context

import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.UserPreference
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.screens.main.attachment.GalleryFragment
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ZebraUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService

import java.util.concurrent.TimeUnit

/**
 * One settings row: its title, optional description, sort order, and whether it is shown and
 * editable. data is untyped and mutable. settingItemList puts parsed Booleans and Ints, formatted
 * Strings, preference values or a printer entry that may be null into it, so readers must check
 * its type before use.
 */
data class SettingsItemDetails(
    val title: String,
    val description: String?,
    val sorOrder: Int,
    val isVisible: Boolean,
    val isEditable: Boolean,
    var data: Any?,
)

// App setting values are base64-encoded JSON; unparsable values are treated as missing.
fun settingItemList(context: Context, profile: ProfileEnt): ArrayList<SettingsItemDetails> {
    /**
     * Only the voice-notification and print-orientation values are read from local preferences;
     * every other value comes from the profile or service constants.
     */
    val preferences = SettingsPreferences.getInstance(context)
    /**
     * The check is true only when the edition equals the resource string. Rows whose isVisible is
     * isAntech appear only for that edition, and the two printer rows use !isAntech, so they
     * appear only outside it.
     */
    val isAntech = profile.edition == context.getString(R.string.edition_antech)

    val voiceNotifier = preferences.voiceNotificationEnabled

    /**
     * Every server setting follows the same chain. firstOrNull takes the first item with a
     * matching attribute and ignores later duplicates. A missing item, value or list carries null
     * through the safe calls. A decode that returns null, or a parse that throws, falls through to
     * the Elvis default.
     */
    val tmp = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.PROXIMITY_LOCK.value }
    val proximityLock = StringUtils.base64DecodeString(tmp?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp1 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.SHOW_ORDER_INCIDENT.value }
    val showIncident = StringUtils.base64DecodeString(tmp1?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp2 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.BLIND_COUNT_LIMIT.value }
    /**
     * For example, if the value decodes to "3" the limit is 3. If it decodes to "1.5", the Int
     * parse throws, the catch gives null, and the limit becomes 0.
     */
    val blindCount = StringUtils.base64DecodeString(tmp2?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    } ?: 0

    val tmp3 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.POD_SIZE_LIMIT.value }
    /**
     * The attachment size and width fall back to GalleryFragment's minimums instead of a fixed
     * literal.
     */
    val podSizeLimit = StringUtils.base64DecodeString(tmp3?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    } ?: GalleryFragment.minKilobyteSize

    val tmp4 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.POD_WIDTH_PIXEL.value }
    val podWidthPixel = StringUtils.base64DecodeString(tmp4?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    } ?: GalleryFragment.minPixelWidth

    /**
     * These two values are not configurable per profile; they are read from LocationUpdatesService
     * at call time.
     */
    val distanceInMeters = LocationUpdatesService.manualSmallestDisplacementMeters
    /**
     * The conversion truncates to whole seconds, so 5500 ms gives 5 and anything under 1000 ms
     * gives 0. Because the plural unit is used only when a value is above 1, both 0 and 1 get the
     * singular word.
     */
    val locationInterval = TimeUnit.MILLISECONDS.toSeconds(LocationUpdatesService.updateIntervalMilliseconds).toInt()

    val tmp5 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.ACCEPT_ALL_WILL_CALL.value }
    val autoAcceptWC = StringUtils.base64DecodeString(tmp5?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp6 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.TOKEN_REFRESH.value }
    /**
     * With no usable setting the token refresh is 60 minutes. This row joins number and unit with
     * a space, where the other numeric rows use a line break.
     */
    val tokenMinutes = StringUtils.base64DecodeString(tmp6?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    } ?: 60

    val tmp7 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.ENABLE_ETA_LOCK.value }
    val enableETALock = StringUtils.base64DecodeString(tmp7?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp8 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.ENABLE_ETA_LOCK_VALIDATION.value }
    val etaLockValidation = StringUtils.base64DecodeString(tmp8?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp9 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.SHOW_CALL_BUTTON.value }
    val showCallButton = StringUtils.base64DecodeString(tmp9?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp10 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.ROUTE_ORDER_LOCK.value }
    val routeOrderLock = StringUtils.base64DecodeString(tmp10?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    /**
     * A user preference, when present, overrides the server lock. For example, with no preference
     * and routeOrderLock true, skipOrder is false and the route-order row shows true. A preference
     * of true makes the row show false whatever the lock says.
     */
    val tmp11 = profile.userPreferences?.items?.firstOrNull { it.code == UserPreference.SKIP_ORDER.value }
    val skipOrder = tmp11?.value ?: !routeOrderLock

    val tmp12 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.CACHE_DATA_VALIDITY.value }
    val cacheDataValidity = StringUtils.base64DecodeString(tmp12?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    }

    val tmp13 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.SKIP_KNOCK_AND_TAG.value }
    val skipKnockAndTag = StringUtils.base64DecodeString(tmp13?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val tmp14 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.SKIP_LOCK_BOX.value }
    val skipLockBox = StringUtils.base64DecodeString(tmp14?.value)?.let {
        try { Gson().fromJson(it, Boolean::class.javaObjectType) } catch (e: Exception) { null }
    } ?: false

    val horizontalPrintOrientation = preferences.printerOrientation

    val tmp15 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.OBSOLETE_CLIENT_LIMIT.value }
    val obsoleteClientLimit = StringUtils.base64DecodeString(tmp15?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    } ?: 0

    /**
     * These two limits default to 0 and are stored as raw Ints, not formatted text.
     */
    val tmp16 = profile.appSettings?.items?.firstOrNull { it.attribute == AppSettings.NO_FLEET_LIMIT.value }
    val noFleetLimit = StringUtils.base64DecodeString(tmp16?.value)?.let {
        try { Gson().fromJson(it, Int::class.javaObjectType) } catch (e: Exception) { null }
    } ?: 0

    /**
     * The row holds the first printer marked connected, or null when none is.
     */
    val connectedPrinter = ZebraUtils.getPrinterList().firstOrNull { it.isConnected }

    /**
     * Every row has sort order 1 except proximity lock, which has 2. Only the voice, printer and
     * orientation rows are editable. The printer rows use fixed English text, while all others use
     * string resources.
     */
    val list = arrayListOf(
        SettingsItemDetails(
            context.getString(R.string.voice_notification),
            context.getString(R.string.voice_notification_desc),
            1, true, true, voiceNotifier
        ),
        SettingsItemDetails(
            "Connect to printer",
            "Connect to printer via bluetooth",
            1, !isAntech, true, connectedPrinter
        ),
        SettingsItemDetails(
            "Print horizontal orientation",
            "Horizontal orientation of the printed label or tag",
            1, !isAntech, true, horizontalPrintOrientation
        ),
        SettingsItemDetails(
            context.getString(R.string.proximity_lock),
            context.getString(R.string.proximity_lock_desc),
            2, true, false, proximityLock
        ),
        SettingsItemDetails(
            context.getString(R.string.show_incident_report),
            context.getString(R.string.show_incident_report_desc),
            1, isAntech, false, showIncident
        ),
        SettingsItemDetails(
            context.getString(R.string.blind_count_limit),
            context.getString(R.string.blind_count_limit_desc),
            1, isAntech, false, "$blindCount\n${if (blindCount > 1) context.getString(R.string.tries) else context.getString(R.string.try_word)}"
        ),
        SettingsItemDetails(
            context.getString(R.string.attachment_size_limit),
            context.getString(R.string.attachment_size_limit_desc),
            1, true, false, "$podSizeLimit\n${if (podSizeLimit > 1) context.getString(R.string.kilobytes) else context.getString(R.string.kilobyte)}"
        ),
        SettingsItemDetails(
            context.getString(R.string.attachment_resolution_limit),
            context.getString(R.string.attachment_resolution_limit_desc),
            1, true, false, "$podWidthPixel\n${if (podWidthPixel > 1) context.getString(R.string.pixels) else context.getString(R.string.pixel)}"
        ),
        SettingsItemDetails(
            context.getString(R.string.location_displacement),
            context.getString(R.string.location_displacement_desc),
            1, true, false, "$distanceInMeters\n${if (distanceInMeters > 1) context.getString(R.string.meters) else context.getString(R.string.meter)}"
        ),
        SettingsItemDetails(
            context.getString(R.string.location_interval),
            context.getString(R.string.location_interval_desc),
            1, true, false, "$locationInterval\n${if (locationInterval > 1) context.getString(R.string.seconds) else context.getString(R.string.second)}"
        ),
        SettingsItemDetails(
            context.getString(R.string.accept_will_call),
            context.getString(R.string.accept_will_call_desc),
            1, isAntech, false, autoAcceptWC
        ),
        SettingsItemDetails(
            context.getString(R.string.token_refresh),
            context.getString(R.string.token_refresh_desc),
            1, true, false, "$tokenMinutes ${if (tokenMinutes > 1) context.getString(R.string.minutes) else context.getString(R.string.minute)}"
        ),
        SettingsItemDetails(
            context.getString(R.string.eta_lock),
            context.getString(R.string.eta_lock_desc),
            1, true, false, enableETALock
        ),
        SettingsItemDetails(
            context.getString(R.string.eta_lock_validation),
            context.getString(R.string.eta_lock_validation_desc),
            1, true, false, etaLockValidation
        ),
        SettingsItemDetails(
            context.getString(R.string.show_call_button),
            context.getString(R.string.show_call_button_desc),
            1, true, false, showCallButton
        ),
        SettingsItemDetails(
            context.getString(R.string.route_order_lock),
            context.getString(R.string.route_order_lock_desc),
            1, true, false, !skipOrder
        ),
        SettingsItemDetails(
            context.getString(R.string.skip_knock_and_tag),
            context.getString(R.string.skip_knock_and_tag_desc),
            1, isAntech, false, skipKnockAndTag
        ),
        SettingsItemDetails(
            context.getString(R.string.skip_lockbox),
            context.getString(R.string.skip_lockbox_desc),
            1, isAntech, false, skipLockBox
        ),
        SettingsItemDetails(
            context.getString(R.string.obsolete_limit),
            context.getString(R.string.obsolete_limit_desc),
            1, true, false, obsoleteClientLimit
        ),
        SettingsItemDetails(
            context.getString(R.string.no_fleet_limit),
            context.getString(R.string.no_fleet_limit_desc),
            1, true, false, noFleetLimit
        )
    )

    /**
     * The filter keeps list order and drops the hidden rows, and the copy turns the result back
     * into an ArrayList to match the return type.
     */
    return ArrayList(list.filter { it.isVisible })
}
