// Stand-in for androidx.core's NotificationCompat, which is not served here: each Builder call
// hands on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = -1

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * This stub needs API 26 or later, unlike androidx's NotificationCompat.Builder, which
         * also works on older Android versions.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        fun setCategory(category: String?) = apply { builder.setCategory(category) }

        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }

        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) =
            apply { builder.addAction(icon, title, intent) }

        fun build(): Notification = builder.build()
    }
}
