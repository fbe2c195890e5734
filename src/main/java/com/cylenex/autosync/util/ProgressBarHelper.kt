package com.cylenex.autosync.util

import android.widget.ProgressBar

object ProgressBarHelper {
    /** Sets the bar's maximum and its progress. */
    @JvmStatic
    fun setProgress(progressBar: ProgressBar, max: Int, progress: Int) {
        progressBar.max = max
        progressBar.progress = progress
    }
}
