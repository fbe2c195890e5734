/*
 * Turns a millisecond timestamp into display text: a day label for yesterday, today or tomorrow
 * followed by the time, otherwise the weekday and the time.
 */
package com.cylenex.autosync.util

import android.content.Context
import android.text.format.DateUtils

import com.cylenex.autosync.R

import org.joda.time.LocalDate

object TimeUtils {
    /**
     * Format a timestamp for display; yesterday, today and tomorrow get a day label before the time.
     */
    fun formatRelativeTime(timeMillis: Long): String {
        val context: Context = AppContext.getContext()
        // Zero and negative timestamps both produce the "never" text.
        if (timeMillis <= 0) return context.getString(R.string.time_never)

        // Both values become calendar days in the default time zone, so only the day is compared,
        // not the hour.
        val today = LocalDate(System.currentTimeMillis())
        val targetDate = LocalDate(timeMillis)

        val dateOnly = when (targetDate) {
            today -> context.getString(R.string.time_today)
            today.minusDays(1) -> context.getString(R.string.time_yesterday)
            today.plusDays(1) -> context.getString(R.string.time_tomorrow)
            else -> null
        }

        return if (dateOnly == null) {
            DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY)
        } else {
            val timeOnly = DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_TIME)
            "$dateOnly $timeOnly"
        }
    }
}
