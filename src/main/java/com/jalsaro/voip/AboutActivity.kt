/*
 * Shows the app name with its version and wires two support links: the provider's support URL and
 * a WhatsApp chat link built from ProviderConfig.SUPPORT_WHATSAPP. Both go through open. It turns
 * a blank URL into a "not configured" toast. Otherwise it passes the URL through
 * ProviderPrefs.resolve and hands it to a view intent.
 */
package com.jalsaro.voip

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** App name and version, and the provider's support links. */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val provider = ProviderPrefs(this)
        findViewById<TextView>(R.id.about_version).text =
            getString(R.string.about_version, getString(R.string.app_name), BuildConfig.VERSION_NAME)
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.about_support).setOnClickListener { open(provider, provider.supportUrl) }
        findViewById<View>(R.id.about_whatsapp).setOnClickListener {
            // The wa.me prefix means this URL is never blank, even when the number is empty, so
            // only the support link can hit the blank check.
            open(provider, "https://wa.me/${ProviderConfig.SUPPORT_WHATSAPP}")
        }
    }

    private fun open(provider: ProviderPrefs, url: String) {
        // The check runs on the raw URL before resolve, so an empty supportUrl never reaches
        // Uri.parse.
        if (url.isBlank()) {
            Toast.makeText(this, R.string.not_configured, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(provider.resolve(url))))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show()
        }
    }
}
