/*
 * Sends a driver order incident to the backend and turns the reply into an ApiResult for the
 * caller, or stores a batch of incidents locally. execute builds a bearer header from the saved
 * login token and enqueues a Retrofit call. On a response, the preferences error-code check
 * decides whether the body is parsed; the response is then logged and mapped to OK or KO. enqueue
 * saves each request, calls updateOrderIncidentSent with true for their order ids, and passes the
 * saved entries to the DAO cache.
 */
package com.lantetor.sprinthub.driverapp.models.api.endpoints.order_incidents

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.CreateDriverOrderIncidentReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.response.base.createGenericError
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateDriverOrderIncident {
	companion object {
		const val TAG = "CreateDriverOrderIncident"

		/**
		 * The lock covers only building and enqueuing the call, because Retrofit delivers the
		 * callbacks later, outside this method.
		 */
		@Synchronized
		fun execute(
			context: Context,
			value: CreateDriverOrderIncidentReq,
			callback: (ApiResult<Any>) -> Unit
		) {
			val pref = LoginPreferences.getInstance(context)
			val authorization =
				String.format(context.getString(R.string.authenticate_bearer), pref.authToken)
			val apiCall = RetrofitClient.api.createDriverOrderIncident(value, authorization)
			apiCall.enqueue(object : Callback<ApiResponse<Any>> {
				override fun onResponse(
					call: Call<ApiResponse<Any>>,
					response: Response<ApiResponse<Any>>
				) {
					// Only when checkErrorCode passes true is the body parsed; otherwise the
					// caller gets a network-error KO.
					pref.checkErrorCode(response.code(), context) {
						if (it) {
							val parsedResponse: ApiResponse<Any>? = if (response.isSuccessful) {
								response.body()
							} else {
								// Non-2xx replies carry the ApiResponse in the error body;
								// malformed JSON becomes null and later a generic error.
								try {
									Gson().fromJson(
										response.errorBody()?.string(),
										ApiResponse::class.java
									) as ApiResponse<Any>?
								} catch (ex: JsonSyntaxException) {
									ex.printStackTrace()
									null
								}
							}
							val code = response.code()
							if (context != null) {
								val event = "api_response_$code"
								// Only HTTP 500 adds a message field, taken from the parsed error
								// or from a placeholder text.
								val bundle = if (code == 500) {
									val errorMessage = if (parsedResponse is ApiResponse<*>) {
										parsedResponse.error?.errorMessage() ?: "error message not found"
									} else {
										"un parsable body"
									}
									bundleOf(
										"code" to "$code",
										"url" to response.raw().request().url().toString(),
										"message" to errorMessage
									)
								} else
									bundleOf(
										"code" to "$code",
										"url" to response.raw().request().url().toString()
									)
								Logger.getInstance(context)
									.invoke(
										"BaseResponse",
										"$event, ${bundle.get("url").toString()
											.split("/api").last()}"
									)
								FirebaseAnalytics.getInstance(context)
									.logEvent(event, bundle)
							}
							// A null body gives a generic error, success gives OK with an empty
							// message, and failure gives KO with the server's message or a generic
							// error if none is present.
							val finalData =
								if (parsedResponse == null) {
									createGenericError(context)
								} else if (parsedResponse is ApiResponse<*>) {
									if (parsedResponse.success) {
										ApiResult(ApiResultType.OK, "", parsedResponse)
									} else {
										if (parsedResponse.error != null) {
											ApiResult(
												ApiResultType.KO,
												parsedResponse.error!!.errorMessage(),
												parsedResponse
											)
										} else {
											createGenericError(context)
										}
									}
								} else {
									createGenericError(context)
								}
							callback(finalData)
						} else {
							callback(
								ApiResult(
									ApiResultType.KO,
									context.getString(R.string.network_error),
									null
								)
							)
						}
					}
				}

				// Transport failures give the same network-error KO as a rejected error-code
				// check.
				override fun onFailure(
					call: Call<ApiResponse<Any>>,
					t: Throwable
				) {
					callback(
						ApiResult(
							ApiResultType.KO,
							context.getString(R.string.network_error),
							null
						)
					)
				}
			})
		}

		/**
		 * Returns the launched Job; Main.immediate starts the work at once when already on the
		 * main thread.
		 */
		fun enqueue(
			context: Context,
			values: List<CreateDriverOrderIncidentReq>,
			callback: (() -> Unit)? = null
		) =
			CoroutineScope(Dispatchers.Main.immediate).launch {
				// Requests whose saveRequest returns null are left out of the cached list, yet
				// their order ids are still passed to updateOrderIncidentSent.
				val list = values.mapNotNull {
					it.saveRequest(context)
				}
				DriveDb.getInstance(context)
					.driveDao()
					.apply {
						updateOrderIncidentSent(
							true,
							*values.map { it.orderId }.toTypedArray()
						)
						setCacheListWithUserId(list, context)
						// Runs only after both DAO calls have returned.
						callback?.invoke()
					}
			}
	}
}
