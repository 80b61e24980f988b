/*
 * Checks a stop's Direction screen. Tapping the Waze button with no handler installed only shows a
 * toast. Once a package that handles https VIEW intents is registered with Robolectric's package
 * manager, the same tap starts an activity in that package, with a link to the stop's coordinates.
 * The second half registers a maps package and picks a travel mode from a bottom sheet. The driver
 * preference AllowPublicTransport is switched on first, and the mode list is expected to include
 * Transit.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.ListView
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.GoogleDirectionModesBottomSheetFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J19DirectionsTest : AppTest() {
    /** A navigation app on the phone that opens https links in its own package. */
    private fun install(pkg: String) = ComponentName(pkg, "$pkg.Navigate").let { c ->
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        // The filter matches ACTION_VIEW with the default category and the https scheme, so an
        // implicit https link can resolve to this package.
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
    }

    @Test
    fun directionsOpenWazeOrGoogleMapsInTheChosenTravelMode() {
        editTenant("FRESH") { t ->
            t.item("drivers", 21).getAsJsonArray("userPreferences").add(JsonObject().apply { addProperty("code", "AllowPublicTransport"); addProperty("value", true) })
        }
        val main = logInStandard()
        openRoute(main, app.getString(R.string.delivery))
        val alice = stopIndex(main, "Alice Morgan")
        assertEquals(listOf("Direction", "Call", "Text", "Details"), stopButtons(main, alice).texts())  // ARRIVE only on the first stop
        tapStop(main, alice, R.id.routeDirectionBtn)
        waitScreen(main, "DirectionFragment")
        // Before any package is registered the tap starts nothing and only shows the toast
        // asserted next.
        tap(main, R.id.directionWazaBtn)
        assertEquals("Waze is not installed.", toastText())
        install("com.waze")
        tap(main, R.id.directionWazaBtn)
        val waze = shadowOf(main).nextStartedActivity
        // Package and data are compared as one pair. The link carries the stop's coordinates in ll
        // and asks to navigate at once.
        assertEquals("com.waze" to "https://waze.com/ul?ll=39.7294,-104.9799&navigate=yes", waze.`package` to waze.dataString)
        // After handing off to the navigation app, the flow returns to the route list.
        waitScreen(main, "RouteFragment")

        install("com.google.android.apps.maps")
        tapStop(main, alice, R.id.routeDirectionBtn)
        waitScreen(main, "DirectionFragment")
        tap(main, R.id.directionGoogleBtn)
        val modes = main.supportFragmentManager.fragments.filterIsInstance<GoogleDirectionModesBottomSheetFragment>().single().requireView()
            .findViewById<ListView>(R.id.googleDirectionModesList)
        assertEquals(listOf("Driving", "Transit", "Bicycling", "Walking"), (0 until modes.count).map { modes.getItemAtPosition(it) })
        // Position 1 is Transit in the list above, and the expected link carries it as dirflg=r.
        modes.performItemClick(modes.adapter.getView(1, null, modes), 1, 0)
        val maps = shadowOf(main).nextStartedActivity
        assertEquals("com.google.android.apps.maps" to "https://maps.google.com/maps?daddr=39.7294,-104.9799&dirflg=r", maps.`package` to maps.dataString)
        waitScreen(main, "RouteFragment")
    }
}
