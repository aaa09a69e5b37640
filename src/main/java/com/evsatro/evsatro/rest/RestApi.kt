/*
 * Builds, on first access, one Retrofit implementation of ImportApi: a client derived from
 * ApiClient.client with 60-second timeouts and basic-level logging, plus the AppRuntime base URL,
 * Gson conversion and the error-mapping call adapter.
 */
package com.evsatro.evsatro.rest

import com.evsatro.evsatro.tool.ApiClient
import errormapping.ErrorMappingCallAdapterFactory
import importing.ImportApi
import java.util.concurrent.TimeUnit
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import network.HttpLogger
import runtime.AppRuntime

val restApiLazy = lazy {
    val clientBuilder = ApiClient.client.newBuilder().apply {
        connectTimeout(60, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
        writeTimeout(60, TimeUnit.SECONDS)
        val x = HttpLoggingInterceptor(HttpLogger())
        x.level = HttpLoggingInterceptor.Level.BASIC
        addInterceptor(x)
    }
    Retrofit.Builder()
        .baseUrl(AppRuntime.getBaseUrl())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(ErrorMappingCallAdapterFactory())
        .client(clientBuilder.build())
        .build()
        .create(ImportApi::class.java)
}

/**
 * Each call returns the same instance, so the base URL is read only once, at first access.
 */
fun getRestApi() = restApiLazy.value!!
