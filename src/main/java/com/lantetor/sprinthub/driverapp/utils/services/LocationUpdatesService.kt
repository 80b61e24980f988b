package com.lantetor.sprinthub.driverapp.utils.services

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.SendCacheData
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.AuthenticateDriver
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.UserEventType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderStatusTypeItem
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.BatchCreateVehicleLocationReq
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.request.CreateVehicleLocationReq
import com.lantetor.sprinthub.driverapp.models.request.SendCacheDataReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersItem
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.utils.CryptUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.ForegroundNotif
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.PushNotifManager
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * In-process clients bind through LocalBinder and call the public methods directly on this
 * instance; the companion IS_RUNNING flag is set and cleared by the lifecycle callbacks below.
 */
class LocationUpdatesService : Service() {
    private val mBinder: IBinder = LocalBinder()
    /**
     * These lazy singletons are built from applicationContext on first use, so they are first
     * touched only after the service has been attached to its context.
     */
    private val foregroundNotification: ForegroundNotif by lazy { ForegroundNotif.getInstance(applicationContext) }
    internal val loginPref: LoginPreferences by lazy { LoginPreferences.getInstance(applicationContext) }
    private val companyPref: CompanyPreferences by lazy { CompanyPreferences.getInstance(applicationContext) }
    private val getStopsPref: GetStopsPreferences by lazy { GetStopsPreferences.getInstance(applicationContext) }
    internal val driveDb: DriveDb by lazy { DriveDb.getInstance(applicationContext) }
    internal val writeLog: Logger by lazy { Logger.getInstance(applicationContext) }
    private val pushNotifManager by lazy { PushNotifManager(applicationContext) }
    /**
     * Set to true when a token refresh is due or has failed; while true, the ordinary replay
     * branch of cachingRecurringTask is skipped until a later authentication succeeds.
     */
    var needToAuthenticate = false
    /**
     * Buffers handed to sendBatchRequest, which saves them as cached requests and then assigns
     * fresh empty lists, so the saved requests keep the old list objects.
     */
    var vehicleLocationList: MutableList<CreateVehicleLocationReq> = mutableListOf()
    var setStatusForOrdersItemList: MutableList<SetStatusForOrdersItem> = mutableListOf()
    /**
     * Stays true unless the profile setting decodes to false; removeLocationUpdates flushes
     * buffered logs only while it is true.
     */
    internal var isBatchRequestEnabled = true
    /**
     * Stays false unless the profile setting decodes to true; it picks the batch-file branch or
     * the per-request branch of cachingRunnable.
     */
    var isSendCacheDataEnabled = false
    /**
     * Epoch millis of the last vehicle log upload; set in onCreate and in sendBatchRequest, and
     * compared against a 10-minute window.
     */
    private var lastVehicleLog: Long = 0
    /**
     * Starts at 0, so the first batch pass always counts as triggered by the timer.
     */
    private var lastSendCache: Long = 0
    /**
     * Counts batch-mode ticks; cachingRecurringTask forces a per-request replay once it exceeds
     * 30, and callCacheRequest resets it to 0, so at 2 s per tick the force happens about once a
     * minute.
     */
    private var cacheChecker: Int = 0
    /**
     * sendCacheAsync skips a row whose id equals this entity's id.
     */
    var previousSuccessCache: CachingRequestEnt? = null
    var sendingCache = false
    var authenticating = false
    var sendingLogin = false
    /**
     * Main-looper handler created by startCachingRequest or restartCachingRequest; null until one
     * of them runs.
     */
    private var cachingHandler: Handler? = null
    private var mChangingConfiguration = false
    private var mNotificationManager: NotificationManager? = null
    private var mLocationRequest: LocationRequest? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    private var previousLocationMeters:Location? = null
    /**
     * Minutes; replaced on each non-forced tick by the profile's token refresh setting when
     * present.
     */
    private var autoRefreshTimer: Long = DEFAULT_TOKEN_REFRESH_TIME
    private var mServiceHandler: Handler? = null
    private var mReceiver: MyReceiver? = null
    /**
     * Delay in milliseconds for the refresh worker; refreshTokenWorker schedules nothing while it
     * is null.
     */
    var expireSession: Long? = null

    /**
     * The interval is read from the companion variable when the service is constructed, so
     * changing updateIntervalMilliseconds later only affects services created afterwards.
     */
    private val prodLocationRequest = LocationRequest().apply {
        interval = LocationUpdatesService.updateIntervalMilliseconds
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        smallestDisplacement = SMALLEST_DISPLACEMENT
    }
    /**
     * A zero smallest displacement with a one-second interval lets every fix through.
     */
    private val debugLocationRequest = LocationRequest().apply {
        interval = DEBUG_INTERVAL_MILLIS
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        smallestDisplacement = DEBUG_SMALLEST_DISPLACEMENT
    }

    /**
     * Each tick runs on the main looper and reposts itself 2000 ms later, so it keeps running
     * until stopCachingRequest or onDestroy removes it. Batch mode builds the base64 file and
     * counts ticks; otherwise the tick replays cached requests one at a time and uploads vehicle
     * logs every 10 minutes.
     */
    private val cachingRunnable = object : Runnable {
        override fun run() {
            if (isSendCacheDataEnabled){
                getCacheRequestList()
                cachingRecurringTask()
                cacheChecker++
            } else {
                cachingRecurringTask()
                vehicleLogsRecurringTask()
            }
            cachingHandler?.postDelayed(this, CACHING_REQUEST_INTERVAL)
        }
    }

