/*
 * Drives standard deliveries: device permissions and the location service, GPS fixes, barcode
 * scans, printer pairing and connection, backend changes for a route under way, and the signature
 * pad. startDevice must run before fix, because it keeps the LocationUpdatesService it builds in a
 * file-level variable that fix reads. Scans and fixes enter through private fields of the app's
 * classes, read with the field helper, so they take the same path through the app as real
 * detections and fixes. routeUnderway and the helpers built on it only change the backend's JSON,
 * so they affect what the backend returns and nothing on the device.
 */
package com.lantetor.sprinthub.driverapp.support

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.util.SparseArray
import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.SettingsItemDetails
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.PrintersFragment
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSource
import com.zebra.sdk.comm.BluetoothConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Works on private fields; of is the instance, or null for a static field.
 */
private fun field(cls: Class<*>, name: String, of: Any?) = cls.getDeclaredField(name).apply { isAccessible = true }.get(of)
/**
 * Set by startDevice and kept for later fix calls, including by tests that run later in the same
 * JVM.
 */
private var locationService: LocationUpdatesService? = null

/**
 * What the device grants and runs once the driver is in: location, camera and storage permissions, and the location
 * service MainActivity binds through its own permission check (the host starts no service on bindService).
 */
fun AppTest.startDevice(main: MainActivity) {
    // Granted on the application, so the activity's permission checks find them held and raise no
    // prompt.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get().also { locationService = it }
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
    // Called after the grant, so the permission check passes and the activity goes on to bind the
    // registered service.
    main.checkLocationPermission()
    waitUntil("location service bound") { main.mService != null }
}

/** A GPS fix as the fused provider hands it to LocationUpdatesService's own location callback. */
fun AppTest.fix(lat: Double, lng: Double) {
    (field(LocationUpdatesService::class.java, "mLocationCallback", locationService!!) as LocationCallback)
        .onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })))
    // 200 ms of settling lets the service's handling of the fix, and whatever it posts, run.
    settle(200)
}

/**
 * A code read by the camera: the barcode detector's processor receives it, as Vision delivers a detection. The driver
 * takes a few seconds to aim at the next tag, so the scanner's 3-s pause between codes has passed.
 */
@Suppress("UNCHECKED_CAST")
fun scan(fragment: Fragment, code: String) {
    // Advances the main looper's clock by 3.1 s, just past the 3 s pause, so the code is not
    // dropped as coming too soon.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
    // The fragment must extend BaseCameraFragment and have built its camera source; otherwise the
    // casts below fail.
    val source = field(BaseCameraFragment::class.java, "mCustomCameraSource", fragment)
    val detector = field(CustomCameraSource::class.java, "detector", source) as Detector<Barcode>
    // The processor field is found by its type rather than its name; first throws if Detector
    // declares no such field.
    val processor = Detector::class.java.declaredFields.first { it.type == Detector.Processor::class.java }
        .apply { isAccessible = true }.get(detector) as Detector.Processor<Barcode>
    // One barcode at key 0, with raw and display value both set to code; the last argument marks
    // the detector as operational.
    processor.receiveDetections(Detector.Detections(SparseArray<Barcode>().apply {
        put(0, Barcode().apply { rawValue = code; displayValue = code })
    }, Frame.Metadata(), true))
    // Idling runs whatever the processor posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A Zebra printer paired with the phone (the stand-in's discovery reports the bonded devices). */
fun pairPrinter(mac: String, name: String) {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    // The bonded set is replaced by this one device, so printers paired earlier are forgotten.
    shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }))
}

/** The ZPL the stand-in printer at [mac] received. */
fun zpl(mac: String) = BluetoothConnection.written[mac]?.toString("UTF-8") ?: ""

/**
 * Matched by the item's title, and first throws for an unknown title.
 */
fun AppTest.settingsRow(main: MainActivity, title: String) {
    val list = main.findViewById<ListView>(R.id.settingsList)
    val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as SettingsItemDetails).title == title }
    // The action view of a freshly drawn row is clicked, so listeners set in getView fire.
    list.adapter.getView(i, null, list).findViewById<View>(R.id.settingsAction).performClick()
    settle(100)
}

