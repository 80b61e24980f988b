/*
 * Builds the drawer with menuList for each edition string and compares the titles in order. It
 * then stores sandbox server access in ServerPreferences and checks that the same call now ends
 * with a disabled watermark row. The edition lists are built before that access is stored, because
 * the stored server type changes what menuList returns.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.shared.menuList
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MenuRulesTest : AppTest() {
    /** The drawer: laboratory has no Pickup and keeps "Route"; standard shows Pickup and "Delivery"; a sandbox tenant adds the watermark. */
    @Test
    fun menuPerEditionAndSandboxWatermark() {
        // Maps an edition string resource to the drawer's titles in order; both editions share the
        // five trailing titles in rest, so only the leading entries tell them apart.
        val titles = { edition: Int -> menuList(app, app.getString(edition)).map { it.title } }
        val rest = listOf("Select route", "Profile", "About", "Settings", "Logout")
        assertEquals(listOf("Dashboard", "Route") + rest, titles(R.string.edition_antech))
        assertEquals(listOf("Dashboard", "Pickup", "Delivery") + rest, titles(R.string.edition_hello_fresh))

        ServerPreferences.getInstance(app).data = ServerAccess(server.url, "https://northlab.sandbox.example/", ServerType.SANDBOX.data.type)
        val last = menuList(app, app.getString(R.string.edition_hello_fresh)).last()
        assertEquals(listOf("Watermark", false), listOf(last.title, last.isEnabled))
    }
}
