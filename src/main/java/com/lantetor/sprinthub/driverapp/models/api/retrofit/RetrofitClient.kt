/*
 * Builds Retrofit implementations of RetrofitApi: the shared api field starts on the fallback
 * backend, resetInstance repoints it at the stored tenant, and apiService and apiServiceHost
 * return fresh instances for the stored tenant or host.
 */
package com.lantetor.sprinthub.driverapp.models.api.retrofit

import android.content.Context

import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    var api: RetrofitApi = retrofit(null).create(RetrofitApi::class.java)

    fun apiService(context: Context): RetrofitApi {
        val serverAccess: ServerAccess? = ServerPreferences.getInstance(context).data
        // Builds a new OkHttpClient and Retrofit on every call; nothing is cached.
        return retrofit(serverAccess?.tenant).create(RetrofitApi::class.java)
    }

    fun apiServiceHost(context: Context): RetrofitApi {
        val serverAccess: ServerAccess? = ServerPreferences.getInstance(context).data
        return retrofit(serverAccess?.host).create(RetrofitApi::class.java)
    }

    // Falls back to the default backend when no server has been configured
    private fun retrofit(url: String?): Retrofit {
        // Retrofit rejects a base URL whose path does not end in a slash, so stored values must
        // end in one.
        val baseUrl = url ?: "https://api.backend.example/"
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(460, TimeUnit.SECONDS)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }

    fun resetInstance(context: Context) {
        val serverAccess: ServerAccess? = (ServerPreferences.getInstance(context).data)
        // Only code that reads api after this call sees the new base URL.
        api = retrofit(serverAccess?.tenant).create(RetrofitApi::class.java)
    }

}