    /**
     * Critical-priority rows are filtered out here, so they never reach the batch file.
     */
    private fun getCacheRequestList() {
        CachingRequest.getAllLocalWithUser(applicationContext) { cache ->
            processCacheList(cache.filter { it.priorityNumber != CachedPriorityType.CRITICAL.data.priority })
        }
    }

    /**
     * Writes rows as comma-separated JSON into a file until it reaches 400 KB, then base64-encodes
     * the file and sends it when the 5-minute timer or the size limit fires. Nothing happens while
     * a send is already in flight or when the list is empty.
     */
    private fun processCacheList(cacheList: List<CachingRequestEnt>) {
        if (!sendingCache && cacheList.isNotEmpty()) {
            val cacheRequestPath = StringUtils.requestPath(this)

            cacheRequestPath?.let { cachePath ->
                val batchFile = File(cachePath)

                // Removing the old file matters because rows are appended below; without this, the
                // previous batch would be prefixed to the new one.
                if (batchFile.exists()) {
                    batchFile.delete()
                }

                var triggeredByFile = false
                // The id range filter below matches exactly the written rows only when cacheList
                // is ordered by ascending id; for an empty list both ends fall back to 0.
                val firstIndexId = cacheList.firstOrNull()?.id ?: 0
                var lastIndexId = cacheList.lastOrNull()?.id ?: 0
                val base64String: String
                if (batchFile.createNewFile()) {
                    try {
                        for ((index, cache) in cacheList.withIndex()) {
                            // The file is reopened in append mode for each row and closed again,
                            // so length() below sees all the bytes written so far.
                            FileWriter(batchFile, true).use { fileWriter ->
                                BufferedWriter(fileWriter).use { bufferedWriter ->
                                    if (index != 0) {
                                        bufferedWriter.append(",")
                                        bufferedWriter.newLine()
                                    }
                                    bufferedWriter.append(Gson().toJson(cache.toSendCacheDataReq()))
                                    lastIndexId = cache.id
                                }
                            }

                            // The limit is 400 × 1024 = 409600 bytes; the row that crosses it
                            // stays in the file, and lastIndexId already points to it when the
                            // loop stops.
                            if ((batchFile.length() >= (DEFAULT_CACHE_FILE_MAX_KB * 1024))) {
                                triggeredByFile = true
                                break
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val output = ByteArrayOutputStream()
                    Base64OutputStream(output, Base64.DEFAULT).use { encoder ->
                        FileInputStream(batchFile).use { input -> input.copyTo(encoder) }
                    }

                    base64String = output.toString()
                } else {
                    // When the file cannot be created, nothing is encoded, but the timer check
                    // below can still start a send.
                    base64String = ""
                }
                // For example, with a last send at 10:00:00, a pass at 10:05:01 is timer-triggered
                // while one at 10:04:59 is not.
                val triggeredByTimer = lastSendCache < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)
                if (triggeredByTimer) {
                    writeLog("LocationUpdatesService", "Send Cache request triggered by time. Cache list count = ${cacheList.size}")
                }

                if (triggeredByFile) {
                    writeLog("LocationUpdatesService", "Send Cache request triggered by file size. Cache list count = ${cacheList.size}")
                    writeLog("LocationUpdatesService", "Cache Request file size = ${batchFile.length()}")
                }

                val currentCacheList = cacheList.filter { cache -> cache.id in firstIndexId .. lastIndexId }

                // The only caller drops critical rows first, so in practice the send depends on
                // the timer or the size trigger.
                val cacheHasCriticalPriority = currentCacheList.any { cache -> cache.priorityNumber == CachedPriorityType.CRITICAL.data.priority  }
                if (cacheHasCriticalPriority || triggeredByTimer || triggeredByFile) {
                    writeLog("LocationUpdatesService", "Sending Cache Requests via base64")
                    val cacheCount = currentCacheList.count { cache -> cache.priorityNumber == CachedPriorityType.CRITICAL.data.priority  }
                    val optionalCacheCount = currentCacheList.count { cache -> cache.priorityNumber == CachedPriorityType.OPTIONAL.data.priority  }
                    val importantCacheCount = currentCacheList.count { cache -> cache.priorityNumber == CachedPriorityType.IMPORTANT.data.priority  }
                    writeLog("LocationUpdatesService", "Sending Cache Requests Critical = $cacheCount Important = $importantCacheCount Optional = $optionalCacheCount")
                    // Blocks further batch passes and the per-request replay path until some other
                    // code clears it.
                    sendingCache = true
                    lastSendCache = System.currentTimeMillis()
                    writeLog("LocationUpdatesService", base64String)
                    // Flags the non-critical cached rows in the written id range with 1 so later
                    // passes skip them; this is launched just before the file is sent, so rows are
                    // flagged even if the send fails.
                    CoroutineScope(Dispatchers.Main.immediate).launch {
                        driveDb.driveDao().updateFlagCache(firstIndexId, lastIndexId, 1, CachedPriorityType.CRITICAL.data.priority)
                    }
                    sendBatchCacheRequest(base64String, firstIndexId,lastIndexId)
                }
            } ?: writeLog("LocationUpdatesService", "Request file directory not found")

        }
    }

    /**
     * The id range is passed on so that the callback acts on the same rows that were written into
     * the file.
     */
    private fun sendBatchCacheRequest(base64String: String, firstIndexId:Int,lastIndexId:Int){
        SendCacheData.execute(applicationContext, SendCacheDataReq(base64String), sendBatchCacheRequestCallback(firstIndexId,lastIndexId))
    }

    /**
     * Uploads the buffered vehicle locations once 10 minutes have passed since lastVehicleLog and
     * the buffer is not empty; for example, a last upload at 9:00 allows the next one from just
     * after 9:10.
     */
    private fun vehicleLogsRecurringTask() {

        if (lastVehicleLog < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(DEFAULT_UPLOAD_LOG_INTERVAL) && vehicleLocationList.isNotEmpty()) {
            writeLog("VEHICLE LOG", "Time triggered to upload logs")
            lastVehicleLog = System.currentTimeMillis()

            applicationContext?.let { context ->
                sendBatchRequest(context) {
                    writeLog("LocationUpdatesService", "Upload vehicle location batch")
                }
            }
        }

    }

    /**
     * Either forces a replay once cacheChecker passes 30, or refreshes autoRefreshTimer from the
     * profile and then chooses between re-authenticating and replaying cached requests.
     */
    private fun cachingRecurringTask() {
        if (cacheChecker > 30) {
            callCacheRequest {
                writeLog("LocationUpdatesService", "Restarted cache service")
            }
        } else {
            // The token check below reads autoRefreshTimer as it stands when it runs; the profile
            // value takes effect once this callback has stored it.
            GetProfile.local(applicationContext) { profile ->
                if (profile == null) {
                    writeLog("LocationUpdatesService", "Profile not found in cache")
                    return@local
                } else {
                    // The setting value is base64 text that holds a JSON number of minutes; for
                    // example, a decoded "30" gives 30, while a missing or unparsable value falls
                    // back to 60.
                    val tokenRefresh: Long? =
                        StringUtils.base64DecodeString(profile.appSettings?.items?.firstOrNull { item ->
                            item.attribute == AppSettings.TOKEN_REFRESH.value
                        }?.value)?.let { decodedStr ->
                            try {
                                Gson().fromJson(decodedStr, Long::class.java)
                            } catch (ex: Exception) {
                                null
                            }
                        }
                    autoRefreshTimer = tokenRefresh ?: DEFAULT_TOKEN_REFRESH_TIME
                }
            }

            // With a 60-minute timer and a login at 8:00, a tick at 9:00:01 triggers a refresh,
            // but only if no authentication is already running.
            if (loginPref.loginTime < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(autoRefreshTimer) && !authenticating) {
                needToAuthenticate = true

                Log.d(TAG, "Refresh token needed.")
                // authenticateDriver itself sets authenticating to true, and only when the stored
                // credentials are complete.
                authenticateDriver { success ->
                    Log.d(TAG, "IS AUTHENTICATE SUCCESS = $success")
                    if (success) {
                        needToAuthenticate = false

                        Log.d(TAG, "START Cache Request After authenticate")
                        if (!sendingCache) {
                            callCacheRequest(::cacheRequestAfterAuthenticate)
                        }
                    } else {
                        // Clearing authenticating lets a later tick retry, while
                        // needToAuthenticate stays true and keeps the plain replay branch below
                        // from running.
                        authenticating = false
                        needToAuthenticate = true
                    }
                }
            } else if (!authenticating && !needToAuthenticate && !sendingCache) {
                callCacheRequest {
                    authenticating = false
                }
            }
        }
    }

    /**
     * Resetting the counter here means every replay, forced or not, restarts the 30-tick
     * countdown.
     */
    private fun callCacheRequest(callback: () -> Unit) {
        cacheChecker = 0

        CachingRequest.local(applicationContext, callCacheRequestCallback(callback))
    }

    /**
     * Decrypts the stored password with the device id as the key and authenticates with the
     * company code; if the username, password or edition is null, the callback gets false at once
     * without a network call.
     */
    fun authenticateDriver(callback: (Boolean) -> Unit) {
        Log.d(TAG, "START AUTHENTICATE")

        val edition: String? = companyPref.companyCode
        val username: String? = loginPref.username
        val codedOldPass: String? = loginPref.password
        val oldPassword: String? =
            codedOldPass?.let { pass ->
                CryptUtils.getEncryptDecrypt(
                    Cipher.DECRYPT_MODE,
                    pass,
                    MobileUtils.getDeviceId(applicationContext)
                )
            }

        // Only null values fail this check; empty strings still count as valid.
        val validCredentials =
            listOf(username, oldPassword, edition).all { it != null }

        if (validCredentials) {
            authenticating = true
            AuthenticateDriver.execute(
                applicationContext,
                username ?: "",
                oldPassword ?: "",
                edition ?: "",
                authenticateDriverCallback(username, oldPassword, callback)
            )
        } else {
            sendingLogin = false
            callback(false)
        }
    }

    /**
     * Uses the default time zone; for example, 0 formats as "1970.01.01 00:00" on a UTC device.
     */
    fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val mFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")
        return mFormat.format(date)
    }

    /**
     * Walks the list one row at a time: rows that are flagged or that match previousSuccessCache
     * are skipped by recursing at once, and the others are executed, with the next step left to
     * the callback. Reaching the end of the list, including for an empty list, reports true.
     */
    internal fun sendCacheAsync(
        cacheList: List<CachingRequestEnt>, index: Int = 0,
        callback: (Boolean) -> Unit
    ) {
        if (cacheList.size <= index) {
            callback(true)
            return
        }
        val cache: CachingRequestEnt = cacheList[index]
        // Flag 1 is the same mark set by postCacheSuccess and by the batch path's database update.
        if (cache.flag == 1) {
            writeLog("LocationUpdatesService", "Current cache is already flagged")
            sendCacheAsync(cacheList, index + 1, callback)
            return
        }
        previousSuccessCache?.let {
            if (it.id == cache.id) {
                writeLog(
                    "LocationUpdatesService",
                    "${cache.endPoint} -> Skip current cache same as previous successful cache"
                )
                sendCacheAsync(cacheList, index + 1, callback)
                return
            }
        }

        // The send start time is handed to the callback together with the list position, so the
        // callback can resume the walk.
        val currentSentTime = System.currentTimeMillis()
        sendingCache = true
        writeLog("LocationUpdatesService", "Cache Request Execute: ${cache.endPoint}")
        CachingRequest.execute(
            applicationContext,
            cache,
            sendCacheAsyncCallback(cache, currentSentTime, cacheList, index, callback)
        )

    }
    /**
     * Marks the passed entity as sent, asks the stops screen to refresh when the row changed the
     * route, and continues with the next index.
     */
    fun postCacheSuccess(
        cache: CachingRequestEnt,
        cacheList: List<CachingRequestEnt>, index: Int,
        callback: (Boolean) -> Unit
    ) {
        cache.flag = 1
        Log.d(TAG, "Refresh stops = ${cache.updateRoute}")
        if (cache.updateRoute) {
            getStopsPref.forceRefreshMessage =
                getString(R.string.getting_updated_orders)
        }
        sendCacheAsync(cacheList, index + 1, callback)
    }

    /**
     * Order matters: the fused client and callback are created before getLastLocation, whose
     * completion can call restartLocationUpdates, which needs both of them. refreshTokenWorker
     * runs here with expireSession still at its initial value.
     */
    override fun onCreate() {
        IS_RUNNING = true
        refreshTokenWorker()
        GetProfile.local(applicationContext) { profile ->
            val batchRequestEnabled: Boolean? = profile?.let {
                StringUtils.base64DecodeString(it.appSettings?.items?.firstOrNull { item ->
                    item.attribute == AppSettings.BATCH_REQUEST_ENABLED.value
                }?.value)?.let { decodedValue ->
                    try {
                        Gson().fromJson(decodedValue, Boolean::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            writeLog("LocationUpdatesService", "IS BATCH REQUEST ENABLED = $batchRequestEnabled")
            // A missing or unparsable setting gives null, and null counts as enabled here.
            isBatchRequestEnabled = batchRequestEnabled != false

            val sendCacheDataEnabled: Boolean? = profile?.let {
                StringUtils.base64DecodeString(it.appSettings?.items?.firstOrNull { item ->
                    item.attribute == AppSettings.SEND_CACHE_DATA.value
                }?.value)?.let { decodedValue ->
                    try {
                        Gson().fromJson(decodedValue, Boolean::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            writeLog("LocationUpdatesService", "IS SEND CACHE ENABLED = $sendCacheDataEnabled")
            // Unlike the line above, null counts as disabled here; only an explicit true enables
            // batch-file sending.
            isSendCacheDataEnabled = sendCacheDataEnabled == true
        }
        // Starting the clock now means the first vehicle log upload waits a full 10 minutes.
        lastVehicleLog = System.currentTimeMillis()

        mConnectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult!!.lastLocation)
            }
        }

        // mLocation is still null at this point, so the debug request is chosen; once
        // getLastLocation stores a fix and DEBUG_MODE is off, restartLocationUpdates switches to
        // the production request.
        createLocationRequest()
        getLastLocation()

        // Handler on its own background thread; onDestroy clears its queued messages.
        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        mServiceHandler = Handler(handlerThread.looper)

        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26, and the foreground notification needs one
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val mChannel =
                NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            mNotificationManager!!.createNotificationChannel(mChannel)
        }

        mReceiver = MyReceiver()
        val locationFilter = IntentFilter()
        locationFilter.addAction("android.location.MODE_CHANGED")

        // From API 24 the default network callback reports connectivity; older devices instead get
        // the connectivity broadcast, which MyReceiver handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mConnectivityManager!!.registerDefaultNetworkCallback(networkCallback)
        else {
            locationFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        }

        registerReceiver(mReceiver, locationFilter)

        startForeground(
            NOTIFICATION_ID,
            foregroundNotification.notification
        )
    }

    override fun onStart(intent: Intent?, startId: Int) {
        super.onStart(intent, startId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(Intent(applicationContext, LocationUpdatesService::class.java))
        RetrofitClient.resetInstance(this)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        writeLog("LocationUpdatesService", "Service started")
        IS_RUNNING = true

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless it is started again.
        return Service.START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mChangingConfiguration = true
    }

    override fun onBind(intent: Intent): IBinder? {
        writeLog("LocationUpdatesService", "in onBind()")
        mChangingConfiguration = false
        return mBinder
    }

    override fun onRebind(intent: Intent) {
        IS_RUNNING = true

        writeLog("LocationUpdatesService", "in onRebind()")
        mChangingConfiguration = false
        super.onRebind(intent)
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        writeLog("LocationUpdatesService", "Last client unbound from service")
        IS_RUNNING = false

        return true
    }

    override fun onDestroy() {
        IS_RUNNING = false
        writeLog("LocationUpdatesService", "Location Update Service Destroyed")
        // The receiver was registered in onCreate for every API level, so it is unregistered for
        // every level here.
        unregisterReceiver(mReceiver!!)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // IllegalArgumentException is thrown when the callback is not registered; it is
                // only logged.
                mConnectivityManager!!.unregisterNetworkCallback(networkCallback)
            } catch (e: IllegalArgumentException) {
                writeLog("LocationUpdatesService", e.stackTrace.toString())
            }
        }
        mServiceHandler!!.removeCallbacksAndMessages(null)
        mLocationCallback?.let { mFusedLocationClient?.removeLocationUpdates(it) }
        pushNotifManager.disconnect()
        // Removing the runnable stops the main looper from running further ticks against this
        // destroyed instance.
        cachingHandler?.run { cachingHandler?.removeCallbacks(cachingRunnable) }
    }

    /**
     * Schedules a one-shot RefreshTokenWorker after expireSession milliseconds.
     */
    private fun refreshTokenWorker() {
        expireSession?.let { expireSession ->
            val workRequest =
                OneTimeWorkRequest.Builder(RefreshTokenWorker::class.java)
                    .setInitialDelay(expireSession, TimeUnit.MILLISECONDS)
                    .build()
            WorkManager.getInstance(applicationContext).enqueue(workRequest)
        }
    }

    /**
     * Starts the service on its own so it keeps running after clients unbind, then requests
     * updates that are delivered on the calling thread's looper.
     */
    fun requestLocationUpdates() {
        writeLog("LocationUpdatesService", "Requesting location updates")

        startService(Intent(applicationContext, LocationUpdatesService::class.java))
        try {
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback!!, Looper.myLooper())
        } catch (unlikely: SecurityException) {
            writeLog("LocationUpdatesService", "Lost location permission. Could not request updates. $unlikely")
        }
    }

    /**
     * Flushes any buffered vehicle logs first, while batch mode is on, and then stops updates, the
     * foreground state and the service.
     */
    fun removeLocationUpdates() {
        try {
            writeLog("LocationUpdatesService", "isBatchRequestEnabled : $isBatchRequestEnabled vehicleLocationList = ${vehicleLocationList.size}")
            if (isBatchRequestEnabled && vehicleLocationList.isNotEmpty()) {
                writeLog("LocationUpdatesService", "applicationContext : $applicationContext")
                applicationContext?.let { context ->
                    sendBatchRequest(context) {
                        writeLog("LocationUpdatesService", "Sent remaining vehicle logs")
                    }
                }
            }
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
            stopForeground(true)
            stopSelf()
        } catch (unlikely: SecurityException) {
            writeLog("LocationUpdatesService", "Lost location permission. Could not remove updates. $unlikely")
        }
    }

    /**
     * Rebuilds the request so that a newly known location or a changed DEBUG_MODE takes effect,
     * then removes and re-adds the callback with it.
     */
    fun restartLocationUpdates() {
        mFusedLocationClient?.let { fusedLocationClient ->
            mLocationCallback?.let { locationCallback ->
                createLocationRequest()
                Log.d(TAG,"${mLocationRequest?.interval}")
                try {
                    fusedLocationClient.removeLocationUpdates(locationCallback)
                    fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper())
                } catch (unlikely: SecurityException) {
                    writeLog(
                        "LocationUpdatesService",
                        "Lost location permission. Could not remove updates. $unlikely"
                    )
                }
            } ?: writeLog("LocationUpdatesService", "location restart failed.")
        } ?: writeLog("LocationUpdatesService", "location restart failed.")
    }

    /**
     * On success, stores the last known fix; outside debug mode it then restarts updates so the
     * production request replaces the debug one picked in onCreate.
     */
    fun getLastLocation() {
        try {
            mFusedLocationClient!!.lastLocation
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null) {
                        mLocation = task.result
                        if (!DEBUG_MODE)
                            restartLocationUpdates()
                    } else {
                        writeLog("LocationUpdatesService", "Failed to get location.")
                    }
                }
        } catch (unlikely: SecurityException) {
            writeLog("LocationUpdatesService", "Lost location permission.$unlikely")
        }
    }

