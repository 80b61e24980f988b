// Stands in for the app's server side (the host and tenant API behind RetrofitApi): in-memory state loaded
// from seed.json, the rules of every endpoint the app calls, and the texts it compares read from strings.xml.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.IdentityHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ApiError(val status: Int, message: String) : Exception(message)

internal val gson = GsonBuilder().serializeNulls().create()
internal fun tree(v: Any?): JsonElement = if (v is JsonElement) v else gson.toJsonTree(v)
internal fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { add(it.first, tree(it.second)) } }
internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
internal fun JsonObject.int(k: String): Int? = get(k)?.takeIf { !it.isJsonNull }?.asInt
internal fun JsonObject.bool(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asBoolean ?: false
internal fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.list(k: String): List<JsonObject> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
private fun JsonObject.need(k: String): Int = int(k) ?: fail("The field $k is required.")
private fun fail(message: String?): Nothing = throw ApiError(400, message ?: "Bad request")
private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
private fun utc(i: Instant) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(i.atOffset(ZoneOffset.UTC))
private fun now() = utc(Instant.now())

private val FOR_PICKUP = setOf("WAITING_PICKUP", "PICKUP_IN_TRANSIT", "ARRIVED_PICKUP")
private val STEPS = listOf("WAITING_PICKUP", "PICKUP_IN_TRANSIT", "ARRIVED_PICKUP", "PICKED_UP", "DELIVERY_IN_TRANSIT", "ARRIVED_DELIVERY", "DELIVERED")
private const val TOKEN_SECONDS = 86400L
private const val API = "/api/services/app/"

/** The app's strings.xml values by name (Android escapes undone). */
internal fun readStrings(path: String, names: List<String>): Map<String, String> {
    val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(path)).getElementsByTagName("string")
    val all = (0 until nodes.length).map { nodes.item(it) as Element }.associate { e ->
        val raw = e.textContent.trim()
        // A string counts as quoted here only when its whole trimmed text is wrapped in double
        // quotes; Android also removes double quotes that enclose just part of a string and keeps
        // the whitespace inside them, while this helper leaves such quotes in the text and
        // collapses all of its whitespace runs to single spaces.
        val text = if (raw.length > 1 && raw.startsWith("\"") && raw.endsWith("\"")) raw.substring(1, raw.length - 1) else raw.replace(Regex("\\s+"), " ")
        e.getAttribute("name") to Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(text) { m ->
            val c = m.groupValues[1]
            when { c == "n" -> "\n"; c == "t" -> "\t"; c.length == 5 -> c.substring(1).toInt(16).toChar().toString(); else -> c }
        }
    }
    val missing = names - all.keys
    check(missing.isEmpty()) { "$path lacks the strings $missing" }
    return names.associateWith { all.getValue(it) }
}

class Backend(seedPath: String, stringsPath: String) {
    val text = readStrings(stringsPath, listOf("edition_antech", "edition_hello_fresh", "mobile_un", "mobile_pw", "route_error_no_route",
        "route_error_no_vehicle", "login_err_update", "time_sheet_error_you_are_still_clocked_in",
        "time_sheet_error_you_are_not_clocked_in", "signal_r_port"))
    private val state: JsonObject = JsonParser.parseString(File(seedPath).readText()).asJsonObject
    private val records = JsonObject().also { state.add("records", it) }
    private val codes = JsonObject().also { records.add("activeCodes", it) }
    private val tokens = HashMap<String, Pair<Int, Long>>() // token -> user id (0 = built-in mobile account), expiry
    private val random = SecureRandom()
    private val zone = ZoneId.systemDefault()
    private val tenants = state.list("tenants")
    private val tenantOf = IdentityHashMap<JsonObject, JsonObject>()
    private val drivers = HashMap<Int, JsonObject>()
    private val vehicles = HashMap<Int, JsonObject>()
    private val routes = HashMap<Int, JsonObject>()
    var url = ""
    /** Sends a hub message (the JSON of PushMessageData) to the open hub connections of a driver. */
    var push: (driverId: Int, message: String) -> Unit = { _, _ -> }

