/*
 * Keeps a driver device subscribed to a SignalR hub and reacts to new-order pushes by refreshing
 * the current route and reading unseen orders aloud. Construction registers a network callback.
 * connect() adopts a TextToSpeech engine, attaches listeners and opens the hub, and disconnect()
 * unregisters the callback and closes the hub. A NEW_ORDERS message flows through getStops,
 * saveGetStops and checkNotification to speak, and acts only when its route id matches the stored
 * route. Network changes are saved to the local database, and after a loss the shared
 * isDisconnected flag makes later availability events reconnect.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.speech.tts.TextToSpeech

import com.google.gson.Gson
import com.smartarmenia.dotnetcoresignalrclientjava.HubConnection
import com.smartarmenia.dotnetcoresignalrclientjava.HubConnectionListener
import com.smartarmenia.dotnetcoresignalrclientjava.HubEventListener
import com.smartarmenia.dotnetcoresignalrclientjava.HubMessage
import com.smartarmenia.dotnetcoresignalrclientjava.WebSocketHubConnectionP2
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.text_to_speech_settings.TextToSpeechSettingsGetAll
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.NetworkStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PushNotifManager(val context: Context) {

    /**
     * Becomes true on the first loss of connectivity, and checkNetworkConnection reads it to
     * decide whether an availability event should call connect.
     */
    private var isDisconnected = false
    /**
     * speak does nothing while this is null, and connect sets it only when it is still null.
     */
    private var voiceNotification: TextToSpeech? = null
    private val settingsPref by lazy { SettingsPreferences.getInstance(context) }
    private val driveDb by lazy { DriveDb.getInstance(context) }
    private val writeLog by lazy { Logger.getInstance(context) }
    private val connectivityManager by lazy { context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    // we use tenant as base url
    private val baseUrl = ServerPreferences.getInstance(context).data?.tenant ?: "https://api.tenant.example/"
    /**
     * The auth token is read once, at construction, so this instance keeps using the token that
     * was stored when it was created.
     */
    private val authHeader = String.format(context.getString(R.string.authenticate_bearer), LoginPreferences.getInstance(context).authToken)
    /**
     * The hub URL is also fixed at construction, formatted from the string resource with baseUrl.
     */
    private val connection: HubConnection = WebSocketHubConnectionP2(String.format(context.getString(R.string.signal_r_port), baseUrl), authHeader)

    /**
     * Only logs; payload handling for incoming messages happens in
     * hubConnectionListener.onMessage.
     */
    private val hubEventListener = object : HubEventListener {
        override fun onEventMessage(message: HubMessage?) {
            writeLog(TAG, "hubEventListener onEventMessage")
        }
    }

    private val hubConnectionListener = object : HubConnectionListener {
        override fun onConnected() {
            writeLog(TAG, "hubConnectionListener onConnected")
        }

        override fun onDisconnected() {
            writeLog(TAG, "hubConnectionListener onDisconnected")
        }

        override fun onError(exception: Exception?) {
            exception?.let {
                writeLog(TAG, "hubConnectionListener onError=${it.message}")
            }
        }

        override fun onMessage(message: HubMessage?) {
            message?.let {
                it.arguments.forEach {
                   // Each argument is treated as a JSON object whose "message" field holds a JSON
                   // string, so that string is parsed a second time into PushMessageData.
                   val messageData = it.asJsonObject.get("message").asString.run {
                        Gson().fromJson(this, PushMessageData::class.java)
                    }
                    // Messages without a Code are dropped, and any code other than NEW_ORDERS,
                    // such as NEW_CHAT, is only logged.
                    messageData.Code?.let { code ->
                        if (code == PushMessageCode.NEW_ORDERS.value) {
                            writeLog(TAG, "hubConnectionListener received call ins for route=${messageData.RouteId}")
                            getStops(messageData.RouteId)
                        } else {
                            writeLog(TAG, "hubConnectionListener received message=${messageData.Content}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call starts its own coroutine on the IO dispatcher, and callers discard the returned
     * Job.
     */
    private fun saveNetworkCallback(code: String) = CoroutineScope(Dispatchers.IO).launch {
        driveDb.driveDao().setNetworkStatusEnt(
            NetworkStatusEnt(
                status = code
            )
        )
    }

    /**
     * Stores the fetched route, then reads it back from local storage and hands that stored copy
     * to checkNotification.
     */
    private fun saveGetStops(value: RouteEnt) {
        GetStops.setLocal(context, value) {
            GetStops.local(context) {
                checkNotification(it)
            }
        }
    }

    private fun checkNotification(result: RouteEnt?) {
        result?.run {
            // Only orders in forConfirmation whose seen flag is false are announced.
            val orders = forConfirmation.filter { !it.seen }
            // Without a NEW_ORDER template, or with null template content, nothing is spoken and
            // no orders are passed to hasRead.
            TextToSpeechSettingsGetAll.local(context, VoiceNotificationType.NEW_ORDER.data.code) {
                it?.content?.let { template ->
                    GetProfile.localEdition(context) { authUser ->
                        val unknown = context.getString(R.string.unnamed)
                        val regular = context.getString(R.string.regular)
                        val single = context.getString(R.string.period_space)
                        orders.map { route ->
                            val type = route.orders.firstOrNull()?.orderType?.description ?: regular
                            val customer = route.contact?.getTitle(context, authUser) ?: unknown
                            template.replace("<order_type>", type).replace("<customer>", customer)
                        }.run {
                            // The phrases, one per unseen order, are joined with the period_space
                            // string between them.
                            speak(StringUtils.separator(this, single))
                        }
                        // Runs after speak and receives a new ArrayList copy of the same filtered
                        // orders, even when that list is empty.
                        SetStatusForOrders.hasRead(context, ArrayList(orders))
                    }
                }
            }
        }
    }

    private fun speak(message: String) {
        if (settingsPref.voiceNotificationEnabled) {
            // The regex appends a comma after every digit, so "Stop 12" becomes "Stop 1,2,".
            // QUEUE_ADD places this after any speech already queued instead of interrupting it.
            voiceNotification?.speak(message.replace("[0-9]".toRegex(), "$0,"), TextToSpeech.QUEUE_ADD, null, null)
        }
    }

    /**
     * Refreshes stops only when the pushed RouteId equals the stored route id as a string. A null
     * RouteId or a different route is ignored.
     */
    private fun getStops(messageRouteId: String?) {
        GetStops.idLocal(context) { id ->
            messageRouteId?.let {
                if (it == id.toString()) {
                    GetStops.execute(context) {
                        // A response without data or result, or a null conversion, ends the chain
                        // without saving or speaking.
                        it.data?.result?.toRouteEnt(context)?.let { route ->
                            saveGetStops(route)
                        }
                    }
                }
            }
        }
    }

    /**
     * All three events defer to checkNetworkConnection, which rechecks connectivity through
     * NetworkUtils instead of relying on which callback fired.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            super.onLost(network)
            writeLog(TAG, "networkCallback onLost")
            checkNetworkConnection()
        }

        override fun onUnavailable() {
            super.onUnavailable()
            writeLog(TAG, "networkCallback onUnavailable")
            checkNetworkConnection()
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            writeLog(TAG, "networkCallback onAvailable")
            checkNetworkConnection()
        }
    }

    private fun checkNetworkConnection() {
        if (NetworkUtils.isConnected(context)) {
            saveNetworkCallback(NetworkStatusType.ON_AVAILABLE.data.code)
            // isDisconnected is set on loss and never cleared, so every later availability event
            // calls connect(null), which reopens the hub connection if it dropped and keeps the
            // speech engine already held.
            if (isDisconnected) {
                connect(null)
            }
        } else {
            saveNetworkCallback(NetworkStatusType.ON_LOST.data.code)
            isDisconnected = true
        }
    }

    init {
        // The request matches networks using any of these four transports.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
        // Registering here makes the callback active as soon as the object exists, before connect
        // is called. disconnect is the only place it is removed.
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    fun connect(mainVoiceNotification: TextToSpeech?) {
        // The first non-null engine is kept, so later calls, including reconnects with null, reuse
        // it.
        if (voiceNotification == null) {
            voiceNotification = mainVoiceNotification
        }
        // Listeners are attached before connect() so that connection events from the start are
        // delivered.
        connection.addListener(hubConnectionListener)
        connection.subscribeToEvent(EVENT_SEND_MESSAGE, hubEventListener)
        connection.connect()
    }

    fun disconnect() {
        // After this, network changes no longer trigger saves or reconnects for this instance.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        connection.disconnect()
    }

    companion object {
        const val TAG = "PushNotifManager"

        const val EVENT_SEND_MESSAGE = "SendMessage"
    }

    /**
     * Each value is compared with PushMessageData.Code.
     */
    enum class PushMessageCode(val value: String) {
        NEW_CHAT("NEW_CHAT"),
        NEW_ORDERS("NEW_ORDERS")
    }

    /**
     * The capitalised property names are the names Gson matches against the message JSON keys.
     */
    data class PushMessageData(
        val Code: String?,
        val RouteId: String?,
        val Content: String?
    )
}
