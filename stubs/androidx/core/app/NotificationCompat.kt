// Stand-in for androidx.core's NotificationCompat, which is served only from Google's repository: just the
// Builder members and constants that the services call, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val CATEGORY_CALL = Notification.CATEGORY_CALL

    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder with a channel id needs API 26, so below that this stub fails,
         * unlike NotificationCompat.Builder, which works on every API level.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setSilent(silent: Boolean) = apply { builder.setSilent(silent) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}
