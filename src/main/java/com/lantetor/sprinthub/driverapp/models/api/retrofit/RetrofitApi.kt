/*
 * Declares the driver app's backend endpoints as a Retrofit interface. Retrofit generates the
 * implementation when RetrofitClient calls create on it, and each method only returns a Call, so
 * no request is sent until the caller runs execute or enqueue on it. Request objects go out as
 * JSON bodies and replies come back wrapped in ApiResponse, both through the Gson converter the
 * client installs; only cachingRequest skips conversion, sending a prebuilt RequestBody as it is.
 * Apart from the two sign-in calls, every method takes the Authorization header value from its
 * caller and sends it verbatim, so callers must already hold a current token.
 */
package com.lantetor.sprinthub.driverapp.models.api.retrofit

import com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt
import com.lantetor.sprinthub.driverapp.models.local.GetPickupItemTypeRes
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.VehicleEmb
import com.lantetor.sprinthub.driverapp.models.request.AddOrderStatusAttachmentMultipleReq
import com.lantetor.sprinthub.driverapp.models.request.ArriveAtDestinationReq
import com.lantetor.sprinthub.driverapp.models.request.AuthenticateDriverReq
import com.lantetor.sprinthub.driverapp.models.request.BatchCreateVehicleLocationReq
import com.lantetor.sprinthub.driverapp.models.request.ChangeSortOrderReq
import com.lantetor.sprinthub.driverapp.models.request.CheckReq
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.request.CreateDriverOrderIncidentReq
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryDeliveryReq
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.request.CreateVehicleLocationReq
import com.lantetor.sprinthub.driverapp.models.request.CustomPickupReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateForRouteReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateHandoffValidationCodeReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.request.NotifyContactReq
import com.lantetor.sprinthub.driverapp.models.request.PickupReq
import com.lantetor.sprinthub.driverapp.models.request.SaveChecklistReq
import com.lantetor.sprinthub.driverapp.models.request.SendCacheDataReq
import com.lantetor.sprinthub.driverapp.models.request.SetActiveReq
import com.lantetor.sprinthub.driverapp.models.request.SetClinicNoteReadReq
import com.lantetor.sprinthub.driverapp.models.request.SetContainersForDestinationReq
import com.lantetor.sprinthub.driverapp.models.request.SetFirebaseTokenReq
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.request.SetStatusForOrdersReq
import com.lantetor.sprinthub.driverapp.models.request.ValidateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.request.ValidateHandOffCodeReq
import com.lantetor.sprinthub.driverapp.models.request.ValidateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.request.VerifyCodeReq
import com.lantetor.sprinthub.driverapp.models.response.AccessTokenRes
import com.lantetor.sprinthub.driverapp.models.response.AuthenticateDriverRes
import com.lantetor.sprinthub.driverapp.models.response.CachedRequestSettingsRes
import com.lantetor.sprinthub.driverapp.models.response.GetAvailableRouteRes
import com.lantetor.sprinthub.driverapp.models.response.GetChecklistRes
import com.lantetor.sprinthub.driverapp.models.response.GetLinehaulRouteForDestinationRes
import com.lantetor.sprinthub.driverapp.models.response.GetMobileClientWarningRes
import com.lantetor.sprinthub.driverapp.models.response.GetMobileTenantThemesRes
import com.lantetor.sprinthub.driverapp.models.response.GetPickupOrderStatusTypesRes
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.IncidentTypeRes
import com.lantetor.sprinthub.driverapp.models.response.PickupRes
import com.lantetor.sprinthub.driverapp.models.response.TextToSpeechSettingsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Paths written with a leading slash drop any path in the base URL and resolve from the host root,
 * while the TokenAuth paths without one are appended to the base URL's path. With a base URL whose
 * path is /t/, GetStops resolves to /api/services/app/Route/GetStops on that host, but
 * Authenticate resolves to /t/api/TokenAuth/Authenticate.
 */
interface RetrofitApi {

