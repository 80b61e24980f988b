/*
 * Turns Retrofit responses into ApiResult values. The body is read from body() on success, or the
 * error body is parsed as ApiResponse on failure. Each response's code and URL are then logged and
 * sent to Firebase Analytics when a context is given. Anything that is not an ApiResponse becomes
 * a generic KO.
 */
package com.lantetor.sprinthub.driverapp.models.response.base

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.Logger
import retrofit2.Response
import java.net.HttpURLConnection

/**
 * Returns null when there is no error body or its JSON does not parse; reading it with string()
 * consumes the body.
 */
inline fun <reified T> Response<*>.parseErrorBody(): T? {
    val errorBody = errorBody()
    if (errorBody != null) {
        try {
            val errorBodyString = errorBody.string()
            return Gson().fromJson(errorBodyString, T::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
    }
    return null
}

inline fun <reified T> Response<*>.toApiResult(context: Context?): ApiResult<T> {
    // A failed call's error body is parsed as a raw ApiResponse, so the outcome can still be
    // decided from its success flag and error.
    val body = if (isSuccessful) body() else {
        errorBody()?.let {
            try {
                Gson().fromJson(it.string(), ApiResponse::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }
    }
    val code = code()
    val baseEventName = "api_response_$code"
    context?.let {
        val bundle = when (code) {
            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                // Only HTTP 500 records a message: the error text, "error message not found" when
                // the envelope has no error, or "un parsable body" when no ApiResponse was parsed.
                val errorMessage = if (body is ApiResponse<*>) body.error?.errorMessage()
                    ?: "error message not found" else "un parsable body"
                bundleOf(
                    "code" to code.toString(),
                    "url" to raw().request().url().toString(),
                    "message" to errorMessage
                )
            }
            else -> bundleOf("code" to code.toString(), "url" to raw().request().url().toString())
        }
        // Keeps only the URL after its last "/api", e.g. "host/api/task/list" logs "/task/list".
        Logger.getInstance(it)("BaseResponse", "$baseEventName, ${bundle["url"].toString().split("/api").last()}")
        FirebaseAnalytics.getInstance(it)
            .logEvent(baseEventName, bundle)
    }
    // OK carries an empty message and the whole envelope cast to T. A false success with a null
    // error falls back to the generic error.
    return if (body is ApiResponse<*>) {
        if (body.success) ApiResult(
            ApiResultType.OK,
            "",
            body as T
        ) else body.error?.let { ApiResult(ApiResultType.KO, it.errorMessage(), body as T) }
            ?: createGenericError(context)
    } else createGenericError(context)
}

/**
 * Uses the localized network_error string, or "Network error" when no context is given.
 */
fun <T> createGenericError(context: Context?) =
    ApiResult<T>(
        ApiResultType.KO,
        context?.getString(R.string.network_error) ?: "Network error",
        null
    )