    init {
        val today = LocalDate.now(zone)
        for (t in tenants) {
            t.list("drivers").forEach { drivers[it.need("id")] = it; tenantOf[it] = t }
            t.list("vehicles").forEach { vehicles[it.need("id")] = it; tenantOf[it] = t }
            t.list("routes").forEach { r ->
                routes[r.need("id")] = r; tenantOf[r] = t
                val day = today.plusDays((r.int("dayOffset") ?: 0).toLong())
                r.addProperty("day", day.toString())
                r.addProperty("loadDate", utc(day.atStartOfDay(zone).toInstant()))
                r.list("stops").forEach { s ->
                    s.get("eta")?.asJsonArray?.let { eta ->
                        s.addProperty("etaStart", utc(day.atTime(LocalTime.parse(eta[0].asString)).atZone(zone).toInstant()))
                        s.addProperty("etaEnd", utc(day.atTime(LocalTime.parse(eta[1].asString)).atZone(zone).toInstant()))
                    }
                }
            }
        }
        vehicles.values.forEach { v -> v.int("activeRouteId")?.let { routes[it]?.addProperty("vehicleId", v.int("id")) } }
    }

    @Synchronized fun snapshot(): JsonObject = state.deepCopy()

    /** Changes the data in place, as the server's admin side does (a tenant's app versions, a vehicle handed over, ...). */
    @Synchronized fun edit(block: (JsonObject) -> Unit) = block(state)

    @Synchronized fun userOf(authorization: String?): Int? =
        authorization?.trim()?.substringAfterLast(' ')?.let { tokens[it] }?.takeIf { it.second > System.currentTimeMillis() }?.first

    /** While set, every API call fails as a server in an outage does: HTTP 500 with ABP's internal-error envelope. */
    @Volatile var outage = false

    /** Ends every session, as a server restart or an admin's sign-out does: the old tokens are answered with 401. */
    @Synchronized fun revokeTokens() = tokens.clear()

    /** Answers one API call: (HTTP status, ABP envelope). */
    @Synchronized fun handle(method: String, path: String, query: Map<String, String>, authorization: String?, body: String): Pair<Int, JsonObject> =
        try {
            if (outage) throw ApiError(500, "An internal error occurred during your request!")
            val b = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject ?: fail("A JSON object is expected.")
            200 to obj("result" to api(method, path, query, authorization, b), "targetUrl" to null, "success" to true, "error" to null,
                "unAuthorizedRequest" to false, "__abp" to true)
        } catch (e: Exception) {
            val status = when (e) {
                is ApiError -> e.status
                is JsonParseException, is IllegalStateException, is ClassCastException, is UnsupportedOperationException, is NumberFormatException -> 400
                else -> 500.also { e.printStackTrace() }
            }
            status to obj("result" to null, "targetUrl" to null, "success" to false, "error" to obj("code" to 0, "message" to e.message,
                "details" to null, "validationErrors" to null), "unAuthorizedRequest" to (status == 401), "__abp" to true)
        }

