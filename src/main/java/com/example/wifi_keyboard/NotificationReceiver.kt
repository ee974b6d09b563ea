/*
 * Handles the notification's Close broadcast by stopping MirrorService, which triggers its
 * onDestroy teardown.
 */
package com.example.wifi_keyboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver : BroadcastReceiver() {
   override fun onReceive(ctx: Context, intent: Intent?) {
        ctx.stopService( Intent(ctx, MirrorService::class.java))
    }
}
