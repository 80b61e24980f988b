/*
 * Persists route and stop-fetch state for the driver app in one named preferences store, reached
 * through a single shared instance from the companion SingletonHolder. Each property reads
 * straight from pref with a fixed default and writes through the base class save helpers, so the
 * values survive restarts. The blind-count package list is stored as Gson JSON. routeCompleted and
 * needRefresh work as a pair: the first records a refresh message and marks the delivery done, and
 * the second returns that message or decides from getStopsTimeMillis whether the stops are stale.
 */
package com.lantetor.sprinthub.driverapp.utils.preferences

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.request.RoutePackage
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder
import java.util.concurrent.TimeUnit

class GetStopsPreferences private constructor(context: Context) :
    BasePreferences(context, "GetStopsPreferences") {

    companion object : SingletonHolder<GetStopsPreferences, Context>(::GetStopsPreferences)

    /**
     * The value strings are the stored key names, so changing one leaves data saved under the old
     * name unreadable by these accessors.
     */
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
     * Returns null when nothing was stored or the stored value was removed by assigning null to
     * blindCountPackages.
     */
    var blindCountPackages: List<RoutePackage>?
        get() {
            val packagesString = pref.getString(Key.BLIND_COUNT_PACKAGES.value, null)
            return packagesString?.let {
                // The anonymous TypeToken keeps the List<RoutePackage> element type at runtime, so
                // Gson builds RoutePackage objects instead of generic maps.
                Gson().fromJson<List<RoutePackage>>(it, object : TypeToken<List<RoutePackage>>() {}.type)
            }
        }

        set(packages) {
            // A non-null list is serialized to JSON, while null is handed to saveNullString
            // instead.
            packages?.let {
                saveString(Key.BLIND_COUNT_PACKAGES.value, Gson().toJson(it))
            } ?: saveNullString(Key.BLIND_COUNT_PACKAGES.value, null)
        }

    var blindCountCorrect: Boolean
        get() {
            return pref.getBoolean(Key.BLIND_COUNT_CORRECT.value, false)
        }

        set(isCorrect) {
            saveBoolean(Key.BLIND_COUNT_CORRECT.value, isCorrect)
        }

    var blindCountTries: Int
        get() {
            return pref.getInt(Key.BLIND_COUNT_TRIES.value, 0)
        }

        set(tries) {
            saveInt(Key.BLIND_COUNT_TRIES.value, tries)
        }

    var getStopsTimeMillis: Long
        get() {
            return pref.getLong(Key.GET_STOPS_TIME_MILLIS.value, 0)
        }

        set(millis) {
            saveLong(Key.GET_STOPS_TIME_MILLIS.value, millis)
        }

    var activeDeliveryPickupScreen: Boolean
        get() {
            return pref.getBoolean(Key.ACTIVE_DELIVERY_PICKUP_SCREEN.value, false)
        }

        set(activeScreen) {
            saveBoolean(Key.ACTIVE_DELIVERY_PICKUP_SCREEN.value, activeScreen)
        }

    var editPickedUpCount: Int
        get() {
            // Defaults to 1, not 0, when nothing has been stored.
            return pref.getInt(Key.EDIT_PICKED_UP_COUNT.value, 1)
        }

        set(count) {
            saveInt(Key.EDIT_PICKED_UP_COUNT.value, count)
        }

    var deliveryCompleted: Boolean
        get() {
            return pref.getBoolean(Key.DELIVERY_COMPLETED.value, false)
        }

        set(complete) {
            saveBoolean(Key.DELIVERY_COMPLETED.value, complete)
        }

    fun getLastRoutePickupCompleted(): Int {
        return pref.getInt(Key.LAST_ROUTE_PICKUP_COMPLETED.value, 0)
    }

    fun setLastRoutePickupCompleted(completed: Int) {
        saveInt(Key.LAST_ROUTE_PICKUP_COMPLETED.value, completed)
    }

    var noRouteTimeMillis: Long
        get() {
            return pref.getLong(Key.NO_ROUTE_TIME_MILLIS.value, 0)
        }

        set(time) {
            saveLong(Key.NO_ROUTE_TIME_MILLIS.value, time)
        }

    var routeType: String?
        get() {
            // Returns an empty string when unset, although the property type allows null.
            return pref.getString(Key.ROUTE_TYPE.value, "")
        }

        set(type) {
            saveString(Key.ROUTE_TYPE.value, type)
        }

    var forceRefreshMessage: String?
        get() {
            return pref.getString(Key.FORCE_REFRESH_MESSAGE.value, null)
        }

        set(message) {
            saveNullString(Key.FORCE_REFRESH_MESSAGE.value, message)
        }

    /**
     * The message is set first, so needRefresh returns it at once, however recently the stops were
     * fetched.
     */
    fun routeCompleted(message: String) {
        forceRefreshMessage = message
        deliveryCompleted = true
    }

    fun needRefresh(c: Context) : String? {
        // A stored message wins. Otherwise the result is null if the stops were fetched less than
        // 5 minutes ago, and a non-null resource string if not. Example: a fetch 2 minutes ago
        // gives 120000 < 300000, so null; with the default 0 the elapsed time is huge, so a
        // refresh is signalled.
        return forceRefreshMessage ?: if ((System.currentTimeMillis() - getStopsTimeMillis) < TimeUnit.MINUTES.toMillis(5)) null else c.getString(R.string.empty_str)
    }

}
