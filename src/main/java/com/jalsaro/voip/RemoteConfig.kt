package com.jalsaro.voip

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.linphone.core.TransportType

/**
 * Live SIP config: fetched from the billing server's /config.json and
 * cached into SharedPreferences, so a later launch still has the
 * last-known-good server. Without a cache, built-in defaults are used.
 *
 * The same payload is also handed to [TunnelConfig.saveFrom].
 */
object RemoteConfig {

    data class Sip(val server: String, val port: Int, val transport: TransportType) {
        /**
         * Port 0 or below gives the bare host; port 5060 gives "app.provider.example:5060".
         */
        val hostPort: String get() = if (port > 0) "$server:$port" else server
    }

    private const val PREFS = "remote_config"

    // Application context, set by init().
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Currently-known SIP endpoint. Reads from the cached values written by
     * the last successful [refresh]; falls back to defaults when nothing
     * is cached.
     */
    val sip: Sip
        get() {
            // Reading this before init() throws, since appContext is lateinit.
            val p = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return Sip(
                server = p.getString("sip_server", null)
                    ?: ProviderConfig.DEFAULT_SIP_SERVER,
                port = p.getInt("sip_port", ProviderConfig.DEFAULT_SIP_PORT),
                transport = parseTransport(p.getString("sip_transport", null))
                    ?: ProviderConfig.DEFAULT_TRANSPORT,
            )
        }

    fun refresh(onChanged: (Sip) -> Unit) {
        thread(name = "remote-config") {
            val result = try {
                val conn = URL(ProviderConfig.CONFIG_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.useCaches = false
                try {
                    // A non-200 reply, like any exception caught below, ends the thread with no
                    // cache write and no TunnelConfig call.
                    if (conn.responseCode != 200) null
                    else JSONObject(conn.inputStream.bufferedReader().use { r -> r.readText() })
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                null
            } ?: return@thread

            // Let TunnelConfig persist its part of the payload.
            TunnelConfig.saveFrom(appContext, result)

            // Apply SIP-specific fields and persist if they changed.
            val before = sip
            // A missing or blank field keeps the cached value: optString gives "" for an absent
            // key, optInt falls back to the old port, and an unknown transport parses to null.
            val fetched = Sip(
                server = result.optString("sip_server").trim().ifEmpty { before.server },
                port = result.optInt("sip_port", before.port),
                transport = parseTransport(result.optString("sip_transport")) ?: before.transport,
            )
            // Data-class equality, so prefs are written and onChanged fires only on a real change;
            // onChanged runs on this background thread, not the main one.
            if (fetched != before) {
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("sip_server", fetched.server)
                    .putInt("sip_port", fetched.port)
                    .putString("sip_transport", fetched.transport.name.lowercase())
                    .apply()
                onChanged(fetched)
            }
        }
    }

    private fun parseTransport(s: String?): TransportType? = when (s?.trim()?.lowercase()) {
        "tcp" -> TransportType.Tcp
        "tls" -> TransportType.Tls
        "udp" -> TransportType.Udp
        else -> null
    }
}