    private fun api(m: String, path: String, q: Map<String, String>, auth: String?, b: JsonObject): Any? {
        val anyUser by lazy { userOf(auth) ?: throw ApiError(401, "Current user did not login to the application!") }
        val d by lazy { drivers[anyUser] ?: throw ApiError(401, "Current user did not login to the application!") }
        val t by lazy { tenantOf.getValue(d) }
        return when ("$m ${path.removePrefix(API)}") {
            "POST /api/TokenAuth/Authenticate" -> {
                val id = if (b.str("userNameOrEmailAddress") == text["mobile_un"] && b.str("password") == text["mobile_pw"]) 0
                    else login(b, null).need("id")
                obj("accessToken" to issue(id))
            }
            "POST /api/TokenAuth/AuthenticateDriver" -> authenticateDriver(b)
            "GET MobileTheme/GetMobileTenantThemes" -> anyUser.let { tenants.map(::theme).let { obj("items" to it, "totalCount" to it.size) } }
            "GET MobileTenantCode/GetTenantMobileTheme" -> anyUser.let {
                theme(tenants.firstOrNull { it.str("code").equals(q["code"], true) } ?: fail("Invalid company code."))
            }
            "POST DriverLogout/Logout" -> d.addProperty("loggedIn", false).also { record("logouts", d, obj()) }
            "GET DriverClient/GetProfile" -> profile(d)
            "GET DriverClient/GetMobileClientWarnings" -> (d.int("obsoleteLogins") ?: 0).let { n ->
                if (n == 0) emptyList() else listOf(obj("code" to "ObsoleteClient", "count" to n, "limit" to t.o("appSettings")?.int("ObsoleteClientLimit")))
            }
            "POST DriverClient/SetFirebaseToken" -> d.addProperty("firebaseToken", b.str("token") ?: fail("The field token is required."))
            "POST DriverClient/SendCacheData" -> sendCacheData(d, auth, b)
            "GET Route/GetAvailable" -> t.list("routes").filter { !completed(it) }.sortedBy { it.str("day") }
                .map { obj("id" to it.int("id"), "routeTemplateName" to it.str("routeTemplateName"), "loadDate" to it.str("loadDate")) }
                .ifEmpty { fail(text["route_error_no_route"]) }.let { obj("items" to it, "totalCount" to it.size) }
            "POST Route/SetActive" -> {
                val r = route(t, b.need("routeId"))
                val v = vehicleOf(d) ?: fail(text["route_error_no_vehicle"])
                if (completed(r)) fail(text["route_error_no_route"])
                vehicles.values.filter { it.int("activeRouteId") == r.int("id") }.forEach { it.add("activeRouteId", JsonNull.INSTANCE) }
                v.addProperty("activeRouteId", r.int("id"))
                r.addProperty("vehicleId", v.int("id"))
            }
            "GET Route/GetStops" -> {
                val r = vehicleOf(d)?.int("activeRouteId")?.let { routes[it] } ?: if (vehicleOf(d) == null) fail(text["route_error_no_vehicle"]) else null
                if (r == null || completed(r)) fail(text["route_error_no_route"])
                stops(t, r)
            }
            "POST Route/SetStartTime" -> route(t, b.need("routeId")).let { r ->
                if (r.str("departure") == null) r.addProperty("departure", b.str("time") ?: now())
                record("startTimes", d, b)
            }
            "POST Route/ArriveAtDestination" -> {
                val r = route(t, b.need("routeId"))
                if (r.str("departure") == null) fail("The route has not been started yet.")
                val s = r.list("stops").firstOrNull { it.int("id") == b.int("destinationId") } ?: fail("Destination ${b.int("destinationId")} not found.")
                s.addProperty("arrived", b.str("time") ?: now())
                ordersAt(r, s.int("id")).forEach { advance(it, if (it.str("status") in FOR_PICKUP) "ARRIVED_PICKUP" else "ARRIVED_DELIVERY") }
                record("arrivals", d, b)
            }
            "POST Route/SetContainersForDestination" -> {
                val r = route(t, b.need("routeId"))
                val s = r.list("stops").firstOrNull { it.int("id") == b.int("destinationId") } ?: fail("Destination ${b.int("destinationId")} not found.")
                val status = b.need("orderStatusTypeId")
                s.add("containers", tree(s.list("containers").filter { it.int("orderStatusType") != status } + b.list("containers").map { c ->
                    obj("tenantId" to t.int("id"), "routeId" to r.int("id"), "destinationId" to s.int("id"), "containerId" to c.int("containerId"),
                        "container" to (state.list("containers").firstOrNull { it.int("id") == c.int("containerId") } ?: fail("Container ${c.int("containerId")} not found.")),
                        "quantity" to c.int("quantity"), "orderStatusType" to status, "time" to b.str("time"), "geoCodeId" to null)
                }))
                record("containers", d, b)
            }
            "GET PickupItemType/GetPickupItemType" -> obj("items" to t.list("packages").map { it.deepCopy().apply { addProperty("quantity", 0) } })
            "GET DeliveryNote/GetDeliveryNotes" -> t.list("deliveryNotes").let { obj("items" to it, "totalCount" to it.size) }
            "GET IncidentTypes/GetAll" -> state.list("incidentTypes").let { all ->
                obj("items" to all.take(q["maxresultcount"]?.toIntOrNull() ?: all.size).map { obj("incidentType" to it) }, "totalCount" to all.size)
            }
            "GET CachedRequestSetting/GetAllCachedRequestSettings" -> obj("items" to state.get("cachedRequestSettings"))
            "GET TextToSpeechSettings/GetAll" -> obj("items" to state.get("textToSpeech"))
            "POST EmployeeTimeSheet/ClockIn" -> {
                if (clockedIn(d)) fail(text["time_sheet_error_you_are_still_clocked_in"])
                d.add("timeSheet", obj("id" to (d.o("timeSheet")?.int("id") ?: (d.need("id") * 1000)) + 1, "loginTime" to (b.str("time") ?: now()), "logoutTime" to null))
                record("timeSheets", d, d.o("timeSheet")!!.deepCopy())
            }
            "POST EmployeeTimeSheet/ClockOut" -> {
                if (!clockedIn(d)) fail(text["time_sheet_error_you_are_not_clocked_in"])
                d.o("timeSheet")!!.addProperty("logoutTime", b.str("time") ?: now())
                record("timeSheets", d, d.o("timeSheet")!!.deepCopy())
            }
            "GET Vehicle/GetAvailable" -> t.list("vehicles").filter { it.int("userId") == null }.let { free ->
                obj("items" to free.take(q["maxresultcount"]?.toIntOrNull() ?: free.size), "totalCount" to free.size)
            }
            "POST Vehicle/CheckOut" -> {
                if (vehicleOf(d) != null) fail("You already have a vehicle checked out.")
                val v = vehicle(t, b.need("vehicleId"))
                if (v.int("userId") != null) fail("The vehicle is checked out by another driver.")
                mileage(v, b.need("mileage")).addProperty("userId", d.int("id"))
                record("vehicleChecks", d, b.deepCopy().apply { addProperty("action", "CheckOut") })
            }
            "POST Vehicle/CheckIn" -> {
                val v = vehicleOf(d)?.takeIf { it.int("id") == b.int("vehicleId") } ?: fail("The vehicle is not checked out by you.")
                mileage(v, b.need("mileage")).add("userId", JsonNull.INSTANCE)
                record("vehicleChecks", d, b.deepCopy().apply { addProperty("action", "CheckIn") })
            }
            "GET Vehicle/GetChecklist" -> obj("items" to t.get("checklist"))
            "POST Vehicle/SaveChecklist" -> record("checklists", d, b)
            "POST VehicleLog/CreateVehicleLocation" -> location(d, t, b)
            "POST VehicleLog/BatchCreateVehicleLocation" -> b.list("updates").forEach { location(d, t, it) }
            "POST Order/SetStatusForOrders" -> {
                val changes = b.list("items").map { order(t, it.need("orderId")) to statusCode(it.need("orderStatusTypeId")) }
                changes.forEach { (o, code) -> advance(o, code) }
                record("statusChanges", d, b)
            }
            "POST Order/AddMultipleOrderStatusAttachment" -> {
                b.getAsJsonArray("orderId")?.forEach { order(t, it.asInt) } ?: fail("The field orderId is required.")
                if (b.o("attachment")?.str("base64EncodedData").isNullOrEmpty()) fail("The attachment is empty.")
                record("attachments", d, b)
            }
            "POST Order/NotifyContact" -> {
                val o = order(t, b.need("orderId"))
                val phone = (o.o("contact") ?: stopOf(o)?.o("contact"))?.getAsJsonArray("phoneNumbers")?.firstOrNull()?.asString
                    ?: fail("The contact has no phone number.")
                record("notifications", d, b.deepCopy().apply { addProperty("phoneNumber", phone) })
            }
            "POST Order/SetClinicNoteRead" -> b.list("orders").forEach { order(t, it.need("id")).addProperty("hasReadNote", it.get("isRead")?.asBoolean ?: true) }
            "POST Order/GenerateEtaErrorCode" -> newCode("eta:${order(t, b.need("orderId")).int("id")}:${b.int("statusId")}", d, b)
            "POST Order/ValidateEtaErrorCode" -> useCode("eta:${b.int("orderId")}:${b.int("statusId")}", b)
            "POST Order/GenerateProximityCode" -> newCode("proximity:${order(t, b.need("orderId")).int("id")}", d, b)
            "POST Order/ValidateProximityCode" -> useCode("proximity:${b.int("orderId")}", b)
            "POST Order/GenerateHandoffValidationCode" -> newCode("handoff:${order(t, b.need("orderId")).int("id")}", d, b)
            "POST Order/ValidateHandOffCode" -> useCode("handoff:${b.int("orderId")}", b)
            "POST BlindCount/GenerateForRoute" -> {
                val r = route(t, b.need("routeId"))
                val expected = HashMap<Int, Int>()
                r.list("orders").filter { !done(it) && it.str("status") !in FOR_PICKUP }.flatMap { it.list("packages") }
                    .forEach { p -> expected.merge(p.need("id"), p.int("quantity") ?: 0, Int::plus) }
                val counted = b.list("packages").associate { it.need("packageId") to (it.int("quantity") ?: 0) }.filterValues { it > 0 }
                record("blindCounts", d, b.deepCopy().apply { add("expected", tree(expected)); addProperty("correct", counted == expected.filterValues { it > 0 }) })
                newCode("blindcount:${r.int("id")}", d, b)
            }
            "POST BlindCount/VerifyCode" -> useCode("blindcount:${b.int("routeId")}", b).also { record("blindCountOverrides", d, b) }
            "POST LaboratoryPickup/CreateLaboratoryPickup" -> {
                // The pickup of the stop that holds the order: the stop's other orders waiting for pickup go with it, and
                // the stop's packages, as the request gives them, are recorded on the order.
                val o = order(t, b.need("orderId"))
                o.add("packages", tree(b.list("items").filter { (it.int("quantity") ?: 0) > 0 }.map { i ->
                    val id = i.need("type")
                    if (t.list("packages").none { it.int("id") == id }) fail("Unknown pickup item type $id.")
                    obj("id" to id, "quantity" to i.int("quantity"))
                }))
                ordersAt(routeOf(o), o.int("pickup")).filter { it !== o && it.str("status") in FOR_PICKUP }
                    .forEach { it.add("packages", JsonArray()); advance(it, "PICKED_UP") }
                advance(o, "PICKED_UP")
                record("pickups", d, b)
            }
            "POST LaboratoryDelivery/CreateLaboratoryDelivery" -> {
                val items = b.list("items").map { order(t, it.need("orderId")) to it }
                items.forEach { (o, i) -> advance(o, "DELIVERED"); o.add("delivered", i.get("packages")) }
                record("deliveries", d, b)
            }
            "POST Warehouse/Pickup" -> scan(d, t, b, "PICKED_UP")
            "POST Warehouse/CustomPickup" -> scan(d, t, b, statusCode(b.need("orderStatusTypeId")))
            "GET Warehouse/GetPickupOrderStatusTypes" -> obj("items" to t.get("pickupOrderStatusTypes"))
            "POST UserEvent/Create" -> record("events", d, b)
            "POST OrderIncidents/CreateDriverOrderIncident" -> {
                order(t, b.need("orderId"))
                if (state.list("incidentTypes").none { it.int("id") == b.int("incidentTypeId") }) fail("Unknown incident type ${b.int("incidentTypeId")}.")
                record("incidents", d, b)
            }
            else -> throw ApiError(404, "No endpoint $m $path")
        }.let { if (it is Unit) null else it }
    }