    /**
     * Adds the distance from the stored previous position to the stored mileage and emits a
     * vehicle location only once the total reaches manualSmallestDisplacementMeters (0 in debug
     * mode). For example, 30 m stored plus a 25 m move gives 55 ≥ 50, so 55 is reported and the
     * total resets to 0; the very first fix has no previous position and is only stored.
     */
    private fun createVehicleLocation(current: Location) {
        // If the stored position has a null coordinate, this Location keeps its default 0.0
        // values.
        val previousLocation = loginPref.currentLocation?.let{
            Location("previous location meters").apply {
                val longitude = it.longitude
                val latitude = it.latitude
                if(longitude!=null && latitude != null){
                    this@apply.longitude = it.longitude ?: 0.0
                    this@apply.latitude = it.latitude ?: 0.0
                }
            }
        }

        // The current fix is stored before the comparison, so the next fix measures from this one
        // even when nothing is emitted.
        loginPref.currentLocation = Geocode(current.latitude, current.longitude)

        previousLocation?.let { prevLoc ->
            val metersMoved = current.distanceTo(prevLoc)
            loginPref.currentMileage += metersMoved
            val currentMileage = loginPref.currentMileage

            val smallestDisplacement =
                if (!DEBUG_MODE) manualSmallestDisplacementMeters else 0

            if (currentMileage < smallestDisplacement) {
                return
            }
            applicationContext?.let { context ->
                loginPref.currentMileage = 0.0f

                loggingDetails(createVehicleLocationCallback(current, currentMileage, context))
            }

        }

    }

