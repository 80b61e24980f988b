package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.request.RoutePackage
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder
import java.util.concurrent.TimeUnit

/**
 * Per-route state kept under the "GetStopsPreferences" file; the whole file is cleared on force
 * logout.
 */
class GetStopsPreferences private constructor(context: Context) :
    BasePreferences(context, "GetStopsPreferences") {

    companion object : SingletonHolder<GetStopsPreferences, Context>(::GetStopsPreferences)

    enum class Key(val value: String) {
        GET_STOPS_TIME_MILLIS("getStopsTimeMillis"),
        ACTIVE_DELIVERY_PICKUP_SCREEN("activeDeliveryPickupScreen"),
        BLIND_COUNT_TRIES("blindCountTries"),
        BLIND_COUNT_CORRECT("blindCountCorrect"),
        EDIT_PICKED_UP_COUNT("editPickedUpCount"),
        FORCE_REFRESH_MESSAGE("forceRefreshMessage"),
        DELIVERY_COMPLETED("deliveryCompleted"),
        LAST_ROUTE_PICKUP_COMPLETED("lastRoutePickupCompleted"),
        NO_ROUTE_TIME_MILLIS("noRouteTimeMillis"),
        ROUTE_TYPE("routeType"),
        BLIND_COUNT_PACKAGES("blindCountPackages")
    }

    /**
     * Returns null when nothing was stored or the stored value was removed by passing null to
     * setBlindCountPackages.
     */
    fun getBlindCountPackages(): List<RoutePackage>? {
        val packagesString = getPref().getString(Key.BLIND_COUNT_PACKAGES.value, null)
        return packagesString?.let {
            // The anonymous TypeToken keeps the generic element type so Gson builds RoutePackage
            // objects, not maps.
            Gson().fromJson<List<RoutePackage>>(it, object : TypeToken<List<RoutePackage>>() {}.type)
        }
    }

    /**
     * A null list goes through saveNullString, so a later read gives null instead of stale
     * packages.
     */
    fun setBlindCountPackages(packages: List<RoutePackage>?) {
        packages?.let {
            saveString(Key.BLIND_COUNT_PACKAGES.value, Gson().toJson(it))
        } ?: saveNullString(Key.BLIND_COUNT_PACKAGES.value, null)
    }

    fun getBlindCountCorrect(): Boolean {
        return getPref().getBoolean(Key.BLIND_COUNT_CORRECT.value, false)
    }

    fun setBlindCountCorrect(isCorrect: Boolean) {
        saveBoolean(Key.BLIND_COUNT_CORRECT.value, isCorrect)
    }

    fun getBlindCountTries(): Int {
        return getPref().getInt(Key.BLIND_COUNT_TRIES.value, 0)
    }

    fun setBlindCountTries(tries: Int) {
        saveInt(Key.BLIND_COUNT_TRIES.value, tries)
    }

    fun getGetStopsTimeMillis(): Long {
        return getPref().getLong(Key.GET_STOPS_TIME_MILLIS.value, 0)
    }

    fun setGetStopsTimeMillis(millis: Long) {
        saveLong(Key.GET_STOPS_TIME_MILLIS.value, millis)
    }

    fun getActiveDeliveryPickupScreen(): Boolean {
        return getPref().getBoolean(Key.ACTIVE_DELIVERY_PICKUP_SCREEN.value, false)
    }

    fun setActiveDeliveryPickupScreen(activeScreen: Boolean) {
        saveBoolean(Key.ACTIVE_DELIVERY_PICKUP_SCREEN.value, activeScreen)
    }

    fun getEditPickedUpCount(): Int {
        // The default is 1, not 0, unlike the other counters here.
        return getPref().getInt(Key.EDIT_PICKED_UP_COUNT.value, 1)
    }

    fun setEditPickedUpCount(count: Int) {
        saveInt(Key.EDIT_PICKED_UP_COUNT.value, count)
    }

    fun getDeliveryCompleted(): Boolean {
        return getPref().getBoolean(Key.DELIVERY_COMPLETED.value, false)
    }

    fun setDeliveryCompleted(complete: Boolean) {
        saveBoolean(Key.DELIVERY_COMPLETED.value, complete)
    }

    fun getLastRoutePickupCompleted(): Int {
        return getPref().getInt(Key.LAST_ROUTE_PICKUP_COMPLETED.value, 0)
    }

    fun setLastRoutePickupCompleted(completed: Int) {
        saveInt(Key.LAST_ROUTE_PICKUP_COMPLETED.value, completed)
    }

    fun getNoRouteTimeMillis(): Long {
        return getPref().getLong(Key.NO_ROUTE_TIME_MILLIS.value, 0)
    }

    fun setNoRouteTimeMillis(time: Long) {
        saveLong(Key.NO_ROUTE_TIME_MILLIS.value, time)
    }

    fun getRouteType(): String? {
        // The default is the empty string, so this returns null only if a null was actually
        // stored.
        return getPref().getString(Key.ROUTE_TYPE.value, "")
    }

    fun setRouteType(type: String?) {
        saveString(Key.ROUTE_TYPE.value, type)
    }

    fun getForceRefreshMessage(): String? {
        return getPref().getString(Key.FORCE_REFRESH_MESSAGE.value, null)
    }

    fun setForceRefreshMessage(message: String?) {
        saveNullString(Key.FORCE_REFRESH_MESSAGE.value, message)
    }

    /**
     * Stores the message first, so needRefresh reports it whatever the fetch time is.
     */
    fun routeCompleted(message: String) {
        setForceRefreshMessage(message)
        setDeliveryCompleted(true)
    }

    /**
     * A stored force-refresh message always wins. Otherwise this is null while the last fetch is
     * under five minutes old, and the empty_str resource after that. A fetch time of 0 counts as
     * stale.
     */
    fun needRefresh(c: Context) : String? {
        return getForceRefreshMessage() ?: if ((System.currentTimeMillis() - getGetStopsTimeMillis()) < TimeUnit.MINUTES.toMillis(5)) null else c.getString(R.string.empty_str)
    }

}
