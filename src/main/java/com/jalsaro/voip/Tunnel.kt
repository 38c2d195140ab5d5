package com.jalsaro.voip

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

enum class TunnelState { OFF, CONNECTING, ON, ERROR }

/** The tunnel's state, with the error text for ERROR; listeners are told on the main thread. */
object TunnelStatus {
    @Volatile var state = TunnelState.OFF
        private set
    @Volatile var message: String? = null
        private set
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun addListener(listener: () -> Unit) { listeners += listener }
    fun removeListener(listener: () -> Unit) { listeners -= listener }

    internal fun set(state: TunnelState, message: String? = null) {
        this.state = state
        this.message = message
        main.post { listeners.forEach { it() } }
    }
}

/** Whether the user wants the tunnel, and its endpoint from the remote config. */
object TunnelConfig {
    private fun prefs(context: Context) = context.getSharedPreferences("tunnel", Context.MODE_PRIVATE)

    fun isEnabled(context: Context) = prefs(context).getBoolean("enabled", false)

    fun setEnabled(context: Context, enabled: Boolean) = prefs(context).edit().putBoolean("enabled", enabled).apply()

    fun server(context: Context): String? = prefs(context).getString("tunnel_server", null)

    fun port(context: Context) = prefs(context).getInt("tunnel_port", 0)

    /** A missing or blank key keeps the cached value, as RemoteConfig does for SIP. */
    fun saveFrom(context: Context, json: JSONObject) {
        prefs(context).edit()
            .putString("tunnel_server", json.optString("tunnel_server").trim().ifEmpty { server(context) })
            .putInt("tunnel_port", json.optInt("tunnel_port", port(context)))
            .apply()
    }
}

object Tunnel {
    /** The VPN consent screen, or null once the user has consented. */
    fun prepareIntent(context: Context): Intent? = VpnService.prepare(context)

    fun start(context: Context) {
        context.startService(Intent(context, TunnelService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, TunnelService::class.java))
    }
}
