package com.jalsaro.voip

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.concurrent.thread

/** Provider endpoints the app calls, and the credit balance lookup. */
class ProviderPrefs(context: Context) {

    val balanceUrl: String
        get() = ProviderConfig.BALANCE_URL

    val ratesUrl: String
        get() = ProviderConfig.RATES_URL

    val supportUrl: String
        get() = ProviderConfig.SUPPORT_URL

    val buyCreditUrl: String
        get() = ProviderConfig.BUY_CREDIT_URL

    val ivrNumber: String
        get() = ProviderConfig.IVR_NUMBER

    /** Replaces {username}/{password} with the saved account, URL-encoded. */
    fun resolve(url: String): String {
        // With no saved account the URL comes back with its placeholders intact.
        val cfg = SipManager.loadConfig() ?: return url
        return url.replace("{username}", URLEncoder.encode(cfg.username, "UTF-8"))
            .replace("{password}", URLEncoder.encode(cfg.password, "UTF-8"))
    }

    /** Fetches the credit balance; calls back with a formatted amount, or null when unknown. */
    fun fetchBalance(callback: (String?) -> Unit) {
        val url = balanceUrl
        // Here the callback runs on the caller's thread, but otherwise it runs on the "balance"
        // worker thread. Callers must switch to the UI thread themselves.
        if (url.isBlank() || SipManager.account == null) {
            callback(null)
            return
        }
        val resolved = resolve(url)
        thread(name = "balance") {
            val balance = try {
                val conn = URL(resolved).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                try {
                    // For example, "<b> 12.5 </b>" becomes "12.5", then "12.50". A body holding
                    // any other words gives null.
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // Strip markup and collapse whitespace before parsing the number.
                    body.replace(Regex("<[^>]*>"), " ")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .toDoubleOrNull()
                        ?.let { String.format(Locale.US, "%.2f", it) }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Any network, HTTP or parse failure is reported as null.
                null
            }
            callback(balance)
        }
    }
}
