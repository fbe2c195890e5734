/*
 * Creates the app's notification channels, and builds, posts and cancels notifications, all
 * through the shared application context. On API 26 and later, createNotificationChannels should
 * run before anything is posted, since every builder here names one of its channel ids: "default"
 * for generic messages, "synced_changes" and "sync_error" for sync results, and "monitor" and
 * "sync" for the ongoing notifications returned to callers. Every content intent opens an activity
 * through a PendingIntent, marked immutable on API 23 and later. The sync result notifications use
 * fixed ids so that cancelSyncNotifications can remove them.
 */
package com.cylenex.autosync.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cylenex.autosync.R
import com.cylenex.autosync.sync.SyncSettings
import com.cylenex.autosync.util.AppContext
import android.app.NotificationChannel

object NotificationHelper {
    fun createNotificationChannels() {
        // Channels exist only from API 26, so older versions skip this step, and the channel ids
        // given to the builders are ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val context: Context = AppContext.getContext()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val ch = NotificationChannel(
            "default",
            context.getString(R.string.channel_default_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Re-creating a channel that already exists keeps the user's settings for it, so running
        // this on every start does not reset them.
        notificationManager!!.createNotificationChannel(ch)

        // Synced changes — low priority
        val ch1 = NotificationChannel(
            "synced_changes",
            context.getString(R.string.synced_changes_notification),
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(ch1)

        // Sync error — low priority
        val eventsChannel = NotificationChannel(
            "sync_error",
            context.getString(R.string.sync_error_notification),
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(eventsChannel)

        // Create "monitor" notification channel
        val ch2 = NotificationChannel(
            "monitor",
            context.getString(R.string.channel_monitor_name),
            NotificationManager.IMPORTANCE_MIN
        )
        notificationManager.createNotificationChannel(ch2)

        // Create "sync" notification channel
        val ch3 = NotificationChannel(
            "sync",
            context.getString(R.string.channel_sync_name),
            NotificationManager.IMPORTANCE_MIN
        )
        notificationManager.createNotificationChannel(ch3)
    }

    /**
     * Reflects the app-wide notification switch, not the setting of any single channel.
     */
    val isEnabled: Boolean
        get() {
            val nm = NotificationManagerCompat.from(AppContext.getContext())
            return nm.areNotificationsEnabled()
        }

    fun cancelNotification(notificationId: Int) {
        val context: Context = AppContext.getContext()
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager!!.cancel(notificationId)
    }

    fun showNotification(id: Int, text: String?, activityClass: Class<*>?) {
        showNotificationWithSubtext(id, text, null, activityClass)
    }

    /**
     * FLAG_IMMUTABLE exists from API 23, so below that no flags are passed. From API 31 the
     * platform requires an explicit mutability flag.
     */
    private val pendingIntentFlags: Int
        get() {
            var flags = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags =
                PendingIntent.FLAG_IMMUTABLE
            return flags
        }

    fun showNotificationWithSubtext(
        id: Int,
        text: String?,
        subtext: String?,
        activityClass: Class<*>?
    ) {
        val context: Context = AppContext.getContext()

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val intent = Intent(context, activityClass)
        val flags = pendingIntentFlags
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, flags)

        // Generic messages go to the default channel, cancel themselves when tapped and open
        // activityClass.
        val nb: NotificationCompat.Builder =
            NotificationCompat.Builder(
                context,
                "default"
            )
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // Before API 24, the app name is the title and text is the body. From API 24 on, text
        // becomes the title and subtext, when given, the body, so subtext is dropped on older
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            nb.setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
        } else {
            nb.setContentTitle(text)
            if (subtext != null) nb.setContentText(subtext)
        }

        val n = nb.build()
        notificationManager!!.notify(id, n)
    }

    /**
     * Shared by the sync result notifications. A tap opens MainActivity in a fresh task, since the
     * intent clears the task and starts a new one, and the notification cancels itself.
     */
    private fun buildNotification(channelId: String, contentText: String): Notification {
        val context: Context = AppContext.getContext()

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = pendingIntentFlags
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(ContextCompat.getColor(context, R.color.notification_color))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.setContentTitle(context.getString(R.string.app_name)).setContentText(contentText)
        } else {
            builder.setContentTitle(contentText)
        }

        return builder.build()
    }

    /**
     * Id 202 is reused, so a repeated call replaces the earlier notification rather than stacking
     * another. cancelSyncNotifications clears it by the same id.
     */
    fun showSyncedChangesNotification() {
        val context: Context = AppContext.getContext()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(
            202,
            buildNotification(
                "synced_changes",
                context.getString(R.string.synced_changes_notification)
            )
        )
    }

    /**
     * Follows the same scheme as the synced-changes notification, with id 203 on the sync_error
     * channel.
     */
    fun showSyncErrorNotification() {
        val context: Context = AppContext.getContext()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(
            203,
            buildNotification(
                "sync_error",
                context.getString(R.string.sync_error_notification)
            )
        )
    }

    fun cancelSyncNotifications() {
        val context: Context = AppContext.getContext()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(202)
        nm.cancel(203)
    }

    /**
     * Returned unposted for the caller to show. It is marked ongoing so the user cannot swipe it
     * away, and it gets minimum priority for versions before API 26, where channels do not set
     * importance.
     */
    fun buildMonitorNotification(): Notification {
        val context: Context = AppContext.getContext()

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = pendingIntentFlags
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, flags)

        val nb: NotificationCompat.Builder =
            NotificationCompat.Builder(
                context,
                "monitor"
            )
                .setContentTitle(context.getString(R.string.monitor_notification_text))
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
        return nb.build()
    }

    /**
     * Returns null when the sync settings turn off progress notifications, so callers must handle
     * a missing notification.
     */
    fun buildSyncNotification(): Notification? {
        val sett: SyncSettings = SyncSettings.getSettings()
        if (!sett.shouldNotifyProgress()) return null

        val context: Context = AppContext.getContext()
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = pendingIntentFlags
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, flags)

        val nb: NotificationCompat.Builder =
            NotificationCompat.Builder(
                context,
                "sync"
            )
                .setColor(ContextCompat.getColor(context, R.color.notification_color))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
        // Below API 34 a dedicated sync icon is used; from API 34 on, the standard notification
        // icon replaces it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            nb.setSmallIcon(R.drawable.sync_notification_icon)
        } else {
            nb.setSmallIcon(R.drawable.notification_icon)
        }

        // As in the other builders, versions before API 24 put the app name in the title and the
        // sync text in the body.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            nb.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.sync_notification_text))
        } else {
            nb.setContentTitle(context.getString(R.string.sync_notification_text))
        }
        return nb.build()
    }
}