    /**
     * Turns both buffers into cached requests, stores them for the current user on a background
     * coroutine, and replaces the buffers with empty lists straight away, before the database
     * write finishes.
     */
    fun sendBatchRequest(context: Context, callback: () -> Unit) {
        this.lastVehicleLog = System.currentTimeMillis()

        val cacheVehicleBatchLog = BatchCreateVehicleLocationReq(vehicleLocationList).saveRequest(context)
        val cacheBatchSetStatus = SetStatusForOrdersReq(setStatusForOrdersItemList).saveRequestWithType(
            context,
            CachedSettingsType.SetStatusForOrdersTransit.data
        )
        GlobalScope.launch {
            writeLog("VEHICLE LOG", "CACHE BATCH REQUEST DONE")
            driveDb.driveDao()
                .setCacheListWithUserId(listOfNotNull(cacheVehicleBatchLog, cacheBatchSetStatus), context)
            // The callback runs on the GlobalScope coroutine's default dispatcher, not on the main
            // thread.
            callback.invoke()
        }

        vehicleLocationList = mutableListOf()
        setStatusForOrdersItemList = mutableListOf()


    }

    /**
     * Does nothing while the delivery or pickup screen is active. Otherwise it picks an in-transit
     * status from the edition and the first order's status, finds its id, and saves one cached
     * request that covers every order on the route; every other case reports null.
     */
    fun setStatusInTransit(
        edition: String,
        orderStatusTypes: List<OrderStatusTypeItem>,
        geocode: Geocode,
        time: String,
        callback: (CachingRequestEnt?) -> Unit
    ) {
        val toSendInTransit = !getStopsPref.activeDeliveryPickupScreen

        if (!toSendInTransit) {
            callback(null)
        } else {
            getStopsAsync { route ->
                if (route == null) {
                    callback(null)
                } else {
                    val requestCode = route.orders.firstOrNull()?.status?.code

                    // For antech, a first-order code in forDelivery gives DELIVERY_IN_TRANSIT and
                    // any other code gives PICKUP_IN_TRANSIT; for hello fresh, only a delivery
                    // code gives a status; every other edition, or antech with no orders, gives
                    // null.
                    val requiredStatus = when {
                        edition == getString(R.string.edition_antech) && requestCode != null -> if (requestCode in forDelivery) {
                            OrderStatusType.DELIVERY_IN_TRANSIT.data.code
                        } else {
                            OrderStatusType.PICKUP_IN_TRANSIT.data.code
                        }
                        edition == getString(R.string.edition_hello_fresh) ->
                            if (requestCode in forDelivery) OrderStatusType.DELIVERY_IN_TRANSIT.data.code
                            else null //hellofresh use only inTransit for delivery
                        else -> null
                    }

                    val inTransitStatusId = orderStatusTypes
                        .firstOrNull { it.code == requiredStatus }
                        ?.id

                    if (inTransitStatusId != null) {
                        applicationContext?.let { context ->
                            run {
                                callback(
                                    SetStatusForOrdersReq(route.orders.map { order ->
                                        SetStatusForOrdersItem(
                                            geocode,
                                            null,
                                            order.id,
                                            inTransitStatusId,
                                            time
                                        )
                                    }).saveRequestWithType(context, CachedSettingsType.SetStatusForOrdersTransit.data)
                                )
                            }
                        } ?: callback(null)
                    } else {
                        callback(null)
                    }
                }
            }

        }
    }
    /**
     * Same status choice as setStatusInTransit, but it returns one item per order by calling the
     * callback once per order instead of saving a request. A route with no orders has a null first
     * code, so every edition ends in a single null callback.
     */
    fun setBatchStatusInTransit(
        edition: String,
        orderStatusTypes: List<OrderStatusTypeItem>,
        geocode: Geocode,
        time: String,
        callback: (SetStatusForOrdersItem?) -> Unit
    ) {
        val toSendInTransit = !getStopsPref.activeDeliveryPickupScreen

        if (!toSendInTransit) {
            callback(null)
        } else {
            getStopsAsync { route ->
                if (route == null) {
                    callback(null)
                } else {
                    val requestCode = route.orders.firstOrNull()?.status?.code

                    val requiredStatus = when {
                        edition == getString(R.string.edition_antech) && requestCode != null -> if (requestCode in forDelivery) {
                            OrderStatusType.DELIVERY_IN_TRANSIT.data.code
                        } else {
                            OrderStatusType.PICKUP_IN_TRANSIT.data.code
                        }
                        edition == getString(R.string.edition_hello_fresh) ->
                            if (requestCode in forDelivery) OrderStatusType.DELIVERY_IN_TRANSIT.data.code
                            else null //hellofresh use only inTransit for delivery
                        else -> null
                    }

                    val inTransitStatusId = orderStatusTypes
                        .firstOrNull { it.code == requiredStatus }
                        ?.id

                    if (inTransitStatusId != null) {
                        applicationContext?.let { context ->
                            route.orders.forEach { order ->
                                callback(
                                    SetStatusForOrdersItem(geocode, null, order.id, inTransitStatusId, time)
                                )
                            }
                        } ?: callback(null)
                    } else {
                        callback(null)
                    }
                }
            }

        }
    }

