/*
 * Lets Room store dates and nested objects in single columns. Dates become epoch-millisecond
 * longs, and every other type here is written as a JSON string with Gson and parsed back. Room
 * picks a method by matching its parameter and return types to a field's declared type, so each
 * to-column method needs a matching from-column partner. Generic types are read through TypeToken
 * subclasses, because a plain class literal loses type arguments such as a List's element type.
 */
package com.lantetor.sprinthub.driverapp.models.db.utils

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantetor.sprinthub.driverapp.models.local.AddressTypesEmb
import com.lantetor.sprinthub.driverapp.models.local.AppSettingsItem
import com.lantetor.sprinthub.driverapp.models.local.ContactEnt
import com.lantetor.sprinthub.driverapp.models.local.ContactSettings
import com.lantetor.sprinthub.driverapp.models.local.ContainersItem
import com.lantetor.sprinthub.driverapp.models.local.DestinationContainer
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.local.MobileAppVersionsItem
import com.lantetor.sprinthub.driverapp.models.local.OrderStatusTypeEmb
import com.lantetor.sprinthub.driverapp.models.local.OrderStatusTypeItem
import com.lantetor.sprinthub.driverapp.models.local.OrderTypesItem
import com.lantetor.sprinthub.driverapp.models.local.RouteTypeEmbedded
import com.lantetor.sprinthub.driverapp.models.local.UserPreferenceItem
import java.util.Date

class Converters {

    /**
     * Null stays null in both directions. For example, 1000L becomes the Date one second after the
     * epoch, and dateToTimestamp turns that Date back into 1000.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    // OrderStatusTypeItem Converter
    @TypeConverter
    fun fromStringOrderStatusType(value: String): List<OrderStatusTypeItem> {
        // The anonymous TypeToken subclass keeps ArrayList<OrderStatusTypeItem> at runtime, so
        // Gson builds OrderStatusTypeItem objects rather than generic maps.
        val listType = object : TypeToken<ArrayList<OrderStatusTypeItem>>() {}.type
        return Gson().fromJson(value, listType)
    }

    /**
     * This pair and the OrderStatusTypeEmb and AddressTypesEmb pairs take and return non-null
     * types, so unlike the converters from toOrderTypesItem onward they have no null
     * short-circuit.
     */
    @TypeConverter
    fun fromArrayOrderStatusType(value: List<OrderStatusTypeItem>): String {
        return Gson().toJson(value)
    }

    // OrderStatusTypeEmb Converter
    @TypeConverter
    fun fromStringGetProfileOrderStatusType(value: String): OrderStatusTypeEmb {
        // A class literal is enough here because OrderStatusTypeEmb has no type arguments to keep.
        return Gson().fromJson(value, OrderStatusTypeEmb::class.java)
    }

    @TypeConverter
    fun fromArrayGetProfileOrderStatusType(value: OrderStatusTypeEmb): String {
        return Gson().toJson(value)
    }

