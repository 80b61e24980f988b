/*
 * Handles a loaded profile by storing it in RouteFragment's shared companion state and deriving
 * the showIncident flag from one of its app settings. The profile is stored before the flag is
 * derived. The fragment then refreshes its packages through a GetDetailsRefreshCallback, but only
 * while it still has a context.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.utils.StringUtils

class GetDetailsLambda(
    private val fragment: RouteFragment
) : (ProfileEnt?) -> Unit {
    override fun invoke(result: ProfileEnt?) {
        RouteFragment.profile = result
        // Falls back to false when the profile is null, the setting is missing, decoding yields
        // null or Gson throws; a decoded value of true gives true.
        RouteFragment.showIncident = result?.let { resultEnt ->
            val attribute = AppSettings.SHOW_ORDER_INCIDENT.value
            val encodedValue = resultEnt.appSettings?.items?.firstOrNull { it.attribute == attribute }?.value
            // The setting value is base64-encoded JSON
            StringUtils.base64DecodeString(encodedValue)?.let { decoded ->
                try {
                    Gson().fromJson(decoded, Boolean::class.javaObjectType)
                } catch (e: Exception) {
                    null
                }
            }
        } ?: false

        fragment.context?.let { context ->
            val lambda = GetDetailsRefreshCallback(fragment)
            with(fragment) { context.setPackages(lambda) }
        }
    }
}
