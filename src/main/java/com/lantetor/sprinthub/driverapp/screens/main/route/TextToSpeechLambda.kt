/*
 * Replaces RouteFragment's shared text-to-speech settings with a new ArrayList of the received
 * entries, which the voice messages in GetStopsResultLambda read.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt

object TextToSpeechLambda : (List<TextToSpeechSettingsEnt>) -> Unit {
    override fun invoke(resultTextToSpeech: List<TextToSpeechSettingsEnt>) {
        RouteFragment.textToSpeech = ArrayList(resultTextToSpeech)
    }
}