    /**
     * Sends no Authorization header, since it is the call that obtains a token. It takes the same
     * request type as authenticateDriver but reads the reply as AccessTokenRes instead of
     * AuthenticateDriverRes.
     */
    @POST("api/TokenAuth/Authenticate")
    fun authenticate(@Body post: AuthenticateDriverReq): Call<ApiResponse<AccessTokenRes>>

    /**
     * Shares its reply type, PickupRes, with pickUp, so callers can handle both pickup results the
     * same way.
     */
    @POST("/api/services/app/Warehouse/CustomPickup")
    fun customPickUp(
        @Body post: CustomPickupReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<PickupRes>>

    /**
     * An Any result is untyped, so Gson fills it with generic maps, lists, strings, numbers as
     * Double or booleans rather than a model class; callers that read it must cast.
     */
    @POST("/api/services/app/Order/SetStatusForOrders")
    fun setStatusForOrders(
        @Body post: SetStatusForOrdersReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * The attachment data travels inside the JSON body as built by
     * AddOrderStatusAttachmentMultipleReq, not as a multipart upload.
     */
    @POST("/api/services/app/Order/AddMultipleOrderStatusAttachment")
    fun addMultipleOrderStatusAttachment(
        @Body post: AddOrderStatusAttachmentMultipleReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Like most write calls here, the result is untyped, so callers usually only check the
     * ApiResponse wrapper.
     */
    @POST("/api/services/app/Route/ArriveAtDestination")
    fun arriveAtDestination(
        @Body post: ArriveAtDestinationReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    // Replays a cached request to the endpoint it was originally meant for
    @POST("{end_point}")
    fun cachingRequest(
        @Path(value = "end_point", encoded = true) endPoint: String,
        @Body post: RequestBody,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Sends the new stop order for a route as one JSON body.
     */
    @POST("/api/services/app/Route/ChangeSortOrder")
    fun changeSortOrderRoute(
        @Body post: ChangeSortOrderReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Takes the same CheckReq body as checkOut, so one request object can serve both calls.
     */
    @POST("/api/services/app/Vehicle/CheckIn")
    fun checkIn(
        @Body post: CheckReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Unlike checkIn, the result type is declared nullable, so an absent result can be held
     * without forcing a non-null type.
     */
    @POST("/api/services/app/Vehicle/CheckOut")
    fun checkOut(
        @Body post: CheckReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any?>>

    /**
     * Uses the same ClockReq body as clockOut.
     */
    @POST("/api/services/app/EmployeeTimeSheet/ClockIn")
    fun clockIn(
        @Body post: ClockReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Declares a nullable result, as checkOut does, while clockIn does not.
     */
    @POST("/api/services/app/EmployeeTimeSheet/ClockOut")
    fun clockOut(
        @Body post: ClockReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any?>>

    /**
     * Delivery and pickup for laboratories use separate request types and separate endpoints.
     */
    @POST("/api/services/app/LaboratoryDelivery/CreateLaboratoryDelivery")
    fun createAntechDeliveryAntech(
        @Body post: CreateLaboratoryDeliveryReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    @POST("/api/services/app/LaboratoryPickup/CreateLaboratoryPickup")
    fun createAntechPickupAntech(
        @Body post: CreateLaboratoryPickupReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * The incident details go in CreateDriverOrderIncidentReq; the reply is untyped.
     */
    @POST("/api/services/app/OrderIncidents/CreateDriverOrderIncident")
    fun createDriverOrderIncident(
        @Body post: CreateDriverOrderIncidentReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Has no body parameter, so Retrofit posts an empty body and the session is identified only by
     * the header.
     */
    @POST("/api/services/app/DriverLogout/Logout")
    fun driverLogout(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Returns the generated code as a String, unlike generateHandOffValidationCode, whose result
     * is untyped.
     */
    @POST("/api/services/app/Order/GenerateEtaErrorCode")
    fun generateEtaErrorCode(
        @Body post: GenerateEtaErrorCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<String>>

    /**
     * Also returns its result as a String.
     */
    @POST("/api/services/app/BlindCount/GenerateForRoute")
    fun generateForRouteBlindCount(
        @Body post: GenerateForRouteReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<String>>

    /**
     * The result is Any, so a caller needing the code as text has to convert what Gson produced.
     */
    @POST("/api/services/app/Order/GenerateHandoffValidationCode")
    fun generateHandOffValidationCode(
        @Body post: GenerateHandoffValidationCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    @POST("/api/services/app/Order/GenerateProximityCode")
    fun generateProximityCode(
        @Body post: GenerateProximityCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<String>>

    /**
     * Each map entry becomes one query parameter, with keys and values URL-encoded by Retrofit; an
     * empty map adds none. The reply is a paged list of VehicleEmb inside ItemsTotalCount.
     */
    @GET("/api/services/app/Vehicle/GetAvailable")
    fun getAvailableVehicle(
        @QueryMap params: Map<String, String>,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<ItemsTotalCount<VehicleEmb>>>

    /**
     * Takes no parameters besides the header; the current user is implied by the token.
     */
    @GET("/api/services/app/Vehicle/GetChecklist")
    fun getChecklist(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<GetChecklistRes>>

    @GET("/api/services/app/DeliveryNote/GetDeliveryNotes")
    fun getDeliveryNotes(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<ItemsTotalCount<DeliveryNotesEnt>>>

    /**
     * Query parameters come only from the map, so the endpoint receives exactly the keys the
     * caller puts in it.
     */
    @GET("/api/services/app/Route/GetLinehaulRouteForDestination")
    fun getLinehaulRouteForDestination(
        @QueryMap params: Map<String, String>,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<GetLinehaulRouteForDestinationRes>>

    /**
     * Returns a plain List, not the ItemsTotalCount wrapper the other list calls use.
     */
    @GET("/api/services/app/DriverClient/GetMobileClientWarnings")
    fun getMobileClientWarnings(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<List<GetMobileClientWarningRes>>>

    /**
     * Returns every theme in an ItemsTotalCount list, whereas getTenantMobileTheme returns a
     * single one.
     */
    @GET("/api/services/app/MobileTheme/GetMobileTenantThemes")
    fun getMobileTenantThemes(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<ItemsTotalCount<GetMobileTenantThemesRes>>>

    /**
     * Returns one GetPickupItemTypeRes object rather than a list wrapper.
     */
    @GET("/api/services/app/PickupItemType/GetPickupItemType")
    fun getPickupItemType(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<GetPickupItemTypeRes>>

    @GET("/api/services/app/Warehouse/GetPickupOrderStatusTypes")
    fun getPickupOrderStatusTypesRes(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<GetPickupOrderStatusTypesRes>>

    /**
     * Returns the profile of whichever driver the header's token belongs to.
     */
    @GET("/api/services/app/DriverClient/GetProfile")
    fun getProfile(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<ProfileEnt>>

    /**
     * Takes no route identifier, so the stops come back for whatever the server links to the
     * token.
     */
    @GET("/api/services/app/Route/GetStops")
    fun getStops(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<GetStopsRes>>

    /**
     * The lookup keys come from the query map and the reply is one theme, not a list.
     */
    @GET("/api/services/app/MobileTenantCode/GetTenantMobileTheme")
    fun getTenantMobileTheme(
        @QueryMap params: Map<String, String>,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<GetMobileTenantThemesRes>>

    @POST("/api/services/app/Order/NotifyContact")
    fun notifyContact(
        @Body post: NotifyContactReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Posts a PickupReq and reads the same PickupRes type as customPickUp.
     */
    @POST("/api/services/app/Warehouse/Pickup")
    fun pickUp(
        @Body post: PickupReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<PickupRes>>

    /**
     * The relative path resolves under the base URL's path, as authenticate does; with no body
     * parameter it posts an empty body and sends the current token only in the header.
     */
    @POST("api/TokenAuth/RefreshToken")
    fun refreshToken(@Header("Authorization") authHeader: String): Call<ApiResponse<AccessTokenRes>>

    /**
     * Unlike getAvailableVehicle, it takes no query map, so the server applies no caller filters.
     */
    @GET("/api/services/app/Route/GetAvailable")
    fun routeGetAvailable(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>>

    /**
     * Marks a route active using the SetActiveReq body; the result is untyped.
     */
    @POST("/api/services/app/Route/SetActive")
    fun routeSetActive(
        @Body post: SetActiveReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>


    /**
     * Sends container assignments for one destination in a single body.
     */
    @POST("/api/services/app/Route/SetContainersForDestination")
    fun setContainersForDestination(
        @Body post: SetContainersForDestinationReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Sends the route start time in SetStartTimeReq; the reply is untyped.
     */
    @POST("/api/services/app/Route/SetStartTime")
    fun routeSetStartTime(
        @Body post: SetStartTimeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Posts the filled checklist; getChecklist above is the read side of the same Vehicle service.
     */
    @POST("/api/services/app/Vehicle/SaveChecklist")
    fun saveChecklist(
        @Body post: SaveChecklistReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Sends a SendCacheDataReq object through Gson, unlike cachingRequest, which posts a raw
     * prebuilt body.
     */
    @POST("/api/services/app/DriverClient/SendCacheData")
    fun sendCacheData(
        @Body post: SendCacheDataReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    @POST("/api/services/app/Order/SetClinicNoteRead")
    fun setClinicNoteRead(
        @Body post: SetClinicNoteReadReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>


    /**
     * The body parameter is named data here, but it is sent as the JSON body just like the post
     * parameters.
     */
    @POST("/api/services/app/DriverClient/SetFirebaseToken")
    fun setFirebaseToken(
        @Body data: SetFirebaseTokenReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Validation calls return an untyped result, so the outcome is read from the ApiResponse
     * wrapper.
     */
    @POST("/api/services/app/Order/ValidateEtaErrorCode")
    fun validateEtaErrorCode(
        @Body post: ValidateEtaErrorCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    @POST("/api/services/app/Order/ValidateHandOffCode")
    fun validateHandOffCode(
        @Body post: ValidateHandOffCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    @POST("/api/services/app/Order/ValidateProximityCode")
    fun validateProximityCode(
        @Body post: ValidateProximityCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    @POST("/api/services/app/BlindCount/VerifyCode")
    fun verifyCodeBlindCount(
        @Body post: VerifyCodeReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Records a user event; the body is converted by Gson like the other typed requests.
     */
    @POST("/api/services/app/UserEvent/Create")
    fun createUserEvent(
        @Body data: CreateUserEventReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Uses the Items wrapper, which has no total count, unlike the ItemsTotalCount lists above.
     */
    @GET("/api/services/app/CachedRequestSetting/GetAllCachedRequestSettings")
    fun getAllCachedRequestSettings(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Items<CachedRequestSettingsRes>>>

    @GET("/api/services/app/TextToSpeechSettings/GetAll")
    fun textToSpeechSettingsGetAll(
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Items<TextToSpeechSettingsRes>>>

    /**
     * Posts one location and declares a nullable result, while the batch version below posts many
     * in one body and does not.
     */
    @POST("/api/services/app/VehicleLog/CreateVehicleLocation")
    fun createVehicleLocation(
        @Body post: CreateVehicleLocationReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any?>>

    @POST("/api/services/app/VehicleLog/BatchCreateVehicleLocation")
    fun batchCreateVehicleLocation(
        @Body post: BatchCreateVehicleLocationReq,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<Any>>

    /**
     * Filters come from the query map; the reply is a paged list of IncidentTypeRes.
     */
    @GET("/api/services/app/IncidentTypes/GetAll")
    fun getAllIncidentTypes(
        @QueryMap params: Map<String, String>,
        @Header("Authorization") authHeader: String
    ): Call<ApiResponse<ItemsTotalCount<IncidentTypeRes>>>

    /**
     * Sends no Authorization header and reuses AuthenticateDriverReq, but reads the richer
     * AuthenticateDriverRes reply.
     */
    @POST("api/TokenAuth/AuthenticateDriver")
    fun authenticateDriver(@Body post: AuthenticateDriverReq): Call<ApiResponse<AuthenticateDriverRes>>
}
