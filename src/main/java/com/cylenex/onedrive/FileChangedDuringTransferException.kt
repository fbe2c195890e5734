package com.cylenex.onedrive

import java.io.IOException

/**
 * The local file grew or changed while its bytes were being sent. An IOException, so it can leave
 * an OkHttp RequestBody; RetryInterceptor never retries it.
 */
class FileChangedDuringTransferException(message: String) : IOException(message)