    /**
     * Runs the stops lookup on the main dispatcher, starting right away when already on the main
     * thread.
     */
    private fun getStopsAsync(callback: (DestinationEnt?) -> Unit) {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            getStopsAsyncCallback(callback)
        }
    }

    /**
     * Reports null for both the route and the profile when there is no application context.
     */
    private fun loggingDetails(callback: (RouteEnt?, ProfileEnt?) -> Unit) {
        applicationContext?.let { context ->
            GetStops.localDetailsOnly(
                context, loggingDetailsCallback(callback))
        } ?: callback(null, null)
    }

    private fun onNewLocation(location: Location) {
        Log.d(TAG, "New location: lat = ${location.latitude}, lon = ${location.longitude}")
        // mLocation is updated first, so user events and createLocationRequest see this fix.
        mLocation = location

        createVehicleLocation(location)

        // Notify anyone listening for broadcasts about the new location.
        val intent = Intent(ACTION_BROADCAST)
        intent.putExtra(EXTRA_LOCATION, location)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun createLocationRequest() {
        mLocation?.let {
            mLocationRequest = if (!DEBUG_MODE) prodLocationRequest else debugLocationRequest
        } ?: run {
            mLocationRequest = debugLocationRequest
        }
    }

    /**
     * Each connect or loss is logged as an optional user event with the last known coordinates,
     * which may be null. A reconnect also rebuilds the location request, but that only takes
     * effect on the next restartLocationUpdates.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                createLocationRequest()
                mIsNetworkConnected = true
                callCreateUserEvent(
                    UserEventType.NETWORK_CONNECTED.value,
                    true.toString(),
                    mLocation?.latitude,
                    mLocation?.longitude
                )
            }

            override fun onLost(network: Network) {
                super.onLost(network)

                mIsNetworkConnected = false
                callCreateUserEvent(
                    UserEventType.NETWORK_CONNECTED.value,
                    false.toString(),
                    mLocation?.latitude,
                    mLocation?.longitude
                )
            }
        }

    private var mConnectivityManager: ConnectivityManager? = null
    private var mIsNetworkConnected: Boolean = false

    /**
     * Gives bound in-process clients direct access to this service instance.
     */
    inner class LocalBinder : Binder() {
        internal val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }

    /**
     * Scans the running services for this class and reports whether that entry is in the
     * foreground.
     */
    private fun serviceIsRunningInForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Last known fix, set by getLastLocation and onNewLocation; once it is non-null,
     * createLocationRequest can choose the production request.
     */
    var mLocation: Location? = null

    private fun stopPushNotifications() {
        pushNotifManager.disconnect()
    }

    fun startPushNotifications(voiceNotification: TextToSpeech?) {
        pushNotifManager.connect(voiceNotification)
    }

    /**
     * A second call removes and reposts the runnable through restartCachingRequest, so only one
     * copy of the loop is ever queued. post runs the first tick without the 2-second delay.
     */
    fun startCachingRequest() {
        writeLog("LocationUpdatesService", "Starting cache service. Handler is ${if (cachingHandler != null) "not null" else "null"}")
        if (cachingHandler == null) {
            cachingHandler = Handler(Looper.getMainLooper())
            cachingHandler?.post(cachingRunnable)
        } else {
            restartCachingRequest()
        }
    }

    fun stopCachingRequest() {
        cachingHandler?.removeCallbacks(cachingRunnable)
    }

    fun restartCachingRequest() {
        writeLog("LocationUpdatesService", "Restarting cache service")
        stopCachingRequest()
        if (cachingHandler == null)
            cachingHandler = Handler(Looper.getMainLooper())

        cachingHandler?.post(cachingRunnable)
    }

    /**
     * Queued with optional priority, a current UTC timestamp and a no-op callback.
     */
    fun callCreateUserEvent(code: String, value: String, latitude: Double?, longitude: Double?) {
        val createUserEventReq = CreateUserEventReq(code, value, DateUtils.currentUtc(this), latitude, longitude)
        CreateUserEvent.enqueue(this, createUserEventReq, CachedPriorityType.OPTIONAL, callCreateUserEventCallback)
    }

    /**
     * On a location mode change, rebuilds the request while online and logs LOCATION_ENABLED,
     * which is true only when the GPS or network provider is on and fine location permission is
     * granted. Before API 24 it also turns connectivity broadcasts into NETWORK_CONNECTED events.
     */
    internal inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            if (action.matches("android.location.MODE_CHANGED".toRegex())) {
                if (mIsNetworkConnected) {
                    createLocationRequest()
                }
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val isEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))

                val logCheck = isEnabled && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                callCreateUserEvent(
                    UserEventType.LOCATION_ENABLED.value,
                    logCheck.toString(),
                    mLocation?.latitude,
                    mLocation?.longitude
                )
            }
            // Any intent without network info, such as the mode-change broadcast, is skipped here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val info = intent.getParcelableExtra<Parcelable>(ConnectivityManager.EXTRA_NETWORK_INFO)
                if (info != null) {
                    val state = (info as NetworkInfo).state
                    if (state == NetworkInfo.State.CONNECTED) {
                        createLocationRequest()
                        callCreateUserEvent(
                            UserEventType.NETWORK_CONNECTED.value,
                            true.toString(),
                            mLocation?.latitude,
                            mLocation?.longitude
                        )
                    } else {
                        callCreateUserEvent(
                            UserEventType.NETWORK_CONNECTED.value,
                            false.toString(),
                            mLocation?.latitude,
                            mLocation?.longitude
                        )
                    }
                }
            }
        }
    }
    /**
     * These factories wrap this service and the call's arguments into separate handler objects
     * that carry out each asynchronous step.
     */
    internal fun getDriveDbInstance() = driveDb
    private fun sendBatchCacheRequestCallback(firstId: Int, lastId: Int) = SendBatchCacheCallback(this, firstId, lastId)
    private fun cacheRequestAfterAuthenticate() = EndCacheRequestLog()
    private fun callCacheRequestCallback(callback: () -> Unit) = CacheListHandler(this, callback)
    private fun authenticateDriverCallback(username: String?, password: String?, callback: (Boolean) -> Unit) =
        AuthenticateDriverHandler(this, username ?: "", password ?: "", callback)
    private fun sendCacheAsyncCallback(cache: CachingRequestEnt, currentDate: Long, cacheList: List<CachingRequestEnt>, index: Int, callback: (Boolean) -> Unit) =
        SendCacheAsyncCallback(this, cache, currentDate, cacheList, index, callback)
    private fun createVehicleLocationCallback(current: Location, mileage: Float, context: Context) = VehicleLocationHandler(this, current, mileage, context)
    private suspend fun getStopsAsyncCallback(callback: (DestinationEnt?) -> Unit) = StopsAsyncCoroutine(this, callback).invokeSuspend()
    private fun loggingDetailsCallback(callback: (RouteEnt?, ProfileEnt?) -> Unit) = LoggingDetailsCallback(this, callback)
    private val callCreateUserEventCallback = NoOpCallback

    /**
     * Shared by all instances; DEBUG_MODE, manualSmallestDisplacementMeters and
     * updateIntervalMilliseconds can be changed from outside the service.
     */
    companion object {
        private const val TAG = "LocationUpdatesService"
        private const val PACKAGE_NAME = "com.lantetor.sprinthub.driverapp"
        const val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"
        const val EXTRA_LOCATION = "$PACKAGE_NAME.location"
        private const val NOTIFICATION_ID = 12345678
        private const val CHANNEL_ID = "channel_01"
        private const val SMALLEST_DISPLACEMENT = 5f
        /**
         * Milliseconds between ticks of the caching loop.
         */
        private const val CACHING_REQUEST_INTERVAL = 2000L
        /**
         * Minutes; used whenever the profile has no usable token refresh setting.
         */
        private const val DEFAULT_TOKEN_REFRESH_TIME = 60L
        /**
         * Minutes between automatic vehicle log uploads.
         */
        private const val DEFAULT_UPLOAD_LOG_INTERVAL = 10L
        private const val DEBUG_INTERVAL_MILLIS = 1 * 1000L
        private const val DEBUG_SMALLEST_DISPLACEMENT = 0.0f
        /**
         * Kilobytes; multiplied by 1024 to give the 409600-byte file limit.
         */
        private const val DEFAULT_CACHE_FILE_MAX_KB = 400
        private const val DEFAULT_SEND_CACHE_INTERVAL = 5L
        /**
         * Meters of accumulated movement needed before a vehicle location is emitted outside debug
         * mode.
         */
        var manualSmallestDisplacementMeters = 50
        var updateIntervalMilliseconds: Long = 30000//in milli seconds
        private const val DAY_MILLISECONDS = 86400000L
        /**
         * When true, onNewLocation emits a record on every fix after the first, and
         * getLastLocation does not switch to the production request.
         */
        var DEBUG_MODE = false
        var IS_RUNNING = false

    }
}
