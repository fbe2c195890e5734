/*
 * Callback contract for authentication state changes and errors.
 */
package com.cylenex.onedrive

interface AuthListener {
    fun onAuthChanged(authenticated: Boolean)
    fun onError(e: Exception)
}
