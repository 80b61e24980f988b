/*
 * Holds an available route from a response, converts it to the display model, and can rewrite its
 * load date using a display pattern.
 */
package com.lantetor.sprinthub.driverapp.models.response

import android.content.Context

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.DateUtils

data class GetAvailableRouteRes(
    val id: Int,
    val routeTemplateName: String,
    var loadDate: String,
) {
    /**
     * The route is active only when its id equals signedId, so a null signedId never matches.
     */
    fun toAvailableRoute(signedId: Int?) =
        AvailableRoute(id = id,
            routeTemplateName = routeTemplateName,
            loadDate = loadDate,
            isActive = id == signedId)

    /**
     * Changes loadDate in place and returns this. If formatChange returns null, the original
     * string is kept.
     */
    fun toGmt(c: Context) = apply {
        loadDate =
            DateUtils.formatChange(loadDate, c, newPattern = c.getString(R.string.load_date_pattern)) ?: loadDate
    }
}
