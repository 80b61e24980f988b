/*
 * Runs once incident types arrive. It stores them locally, then fetches the cached request
 * settings and then the text-to-speech settings, storing each before it opens the main activity.
 * Each request starts only inside the previous one's callback, and disableActions gets a status
 * message before each fetch. A missing result at any step only skips that store, and the chain
 * still reaches goToMainActivity.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.cached_request_setting.GetAllCachedRequestSettings
import com.lantetor.sprinthub.driverapp.models.api.endpoints.incident_types.GetAllIncidentTypes
import com.lantetor.sprinthub.driverapp.models.api.endpoints.text_to_speech_settings.TextToSpeechSettingsGetAll
import com.lantetor.sprinthub.driverapp.models.response.IncidentTypeRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount

internal class GenericRequirementsCallback(private val activity: LoginActivity) :
        (ApiResult<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>) -> Unit {

    override fun invoke(resultIncident: ApiResult<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>) {
        resultIncident.data?.result?.let { items ->
            val itemsEnt = items.items.mapNotNull { it.incidentType?.toIncidentTypeEnt() }
            GetAllIncidentTypes.setLocal(activity, itemsEnt)
        }
        activity.disableActions(activity.getString(R.string.getting_cached_request_settings))
        // This fetch runs even when the incident result was missing.
        GetAllCachedRequestSettings.execute(activity) { resultCached ->
            resultCached.data?.result?.let { items ->
                GetAllCachedRequestSettings.setLocal(activity, items)
            }
            activity.disableActions(activity.getString(R.string.getting_text_to_speech_settings))
            TextToSpeechSettingsGetAll.execute(activity) { resultTextToSpeech ->
                resultTextToSpeech.data?.result?.let { items ->
                    TextToSpeechSettingsGetAll.setLocal(activity, items)
                }
                activity.disableActions()
                activity.goToMainActivity()
            }
        }
    }
}
