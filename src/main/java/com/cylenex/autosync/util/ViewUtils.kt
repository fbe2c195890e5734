/*
 * Extension helpers that hide the soft keyboard for a view or show it after a delay.
 */
package com.cylenex.autosync.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object ViewUtils {
    private fun showKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun View.hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(windowToken, 0)
    }

    fun View.showKeyboardDelayed() {
        // showKeyboard is posted to run 200 ms later on the view's message queue, not immediately.
        postDelayed({ showKeyboard(this) }, 200)
    }
}
