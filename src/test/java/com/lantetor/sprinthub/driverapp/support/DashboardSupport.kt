/*
 * Reads and edits the test backend's JSON state, and reads the app's UI and storage. Tenants are
 * matched by code and items by id, each with first, so an absent code or id throws
 * NoSuchElementException instead of yielding null. Edits go through server.backend.edit, while
 * reads use server.state. db runs a DAO call as a coroutine on the main dispatcher and waits for
 * it by idling the looper.
 */
package com.lantetor.sprinthub.driverapp.support

import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.DriveDao
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.shared.MenuItemDetails
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.preferences.GetProfilePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Changes a tenant's data on the stand-in, as its admin side would. */
fun AppTest.editTenant(code: String, edit: (JsonObject) -> Unit) = server.backend.edit { s ->
    edit(s.getAsJsonArray("tenants").map { it.asJsonObject }.first { it.get("code").asString == code })
}

/**
 * The named array must exist in this object, or getAsJsonArray returns null and the call fails.
 */
fun JsonObject.item(list: String, id: Int): JsonObject = getAsJsonArray(list).map { it.asJsonObject }.first { it.get("id").asInt == id }

/** The stand-in's state of one tenant's item (vehicle, route, ...). */
fun AppTest.serverItem(code: String, list: String, id: Int): JsonObject =
    server.state.getAsJsonArray("tenants").map { it.asJsonObject }.first { it.get("code").asString == code }.item(list, id)

/**
 * A kind with no array yet gives an empty list rather than an error.
 */
fun AppTest.records(kind: String) = server.state.getAsJsonObject("records").getAsJsonArray(kind)?.map { it.asJsonObject } ?: emptyList()

/** Taps the drawer row with [title] and waits for the screen [fragment]. */
fun AppTest.openMenu(main: MainActivity, title: String, fragment: String) {
    val list = main.findViewById<ListView>(R.id.mainDrawerList)
    // Matched by MenuItemDetails title, where the overload that takes only a title matches the
    // texts a row draws.
    val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItemDetails).title == title }
    // performItemClick with a freshly built row view fires the drawer's item listener as a tap
    // would.
    list.performItemClick(list.adapter.getView(i, null, list), i, 0)
    waitUntil("$fragment shown") { main.currentFragment()?.javaClass?.simpleName == fragment }
}

/** Lets the stored profile age past the dashboard's 5-minute refresh period. */
fun AppTest.ageProfile(minutes: Long = 6) {
    // With the default of 6 minutes the stored time moves 360,000 ms back, past the 300,000 ms of
    // a 5-minute period.
    GetProfilePreferences.getInstance(app).getProfileTimeMillis = System.currentTimeMillis() - minutes * 60_000
}

/** The text of the newest toast; the app's own toasts on API 30+ carry it in a custom view. */
fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastMsg)?.text?.toString()
    ?: ShadowToast.getTextOfLatestToast()

/** The message of the newest dialog (android or androidx) while it shows, else null. */
fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Reads the app's database through its own DAO, the way the app's callers do. */
fun <T> AppTest.db(read: suspend DriveDao.() -> T): T {
    var out: Result<T>? = null
    // Dispatchers.Main.immediate runs on the main looper, which waitUntil idles; runCatching keeps
    // a DAO failure, so getOrThrow rethrows it on the test thread.
    CoroutineScope(Dispatchers.Main.immediate).launch { out = runCatching { DriveDb.getInstance(app).driveDao().read() } }
    waitUntil("database read") { out != null }
    return out!!.getOrThrow()
}