    // AddressTypesEmb Converter
    @TypeConverter
    fun fromStringAddressTypes(value: String): List<AddressTypesEmb> {
        val listType = object : TypeToken<ArrayList<AddressTypesEmb>>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromArrayAddressTypes(value: List<AddressTypesEmb>): String {
        return Gson().toJson(value)
    }

    // OrderTypesItem Converters
    @TypeConverter
    fun toOrderTypesItem(value: String?): Items<OrderTypesItem>? {
        val objectType = object : TypeToken<Items<OrderTypesItem>>() {}.type
        // The let block skips Gson when the column is null, so a null column gives a null Items,
        // and each nullable converter below follows the same pattern in both directions.
        return value?.let { Gson().fromJson<Items<OrderTypesItem>>(value, objectType) }
    }

    @TypeConverter
    fun fromOrderTypesItem(value: Items<OrderTypesItem>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // MobileAppVersionsItem Converters
    @TypeConverter
    fun toMobileAppVersionsItem(value: String?): Items<MobileAppVersionsItem>? {
        val objectType = object : TypeToken<Items<MobileAppVersionsItem>>() {}.type
        return value?.let { Gson().fromJson<Items<MobileAppVersionsItem>>(value, objectType) }
    }

    @TypeConverter
    fun fromMobileAppVersionsItem(value: Items<MobileAppVersionsItem>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // AppSettingsItem Converters
    @TypeConverter
    fun toAppSettingsItem(value: String?): Items<AppSettingsItem>? {
        val objectType = object : TypeToken<Items<AppSettingsItem>>() {}.type
        return value?.let { Gson().fromJson<Items<AppSettingsItem>>(value, objectType) }
    }

    @TypeConverter
    fun fromAppSettingsItem(value: Items<AppSettingsItem>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // phoneNumbers: List<String> Converters
    @TypeConverter
    fun toPhoneNumbersString(value: String?): List<String>? {
        // For example, the column text ["1","2"] becomes a two-element list, and
        // fromPhoneNumberString writes that list back as the same JSON array.
        val objectType = object : TypeToken<List<String>>() {}.type
        return value?.let { Gson().fromJson<List<String>>(value, objectType) }
    }

    @TypeConverter
    fun fromPhoneNumberString(value: List<String>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // ContactSettings Converter
    @TypeConverter
    fun fromContactSettingsList(value: List<ContactSettings>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    @TypeConverter
    fun toContactSettingsList(value: String?): List<ContactSettings>? {
        val objectType = object : TypeToken<List<ContactSettings>>() {}.type
        return value?.let { Gson().fromJson<List<ContactSettings>>(value, objectType) }
    }

    // ContainersItem Converters
    @TypeConverter
    fun toContainersItem(value: String?): Items<ContainersItem>? {
        val objectType = object : TypeToken<Items<ContainersItem>>() {}.type
        return value?.let { Gson().fromJson<Items<ContainersItem>>(value, objectType) }
    }

    @TypeConverter
    fun fromContainersItem(value: Items<ContainersItem>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // ContainersItem Converters
    @TypeConverter
    fun toContainersList(value: String?): List<ContainersItem>? {
        // This List form and the Items form above both hold ContainersItem, but they are different
        // Kotlin types, so Room chooses between them by the field's declared type.
        val objectType = object : TypeToken<List<ContainersItem>>() {}.type
        return value?.let { Gson().fromJson<List<ContainersItem>>(value, objectType) }
    }


    @TypeConverter
    fun fromContainersList(value: List<ContainersItem>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // DestinationContainer Converters
    @TypeConverter
    fun fromDestinationContainerList(value: List<DestinationContainer>?): String? {
        return value?.let { Gson().toJson(value) }
    }

    @TypeConverter
    fun toDestinationContainerList(value: String?): List<DestinationContainer>? {
        val objectType = object : TypeToken<List<DestinationContainer>>() {}.type
        return value?.let { Gson().fromJson<List<DestinationContainer>>(value, objectType) }
    }

    // RouteTypeEmbedded Converters
    @TypeConverter
    fun toRouteType(value: String?): RouteTypeEmbedded? {
        // RouteTypeEmbedded takes no type arguments, so this TypeToken gives the same type a class
        // literal would.
        val objectType = object : TypeToken<RouteTypeEmbedded>() {}.type
        return value?.let { Gson().fromJson<RouteTypeEmbedded>(value, objectType) }
    }

    @TypeConverter
    fun fromRouteType(value: RouteTypeEmbedded?): String? {
        return value?.let { Gson().toJson(value) }
    }

    // ContactEnt Converters
    @TypeConverter
    fun fromContacts(value: ContactEnt?): String? {
        return value?.let { Gson().toJson(value) }
    }

    @TypeConverter
    fun toContacts(value: String?): ContactEnt? {
        // ContactEnt is also registered as an entity table in DriveDb, but here it is stored whole
        // as JSON inside another row's column.
        val objectType = object : TypeToken<ContactEnt>() {}.type
        return value?.let { Gson().fromJson<ContactEnt>(value, objectType) }
    }

    // UserPreferenceItem Converters
    @TypeConverter
    fun toUserPreferenceItem(value: String?): Items<UserPreferenceItem>? {
        val objectType = object : TypeToken<Items<UserPreferenceItem>>() {}.type
        return value?.let { Gson().fromJson<Items<UserPreferenceItem>>(value, objectType) }
    }

    /**
     * Pairs with toUserPreferenceItem, which parses the JSON written here back into an Items.
     */
    @TypeConverter
    fun fromUserPreferenceItem(value: Items<UserPreferenceItem>?): String? {
        return value?.let { Gson().toJson(value) }
    }
}
