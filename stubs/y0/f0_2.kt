// Stand-in for the notification compat builder, which is not served here: each call hands on to
// android.app.Notification.Builder.
package y0

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class f0_2 {
    @Suppress("DEPRECATION")
    class n_2(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun t0(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun O(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun N(text: CharSequence?) = apply { builder.setContentText(text) }

        fun i0(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        fun F(category: String?) = apply { builder.setCategory(category) }

        fun k0(priority: Int) = apply { builder.setPriority(priority) }

        fun r0(show: Boolean) = apply { builder.setShowWhen(show) }

        fun a(icon: Int, title: CharSequence?, intent: PendingIntent?) =
            apply { builder.addAction(icon, title, intent) }

        fun h(): Notification = builder.build()
    }
}