    private fun issue(userId: Int): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = userId to System.currentTimeMillis() + TOKEN_SECONDS * 1000
        return token
    }

    private fun login(b: JsonObject, t: JsonObject?): JsonObject =
        drivers.values.firstOrNull { it.str("username").equals(b.str("userNameOrEmailAddress"), true) && (t == null || tenantOf[it] === t) }
            ?.takeIf { it.str("password") == b.str("password") } ?: fail("Invalid user name or password")

    private fun authenticateDriver(b: JsonObject): JsonObject {
        val ext = b.o("external")
        val t = ext?.str("tenant")?.let { n -> tenants.firstOrNull { it.str("tenancyName").equals(n, true) } ?: fail("There is no tenant defined with name $n") }
        val d = login(b, t)
        val client = ext?.o("mobileClient")
        client?.int("appVersion")?.let { version ->
            val min = tenantOf.getValue(d).list("mobileAppVersions")
                .firstOrNull { it.str("osName") == client.str("osName") && it.str("clientCode") == client.str("appCode") }?.int("minimumVersion")
            if (min != null && version < min) fail(text["login_err_update"])
            if (version < (tenantOf.getValue(d).int("latestAppVersion") ?: 0)) d.addProperty("obsoleteLogins", (d.int("obsoleteLogins") ?: 0) + 1)
        }
        d.addProperty("loggedIn", true)
        val token = issue(d.need("id"))
        return obj("session" to obj("accessToken" to token, "encryptedAccessToken" to b64(token), "expireInSeconds" to TOKEN_SECONDS,
            "passwordResetCode" to null, "refreshToken" to issue(d.need("id")), "requiresTwoFactorVerification" to false, "returnUrl" to null,
            "shouldResetPassword" to false, "twoFactorAuthProviders" to null, "twoFactorRememberClientToken" to null, "userId" to d.int("id")),
            "timeSheet" to d.o("timeSheet"), "profile" to profile(d))
    }

    private fun theme(t: JsonObject) = obj(
        "mobileTheme" to t.o("theme")!!.entrySet().map { (k, v) -> obj("attribute" to k, "value" to if (k == "Logo") v.asString else b64(v.asString)) } +
            obj("attribute" to "BaseUrl", "value" to b64(url)),
        "name" to t.str("name"), "tenancyName" to t.str("tenancyName"))

    private fun profile(d: JsonObject): JsonObject {
        val t = tenantOf.getValue(d)
        val settings = t.o("appSettings") ?: JsonObject()
        return obj("edition" to text[if (t.str("edition") == "laboratory") "edition_antech" else "edition_hello_fresh"],
            "blindCountLimit" to settings.int("BlindCountLimit"),
            "user" to obj("id" to d.int("id"), "name" to d.str("name"), "surname" to d.str("surname"), "phoneNumber" to d.str("phoneNumber")),
            "timeSheet" to d.o("timeSheet"), "vehicle" to vehicleOf(d), "contact" to d.o("contact"),
            "orderStatusType" to obj("items" to state.get("orderStatusTypes")), "addressTypes" to state.get("addressTypes"),
            "messageActions" to state.get("messageActions"), "mobileAppVersions" to obj("items" to t.get("mobileAppVersions")),
            "orderTypes" to obj("items" to state.get("orderTypes")),
            "appSettings" to obj("items" to settings.entrySet().mapIndexed { i, (k, v) -> obj("id" to i + 1, "attribute" to k, "value" to b64(v.toString())) }),
            "containers" to obj("items" to state.get("containers")), "userPreferences" to obj("items" to (d.get("userPreferences") ?: JsonArray())))
    }

    private fun clockedIn(d: JsonObject) = d.o("timeSheet")?.let { it.str("logoutTime") == null } ?: false
    private fun vehicleOf(d: JsonObject) = vehicles.values.firstOrNull { it.int("userId") == d.int("id") }
    private fun vehicle(t: JsonObject, id: Int) = vehicles[id]?.takeIf { tenantOf[it] === t } ?: fail("Vehicle $id not found.")
    private fun route(t: JsonObject, id: Int) = routes[id]?.takeIf { tenantOf[it] === t } ?: fail("Route $id not found.")
    private fun order(t: JsonObject, id: Int) = t.list("routes").flatMap { it.list("orders") }.firstOrNull { it.int("id") == id } ?: fail("Order $id not found.")
    private fun routeOf(o: JsonObject) = routes.values.first { r -> r.list("orders").any { it === o } }
    private fun done(o: JsonObject) = o.bool("cancelled") || o.str("status") == "DELIVERED" || o.str("status") == "DECLINED"
    private fun completed(r: JsonObject) = r.list("orders").let { os -> os.isNotEmpty() && os.all(::done) }
    /** The stop an order is shown at: its pickup stop until picked up (or the delivery stop when loaded at the warehouse). */
    private fun stopIdOf(o: JsonObject) = if (o.str("status") in FOR_PICKUP && o.int("pickup") != null) o.int("pickup") else o.int("delivery")
    private fun stopOf(o: JsonObject) = routeOf(o).list("stops").firstOrNull { it.int("id") == stopIdOf(o) }
    private fun ordersAt(r: JsonObject, stopId: Int?) = r.list("orders").filter { !done(it) && !it.bool("pending") && stopIdOf(it) == stopId }
    private fun statusCode(id: Int) = state.list("orderStatusTypes").firstOrNull { it.int("id") == id }?.str("code") ?: fail("Unknown order status type $id.")

    /** Status changes only move forward (late in-transit replays are ignored); a will-call waiting for confirmation takes its answer. */
    private fun advance(o: JsonObject, code: String) {
        if (o.bool("pending")) {
            o.addProperty("pending", false)
            if (code == "DECLINED") return o.addProperty("status", code)
        }
        if (STEPS.indexOf(code) > STEPS.indexOf(o.str("status"))) o.addProperty("status", code)
    }

    private fun mileage(v: JsonObject, mileage: Int): JsonObject {
        if (mileage < (v.int("mileage") ?: 0)) fail("The mileage cannot be lower than the last recorded mileage (${v.int("mileage")}).")
        v.addProperty("mileage", mileage)
        v.addProperty("lastModificationTime", now())
        return v
    }

    private fun location(d: JsonObject, t: JsonObject, b: JsonObject) {
        vehicle(t, b.need("vehicleId")).addProperty("lastModificationTime", b.str("time") ?: now())
        record("vehicleLocations", d, b)
    }

    private fun newCode(key: String, d: JsonObject, b: JsonObject): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes.addProperty(key, code)
        record("generatedCodes", d, b.deepCopy().apply { addProperty("key", key); addProperty("code", code) })
        return code
    }

    private fun useCode(key: String, b: JsonObject) {
        if (codes.str(key) == null || codes.str(key) != b.str("code")?.trim()) fail("Invalid code.")
        codes.remove(key)
    }

    private fun record(kind: String, d: JsonObject, data: JsonObject) {
        if (!records.has(kind)) records.add(kind, JsonArray())
        records.getAsJsonArray(kind).add(data.deepCopy().apply { addProperty("driverId", d.int("id")); addProperty("receivedAt", now()) })
    }

    private fun scan(d: JsonObject, t: JsonObject, b: JsonObject, status: String): JsonObject {
        val code = b.str("barcode") ?: fail("The field barcode is required.")
        val o = t.list("routes").flatMap { it.list("orders") }.firstOrNull { o -> o.getAsJsonArray("tags")?.any { it.asString.equals(code, true) } == true }
            ?: fail("No order found for code $code.")
        val r = routeOf(o)
        val error = when {
            r.str("day") != LocalDate.now(zone).toString() -> "Order $code is on the route of ${r.str("day")}, please check route date."
            vehicleOf(d)?.int("activeRouteId") != r.int("id") -> "Order $code does not belong to your route."
            else -> null
        }
        if (error == null) advance(o, status)
        record("warehouseScans", d, b.deepCopy().apply { addProperty("status", status); addProperty("error", error) })
        return obj("routeId" to r.int("id"), "sortOrder" to o.int("sortOrder"), "vehicleId" to r.int("vehicleId"),
            "isDeparted" to (r.str("departure") != null), "hasPickupError" to (error != null), "pickupErrorMessage" to error)
    }

    private fun orderJson(t: JsonObject, o: JsonObject) = obj("id" to o.int("id"), "contact" to o.o("contact"),
        "note" to o.str("note")?.let { obj("content" to it) }, "clinicNotesVisibleToDriver" to o.bool("clinicNotesVisibleToDriver"),
        "notesVisibleToDriver" to o.bool("notesVisibleToDriver"), "status" to obj("code" to o.str("status")),
        "orderPackages" to o.list("packages").map { p -> obj("package" to t.list("packages").first { it.int("id") == p.int("id") }, "quantity" to p.int("quantity")) },
        "orderTags" to (o.getAsJsonArray("tags") ?: JsonArray()).map { obj("tag" to obj("name" to it.asString)) },
        "sortOrder" to o.int("sortOrder"), "hasReadNote" to o.bool("hasReadNote"),
        "orderType" to state.list("orderTypes").firstOrNull { it.str("code") == o.str("type") },
        "linehaulParentRouteId" to o.int("linehaulParentRouteId"), "lineHaulParentRouteCode" to o.str("lineHaulParentRouteCode"))

    private fun destination(t: JsonObject, s: JsonObject, orders: List<JsonObject>, idBase: Int) = obj("id" to idBase + s.need("id"),
        "note" to s.str("note"), "contact" to s.o("contact"), "etaEnd" to s.str("etaEnd"), "etaStart" to s.str("etaStart"),
        "sortOrder" to s.int("sortOrder"), "orders" to orders.sortedBy { it.int("sortOrder") }.map { orderJson(t, it) },
        "containers" to (s.get("containers") ?: JsonArray()), "notificationCodes" to (s.get("notificationCodes") ?: JsonArray()))

    /** GetStops: one destination per stop with the orders shown there; will-calls awaiting an answer and cancelled orders apart. */
    private fun stops(t: JsonObject, r: JsonObject): JsonObject {
        val stops = r.list("stops").sortedBy { it.int("sortOrder") }
        val orders = r.list("orders")
        fun group(idBase: Int, pick: (JsonObject) -> Boolean) = stops.mapNotNull { s ->
            orders.filter { pick(it) && stopIdOf(it) == s.int("id") }.takeIf { it.isNotEmpty() }?.let { destination(t, s, it, idBase) }
        }
        val startPoints = stops.filter { s -> s.o("contact")?.list("settings")?.any { it.str("code") == "StopType" && it.str("value").equals("startpoint", true) } == true }
        return obj("id" to r.int("id"), "routeTemplateName" to r.str("routeTemplateName"), "loadDate" to r.str("loadDate"),
            "locationId" to r.int("locationId"), "vehicleId" to r.int("vehicleId"), "departure" to r.str("departure"),
            "timezone" to zone.id, "mobileTimezone" to zone.id,
            "destinations" to stops.mapNotNull { s ->
                ordersAt(r, s.int("id")).takeIf { it.isNotEmpty() || (s in startPoints && !s.has("arrived")) }?.let { destination(t, s, it, 0) }
            },
            "forConfirmation" to group(1_000_000) { !done(it) && it.bool("pending") },
            "cancelled" to group(2_000_000) { it.bool("cancelled") },
            "routeType" to r.o("routeType"))
    }

    /** SendCacheData: the base64 of the app's requests.txt (comma-separated {api, parameters} records), each applied like its own call. */
    private fun sendCacheData(d: JsonObject, auth: String?, b: JsonObject) {
        val data = String(Base64.getMimeDecoder().decode(b.str("base64EncodedData") ?: ""), Charsets.UTF_8)
        val results = (if (data.isBlank()) emptyList() else JsonParser.parseString("[$data]").asJsonArray.map { it.asJsonObject }).map { e ->
            val path = when (e.str("api")) {
                "AddMultipleOrderStatusAttachment", "GenerateEtaErrorCode", "GenerateHandoffValidationCode", "GenerateProximityCode",
                "SetClinicNoteRead", "SetStatusForOrders" -> "Order/" + e.str("api")
                "SetStatusForOrdersTransit" -> "Order/SetStatusForOrders"
                "BatchCreateVehicleLocation", "CreateVehicleLocation" -> "VehicleLog/" + e.str("api")
                "ClockIn" -> "EmployeeTimeSheet/ClockIn"
                "CreateDriverOrderIncident" -> "OrderIncidents/CreateDriverOrderIncident"
                "CreateLaboratoryPickup" -> "LaboratoryPickup/CreateLaboratoryPickup"
                "CreateUserEvent" -> "UserEvent/Create"
                "SaveChecklist" -> "Vehicle/SaveChecklist"
                "SetContainersForDestination", "SetStartTime" -> "Route/" + e.str("api")
                "SetFirebaseToken" -> "DriverClient/SetFirebaseToken"
                else -> null
            }
            val outcome = path?.let { handle("POST", API + it, emptyMap(), auth, e.str("parameters") ?: "").second }
            obj("api" to e.str("api"), "success" to outcome?.get("success"), "error" to (outcome?.o("error")?.str("message") ?: "unknown api".takeIf { path == null }))
        }
        record("cacheData", d, obj("results" to results))
    }

    /** Dispatch (stand-in only): adds a will-call order awaiting confirmation to a route and pushes NEW_ORDERS to its driver. */
    @Synchronized fun dispatchWillCall(routeId: Int, stopId: Int? = null, deliveryStopId: Int? = null, orderType: String = "CALLIN"): JsonObject {
        val r = routes[routeId] ?: throw ApiError(404, "Route $routeId not found.")
        val refs = r.list("orders").filter { it.int("pickup") != null && (stopId == null || it.int("pickup") == stopId) }
        val ref = refs.firstOrNull { !done(it) && it.str("status") in FOR_PICKUP } ?: refs.firstOrNull()
        val pickup = stopId ?: ref?.int("pickup") ?: fail("stopId is required for this route.")
        if (r.list("stops").none { it.int("id") == pickup }) fail("Stop $pickup is not on route $routeId.")
        if (state.list("orderTypes").none { it.str("code") == orderType }) fail("Unknown order type $orderType.")
        val id = routes.values.flatMap { it.list("orders") }.maxOf { it.need("id") } + 1
        r.getAsJsonArray("orders").add(obj("id" to id, "sortOrder" to r.list("orders").maxOf { it.int("sortOrder") ?: 0 } + 1, "type" to orderType,
            "status" to "WAITING_PICKUP", "pickup" to pickup, "delivery" to (deliveryStopId ?: ref?.int("delivery") ?: r.list("stops").last().int("id")),
            "packages" to JsonArray(), "tags" to JsonArray(), "pending" to true))
        val message = obj("Code" to "NEW_ORDERS", "RouteId" to routeId.toString(), "Content" to "New will call order $id on route $routeId").toString()
        val notified = vehicles.values.filter { it.int("activeRouteId") == routeId }.mapNotNull { it.int("userId") }
        notified.forEach { push(it, message) }
        return obj("orderId" to id, "notifiedDrivers" to notified)
    }
}
