package com.cylenex.onedrive

import com.cylenex.autosync.util.Utils
import com.cylenex.logging.L
import java.io.IOException
import java.io.InterruptedIOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Retries a GET once after an IOException, and retries a 503, 509, 401 or 429 response up to four
 * more times unless the method is PUT. Optional throttling spaces out first attempts.
 */
class RetryInterceptor(private val throttleEnabled: Boolean) : Interceptor {
    companion object {
        /**
         * Shared by every instance and read and written only under the class lock in throttle().
         */
        private var lastRequestTime = 0L

        //create an array containing milliseconds that is used to delay retries
        private val retryDelays = longArrayOf(8000L, 6000L, 4000L, 2000L)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response? = null
        var ioException: IOException? = null
        // Attempt to send the request and catch the IOException
        try {
            // Only the first attempt is throttled. Retries skip it.
            throttle()
            response = executeLogged(chain, request)
        } catch (e: FileChangedDuringTransferException) {
            // A file that changed during the transfer is never retried
            throw e
        } catch (e: IOException) {
            ioException = e
        }
        // If an IOException occurred and the request method is GET, retry the request once
        if (ioException != null && "GET".equals(request.method, ignoreCase = true)) {
            L.warn("Exception", ioException)
            L.warn("Sleep then retry...")
            try {
                // The single GET retry always waits a fixed 3 s. It does not use retryDelays.
                Thread.sleep(3000L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
            L.warn("RETRY {} {}", request.method, request.url)
            Utils.logEvent("ioe-retry")
            try {
                response = executeLogged(chain, request)
                Utils.logEvent("ioe-retry-success")
                ioException = null // Reset the IOException if the retry was successful
            } catch (ioe: IOException) {
                // If the retry also failed, we'll throw the retry's IOException and update metrics
                Utils.logEvent("ioe-retry-fail")
                ioException = ioe // Update with the IOException from the retry attempt
            }
        }
        // Past this check, one of the two calls has returned, so response is non-null.
        if (ioException != null) {
            // For non-GET requests or if the GET request retry failed, rethrow the exception
            throw ioException
        }
        // If no IOException was thrown, process the response as normal
        return retryRequest(chain, request, response!!, retryDelays.size)
    }

    /**
     * Recursion depth is bounded by retriesLeft. The last response is returned as is, even if it
     * still failed.
     */
    @Throws(IOException::class)
    private fun retryRequest(
        chain: Interceptor.Chain,
        request: Request,
        response: Response,
        retriesLeft: Int
    ): Response {
        if (retriesLeft <= 0) {
            // No more retries left, return the current response
            return response
        }
        val responseCode = response.code

        // Only retry specific response codes
        if (responseCode != 503 && responseCode != 509 && responseCode != 401 && responseCode != 429) {
            return response
        }

        //retry everything except HTTP PUT
        if ("PUT".equals(request.method, ignoreCase = true)) {
            return response
        }

        // The header is only parsed to log bad values. The parsed number is discarded, and the
        // wait comes only from retryDelays.
        val retryAfter = response.header("Retry-After")
        if (retryAfter != null) {
            L.warn("{} {} Retry-After: {}", responseCode, response.request, retryAfter)
            try {
                retryAfter.toLong()
            } catch (e: NumberFormatException) {
                L.warn("Can't parse Retry-After: {}", retryAfter, e)
            }
        }


        // Close the response to prevent resource leaks
        response.close()
        // Determine the sleep time based on the current retry count
        val sleepTime = if (retriesLeft <= retryDelays.size) retryDelays[retriesLeft - 1] else retryDelays[0]
        // The array is read from the end. retriesLeft 4, 3, 2, 1 waits 2000, 4000, 6000, 8000 ms,
        // so up to 20 s in total.
        L.warn("Sleep {} ms then retry...", sleepTime)
        try {
            Thread.sleep(sleepTime)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        }
        L.warn("RETRY (remaining attempts: {}) {} {}", retriesLeft - 1, request.method, request.url.toString())
        // This gives event names such as "http-429-retry", then "http-429-retry-success" or
        // "-fail".
        val apiName = "http-$responseCode-retry"
        Utils.logEvent(apiName)
        // Perform the retry
        val newResponse = executeLogged(chain, request)
        Utils.logEvent(apiName + if (newResponse.isSuccessful) "-success" else "-fail")

        // Recursively retry the request with the new response and decrement the retriesLeft
        return retryRequest(chain, request, newResponse, retriesLeft - 1)
    }


    /**
     * Each call rewrites the original request, so a plus is never encoded twice. It is sent as %2B
     * so that it is not read as a space.
     */
    @Throws(IOException::class)
    private fun executeLogged(chain: Interceptor.Chain, request: Request): Response {
        // Encode any + in the URL as %2B
        val r = request.newBuilder().url(request.url.toString().replace("+", "%2B")).build()
        val t0 = System.currentTimeMillis()
        L.debug("---> HTTP {} {}", r.method, r.url)
        // OkHttp lets only an application interceptor call proceed more than once. The earlier
        // response must be closed first.
        val v = chain.proceed(r)
        L.debug("<--- HTTP {} {} ({}ms)", v.code, r.url, System.currentTimeMillis() - t0)
        return v
    }

    private fun throttle() {
        if (!throttleEnabled) return
        // The class lock covers all instances. Sleeping while holding it makes other threads queue
        // behind this one.
        synchronized(RetryInterceptor::class.java) {
            val now = System.currentTimeMillis()
            // The sleep is a full 1000 ms, not the remainder. A call 300 ms after the last one
            // ends up 1300 ms apart.
            if (now - lastRequestTime < 1000) {
                try {
                    Thread.sleep(1000L)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException()
                }
            }
            // This stores the time after the sleep.
            lastRequestTime = System.currentTimeMillis()
        }
    }
}
