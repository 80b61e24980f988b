/*
 * Groups checklist entities by whether they are required and builds localized header text from
 * string resources through a supplied Context. The text is a required or optional title and a
 * passed-over-total count.
 */
package com.lantetor.sprinthub.driverapp.models.response

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.VehicleChecklistEnt

data class VehicleChecklistGroup(
    val isRequired: Boolean,
    val items: List<VehicleChecklistEnt>
) {
    fun title(context: Context): String {
        return when {
            isRequired -> context.getString(R.string.required)
            else -> context.getString(R.string.optional)
        }
    }

    fun total(context: Context): String {
        val childrenCount = items.size
        // Only items whose isPassed is exactly true count, so false and null are both unchecked;
        // for true, null and false the result is 1 of 3.
        val checkedCount = items.filter { it.isPassed == true }.size
        // Passes the checked count first and the total second as the two format arguments.
        return String.format(context.getString(R.string.int_slash_int), checkedCount, childrenCount)
    }
}
