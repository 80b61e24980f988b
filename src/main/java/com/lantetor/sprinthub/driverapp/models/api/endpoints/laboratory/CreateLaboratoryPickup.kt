/*
 * Sends a laboratory pickup request to the API and reports the outcome as an ApiResult, or stores
 * pickups, attachments and packages as cached requests in the local database. execute sends the
 * request with a bearer value built from the stored auth token, and
 * LoginPreferences.checkErrorCode checks the status code first. It then parses the body or error
 * body, logs the code and URL to Logger and Firebase Analytics, and maps the response to OK, KO or
 * a generic error. enqueue runs on the main dispatcher, saves each request, writes the cache
 * entries, then either creates a new pickup or inserts packages, reporting true or false to the
 * optional callback.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory

import android.content.Context

import androidx.core.os.bundleOf

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.models.request.AddOrderStatusAttachmentMultipleReq
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateLaboratoryPickup {
    companion object {
        const val TAG = "CreateLaboratoryPickup"

        /**
         * The lock is on the companion object and is held only while the call is enqueued, because
         * enqueue returns at once. The callbacks below run later, outside the lock.
         */
        @Synchronized
        fun execute(
            context: Context,
            createLaboratoryPickupRequest: CreateLaboratoryPickupReq,
            callback: (ApiResult<Any>) -> Unit
        ) {

            val loginPreferences = LoginPreferences.getInstance(context)
            // authenticate_bearer is used as a format string, and String.format puts the stored
            // token into it to build the value passed as the second argument.
            val authToken = context.getString(R.string.authenticate_bearer)

            RetrofitClient.api.createAntechPickupAntech(
                createLaboratoryPickupRequest,
                String.format(authToken, loginPreferences.authToken))
                .enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onResponse(
                        call: Call<ApiResponse<Any>?>,
                        response: Response<ApiResponse<Any>?>
                    ) {

                        // When checkErrorCode hands false to the lambda, the caller gets KO with
                        // the network_error message and the body is never read.
                        loginPreferences.checkErrorCode(response.code(), context) {
                            if (it) {

                                // A successful call uses the typed body. Otherwise the error body
                                // is parsed with Gson, and malformed JSON becomes null, which
                                // later falls through to createGenericError.
                                val baseResponse =
                                    if (response.isSuccessful)
                                        response.body()
                                    else
                                        try {
                                            Gson().fromJson(
                                                response.errorBody()?.string(),
                                                ApiResponse::class.java)
                                        } catch (e: JsonSyntaxException) {
                                            e.printStackTrace()
                                            null
                                        }

                                val respCode = response.code()
                                context?.run {

                                    // Logging response code
                                    val tag = "api_response_$respCode"
                                    val respUrl = response.raw().request().url().toString()
                                    val b =
                                        if (respCode != 500)
                                            bundleOf("code" to "$respCode", "url" to respUrl)
                                        else {
                                            val error =
                                                if (baseResponse is ApiResponse<*>) {
                                                    baseResponse.error?.errorMessage()
                                                        ?: "error message not found"
                                                } else "un parsable body"
                                            bundleOf(
                                                "code" to "$respCode",
                                                "url" to respUrl,
                                                "message" to error
                                            )
                                        }
                                    Logger.getInstance(this)
                                        .invoke(
                                            "BaseResponse",
                                            "$tag, ${"${b.get("url")}".split("/api").last()}")
                                    FirebaseAnalytics.getInstance(this)
                                        .logEvent(tag, b)
                                }

                                // The body decides the result. success true gives OK with an empty
                                // message and the body attached. success false with an error gives
                                // KO with that error's message. A false with no error, or a null
                                // body, gives createGenericError.
                                val apiResult =
                                    if (baseResponse != null) {
                                        if (baseResponse is ApiResponse<*>) {
                                            if (baseResponse.success) {
                                                ApiResult<Any>(ApiResultType.OK,
                                                    "",
                                                    baseResponse)
                                            } else {
                                                baseResponse.error?.let {
                                                    ApiResult<Any>(ApiResultType.KO,
                                                        it.errorMessage(),
                                                        baseResponse)
                                                } ?: createGenericError(context)
                                            }
                                        } else createGenericError(context)
                                    } else createGenericError(context)


                                callback.invoke(apiResult)
                            } else callback.invoke(
                                ApiResult(ApiResultType.KO,
                                    context.getString(R.string.network_error),
                                    null))
                        }

                    }

                    // A failed call gets the same KO network_error result as a rejected status
                    // code, so callers cannot tell the two cases apart.
                    override fun onFailure(call: Call<ApiResponse<Any>?>, t: Throwable) {
                        callback.invoke(
                            ApiResult(ApiResultType.KO,
                                context.getString(R.string.network_error),
                                null))
                    }
                })
        }

        /**
         * Returns the launched Job. Main.immediate starts the work at once when the caller is
         * already on the main thread.
         */
        fun enqueue(
            context: Context,
            values: List<CreateLaboratoryPickupReq>,
            attachments: List<AddOrderStatusAttachmentMultipleReq> = listOf(),
            packages: List<OrderPackagesEnt> = listOf(),
            isEdit: Boolean = false,
            callback: ((Boolean) -> Unit)? = null,
        ) =
            CoroutineScope(Dispatchers.Main.immediate).launch {
                val logger = Logger.getInstance(context)
                val cachingRequestEnts = mutableListOf<CachingRequestEnt>()
                // Each request is saved with the inverse of isEdit, and null results are dropped.
                // The pickups that remain are what gets cached and logged.
                val pickups = values.mapNotNull {
                    it.saveRequest(context, !isEdit)
                }
                pickups.run {
                    // If no pickup could be saved, the callback gets false and nothing is stored,
                    // not even the attachments.
                    if (isEmpty()) {
                        callback?.invoke(false)
                        return@launch
                    } else cachingRequestEnts.addAll(this.distinct())
                }
                // Attachment entries are appended after the pickups, and attachments that fail to
                // save are skipped.
                cachingRequestEnts.addAll(
                    attachments.mapNotNull {
                        it.saveRequest(context)
                    }
                )

                logger(TAG,
                    "on start. pickups: ${pickups.map { it.dataBody }}")

                DriveDb.getInstance(context).driveDao().run {
                    // The cache entries are written before either branch runs, so they are stored
                    // for both new and edited orders.
                    setCacheListWithUserId(cachingRequestEnts, context)
                    // values.first() cannot throw here, because a non-empty pickups list means
                    // values was non-empty. Only the first value is passed to
                    // createLaboratoryPickup, and an edit with no packages only writes the cache.
                    when {
                        packages.isEmpty() -> {
                            if (!isEdit) createLaboratoryPickup(
                                values.first(), context)
                            logger(TAG, "on finish. new order")
                            callback?.invoke(true)
                        }
                        else -> {
                            // When packages are given, they are inserted whatever isEdit is, and
                            // createLaboratoryPickup is skipped.
                            insertOrderPackagesEnt(packages)
                            logger(TAG, "on finish. update order")
                            callback?.invoke(true)
                        }
                    }
                }
            }
    }
}
