/*
 * Builds and posts the app's notifications on two channels: a high-importance, silent
 * incoming-call channel and a minimal one for the ongoing service. createChannels must run before
 * either notification is posted, because both builders name their channel IDs. showIncoming posts
 * a call notification whose tap, full-screen, answer and decline actions go to CallActivity or
 * CallActionReceiver. cancelIncoming removes that notification through the same fixed ID.
 * serviceNotification only builds its notification and leaves posting it to the caller.
 */
package com.jalsaro.voip

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.linphone.core.Call

/** Notifications: foreground-service and incoming-call channels. */
object CallNotifier {
    private const val CHANNEL_INCOMING = "incoming_calls"
    private const val CHANNEL_SERVICE = "sip_service"
    private const val INCOMING_ID = 1
    const val SERVICE_ID = 2

    /**
     * Android keeps a channel's importance and sound from its first creation, so calling this
     * again with the same IDs does not change them.
     */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val incoming = NotificationChannel(
            CHANNEL_INCOMING,
            context.getString(R.string.channel_incoming),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // With a null sound the channel itself plays nothing when a call notification arrives.
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(incoming)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                context.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_MIN
            )
        )
    }

    fun showIncoming(context: Context, call: Call) {
        if (!canNotify(context)) return
        // Distinct request codes 0, 1 and 2 keep these PendingIntents apart. Extras do not count
        // toward a PendingIntent's identity, so an answer intent sharing code 0 would match the
        // open intent, and FLAG_UPDATE_CURRENT would overwrite its extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openIntent = PendingIntent.getActivity(
            context, 0, Intent(context, CallActivity::class.java), flags
        )
        val answerIntent = PendingIntent.getActivity(
            context, 1, Intent(context, CallActivity::class.java).putExtra("answer", true), flags
        )
        val declineIntent = PendingIntent.getBroadcast(
            context, 2, Intent(context, CallActionReceiver::class.java)
                .setAction("com.jalsaro.voip.DECLINE"), flags
        )
        // Because the notification is ongoing, the user cannot swipe it away, and it stays until
        // cancelIncoming runs. The full-screen intent reuses openIntent, so the system can open
        // CallActivity directly.
        val notification = NotificationCompat.Builder(context, CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(context.getString(R.string.incoming_call))
            .setContentText(SipManager.displayName(call.remoteAddress))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .setFullScreenIntent(openIntent, true)
            .addAction(R.drawable.ic_call_end, context.getString(R.string.decline), declineIntent)
            .addAction(R.drawable.ic_call, context.getString(R.string.answer), answerIntent)
            .build()
        // Posting under the fixed INCOMING_ID replaces any earlier incoming-call notification
        // instead of stacking a second one.
        NotificationManagerCompat.from(context).notify(INCOMING_ID, notification)
    }

    fun cancelIncoming(context: Context) {
        NotificationManagerCompat.from(context).cancel(INCOMING_ID)
    }

    fun serviceNotification(context: Context): Notification {
        val openIntent = PendingIntent.getActivity(
            context, 3, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.service_running))
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that, the version
     * check makes this true whatever the permission result.
     */
    private fun canNotify(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
    }
}