/** J30's path: Settings -> Connect to printer -> the discovered printer's row. Returns the open printer list. */
fun AppTest.connectPrinter(main: MainActivity, mac: String): PrintersFragment {
    openMenu(main, app.getString(R.string.settings), "SettingsFragment")
    settingsRow(main, "Connect to printer")
    // The cast fails if the settings row did not open the printers dialog under its TAG.
    val dialog = main.supportFragmentManager.findFragmentByTag(PrintersFragment.TAG) as PrintersFragment
    val list = dialog.requireView().findViewById<RecyclerView>(R.id.printersList)
    waitUntil("printer discovered") { (list.adapter?.itemCount ?: 0) > 0 }
    // Toggles the first discovered printer; mac is used only in the check below, so the two agree
    // when one printer is paired.
    list.row(0).findViewById<View>(R.id.printerToggle).performClick()
    waitUntil("printer $mac connected") { com.lantetor.sprinthub.driverapp.utils.ZebraUtils.getPrinterList().any { it.isConnected && it.address == mac } }
    return dialog
}

/**
 * The stand-in's data for a FreshBox driver already under way: route 2001 started and its start point reached,
 * the driver clocked in, and the orders [pickedUp] already on the truck.
 */
fun AppTest.routeUnderway(vararg pickedUp: Int) = editTenant("FRESH") { t ->
    val now = java.time.Instant.now().toString()
    // Route 2001 and the items it names must exist in the FRESH tenant's data; item throws
    // otherwise.
    val route = t.item("routes", 2001)
    // Times are Instant.now() as ISO-8601 text in UTC.
    route.addProperty("departure", now)
    // Stop 40 is marked as arrived at the same moment as the departure.
    route.item("stops", 40).addProperty("arrived", now)
    pickedUp.forEach { route.item("orders", it).addProperty("status", "PICKED_UP") }
    // An open time sheet with id 21001, a login time of now and a null logout time; add replaces
    // any timeSheet already on driver 21.
    t.item("drivers", 21).add("timeSheet", com.google.gson.JsonParser.parseString("""{"id":21001,"loginTime":"$now","logoutTime":null}"""))
}

/** Under way with everything on the truck, and dispatch has moved order 5001 to the end: Alice Morgan (orders 5002, 5004) is next. */
fun AppTest.routeUnderwayToAlice() {
    // Orders 5001 and 5003 are marked as picked up first.
    routeUnderway(5001, 5003)
    // The edit runs after routeUnderway, so it applies on top of those changes to the same tenant.
    editTenant("FRESH") { it.item("routes", 2001).item("orders", 5001).addProperty("sortOrder", 9) }
}

/** J17 as the start-route offer opens it: every required item passed, then Submit. */
fun AppTest.passVehicleChecklist(main: MainActivity) {
    waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")?.view != null }
    // Unlike passChecklist, this one does not cast to DialogFragment; the !! fails if the tag
    // vanished after the wait.
    val checklist = main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")!!.requireView()
    val items = checklist.findViewById<android.widget.ExpandableListView>(R.id.checklistVehicleList)
    for (c in 0 until items.expandableListAdapter.getChildrenCount(0)) items.child(0, c).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
    checklist.findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
    // Settles for 100 ms but waits for no result; callers check the outcome themselves.
    settle(100)
}

/** The status codes the stand-in recorded for [orderId], in order (SetStatusForOrders, sent directly or from the queue). */
fun AppTest.statusesOf(orderId: Int): List<Int> = records("statusChanges").flatMap { it.getAsJsonArray("items").map { i -> i.asJsonObject } }
    .filter { it.get("orderId").asInt == orderId }.map { it.get("orderStatusTypeId").asInt }

/** FreshBox stops (seed): name, latitude, longitude. */
val FRESH_WAREHOUSE = Triple("FreshBox Warehouse", 39.7817, -104.9566)
val FRESH_FARM = Triple("Sam Porter", 39.9853, -104.8205)
val FRESH_ALICE = Triple("Alice Morgan", 39.7294, -104.9799)
val FRESH_BEN = Triple("Ben Ortiz", 39.7262, -104.9516)

/** J26's signature tile: the customer draws a stroke on the canvas, the signatory's name is typed, Save. */
fun AppTest.sign(main: MainActivity, name: String) {
    val canvas = main.findViewById<View>(R.id.signCanvas)
    // Three events along one stroke, at (10,5), (80,40) and (150,75) since y is x/2; the down and
    // event times are both 0.
    listOf(android.view.MotionEvent.ACTION_DOWN to 10f, android.view.MotionEvent.ACTION_MOVE to 80f, android.view.MotionEvent.ACTION_UP to 150f)
        .forEach { (action, x) -> canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, x / 2, 0)) }
    main.type(R.id.signInp, name)
    // Pressed after the name is typed, so the name is in the field when the save runs.
    main.click(R.id.signSaveBtn)
}
