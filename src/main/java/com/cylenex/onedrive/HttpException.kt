package com.cylenex.onedrive

import java.io.IOException

/**
 * An HTTP answer that was not a success, with its status code and as much of the body as could be
 * read. An IOException, so it passes through OkHttp and the upload retry loop.
 */
class HttpException private constructor(val code: Int, message: String) : IOException(message) {

    constructor(response: okhttp3.Response) :
        this(response.code, "HTTP ${response.code} ${response.message} ${response.request.method} ${response.request.url}: ${bodyOf(response)}")

    constructor(response: retrofit2.Response<*>) :
        this(response.code(), "HTTP ${response.code()} ${response.message()}: ${errorBodyOf(response)}")

    companion object {
        private fun bodyOf(response: okhttp3.Response): String =
            try { response.peekBody(4096).string() } catch (e: Exception) { "" }

        private fun errorBodyOf(response: retrofit2.Response<*>): String =
            try { response.errorBody()?.string() ?: "" } catch (e: Exception) { "" }
    }
}
