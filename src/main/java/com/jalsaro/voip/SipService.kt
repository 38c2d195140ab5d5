/*
 * Runs a foreground service so the process stays alive for SIP while no screen is open. start and
 * stop are the entry points, and onStartCommand puts the service in the foreground with the
 * notification from CallNotifier.
 */
package com.jalsaro.voip

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process running for SIP, typed as a
 * phone-call service from Android 10 on.
 */
class SipService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Below Android 10 no foreground type is passed.
            val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            } else 0
            // If startForeground throws, the catch stops the service.
            ServiceCompat.startForeground(
                this, CallNotifier.SERVICE_ID, CallNotifier.serviceNotification(this), fgsType
            )
        } catch (e: Exception) {
            // Going foreground can fail; stop instead of crashing the process.
            stopSelf()
        }
        // Sticky, so the system restarts the service if it kills the process.
        return START_STICKY
    }

    companion object {
        fun start(context: Context) {
            try {
                // An exception here is swallowed, so callers go on without the service.
                ContextCompat.startForegroundService(context, Intent(context, SipService::class.java))
            } catch (_: Exception) { /* start not permitted in this state */ }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SipService::class.java))
        }
    }
}
