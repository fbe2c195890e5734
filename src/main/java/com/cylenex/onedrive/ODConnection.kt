/*
 * Builds a Retrofit IOneDriveService whose OkHttp client stamps every request with the current
 * MsalAuth token and then passes it through RetryInterceptor.
 */
package com.cylenex.onedrive

import com.cylenex.autosync.util.HttpClient

import okhttp3.Interceptor
import okhttp3.Response

import retrofit2.converter.gson.GsonConverterFactory

/**
 * Factory to get logged in OneDrive service
 */
object ODConnection {
    /**
     * Adds the authorization and user agent headers to each request
     */
    private fun addAuthHeaders(oneDriveAuth: MsalAuth, chain: Interceptor.Chain): Response {
        // accessToken is read on every request, so a token renewed later by loginSilently is used
        // by the next call without rebuilding the service.
        val request =
            chain.request()
        return chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer " + oneDriveAuth.accessToken)
                .header("User-Agent", "ISV|ExampleVendor|ExampleApp/1.0")
                .method(
                    request.method,
                    request.body
                )
                .build()
        )
    }

     fun createService(oneDriveAuth: MsalAuth): IOneDriveService {
        val interceptor = Interceptor { chain -> addAuthHeaders(oneDriveAuth, chain) }
        // The auth interceptor is added before RetryInterceptor, so OkHttp runs it first and the
        // retry step sees the request with its headers already set.
        val client = HttpClient.client()
            .newBuilder()
            .addInterceptor(interceptor).addInterceptor(RetryInterceptor(false)).build()
        // The system property "onedrive.graph.url" points the client at another Graph service.
        var urlString = System.getProperty("onedrive.graph.url") ?: oneDriveAuth.graphBaseUrl
        // Retrofit rejects a base URL without a trailing slash. With the slash, v1.0/ plus
        // me/drive resolves to v1.0/me/drive.
        if (!urlString.endsWith("/")) urlString += "/"
        val retrofit =
            retrofit2.Retrofit.Builder().baseUrl(urlString).addConverterFactory(GsonConverterFactory.create(GsonFactory.createGson()))
                .client(client).build()
        return retrofit.create(IOneDriveService::class.java)
    }
}
