/*
 * Builds and posts the ongoing notification that keeps MirrorService in the foreground, with a
 * Close action that broadcasts to NotificationReceiver. showNotification first makes sure the
 * channel exists on Android 8 and later. It then builds the notification with the current
 * MirrorService.address as its text, posts it, and returns the id together with the notification
 * so the service can pass both to startForeground.
 */
package com.example.wifi_keyboard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {
  const val NOTIFICATION_ID = 8877
  const val CHANNEL_ID = "123"
  const val CHANNEL_NAME = "456"

  private   fun buildNotification(ctx: Context): Notification {
    val intent = Intent(ctx, NotificationReceiver::class.java)
    intent.action = "close"
    // From Android 12 (S) on, a mutability flag is required, and this branch uses FLAG_MUTABLE.
    // Older versions get a one-shot immutable intent, so there the Close action fires at most
    // once.
    val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.getBroadcast(
        ctx,
        0,
        intent,
        PendingIntent.FLAG_MUTABLE
      )
    }else {
      PendingIntent.getBroadcast(
        ctx,
        0,
        intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    // The text is read from MirrorService.address at build time, so it shows whatever server was
    // set before this call.
    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Screen Mirroring")
      .setContentText(MirrorService.address)
      .setOngoing(true)
      .setCategory("service")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setShowWhen(true)
      .addAction(R.drawable.ic_close, "Close", pi)
      .build()
    return notification
  }


  /**
   * Runs on every show. Registering an existing channel id does not add a duplicate, and below
   * Android 8 the method does nothing.
   */
  fun createNotificationChannel2(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      }
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
    }
  }

  fun showNotification(ctx: Context):Pair<Int, Notification> {
    createNotificationChannel2(ctx)
    val notification = buildNotification(ctx)
    val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Posts the notification under the same id that startForeground will use.
    notificationManager.notify(NOTIFICATION_ID, notification);
    return Pair(NOTIFICATION_ID, notification)
  }
}
