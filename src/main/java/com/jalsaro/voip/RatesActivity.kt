/*
 * Shows the account's per-destination call rates and a lookup for a single dialed number, both
 * fetched from the provider's billing API. onCreate binds the views and starts loadRates once,
 * while checkRate runs on each button press or search action. Each request runs on its own
 * background thread through fetch and passes its parsed result to runOnUiThread, since views may
 * only be changed on the main thread. Any network or parse failure becomes null and is shown as a
 * message rather than thrown.
 */
package com.jalsaro.voip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray

/** Lists the destination rates for the account, plus a per-number lookup. */
class RatesActivity : AppCompatActivity() {

    private lateinit var provider: ProviderPrefs
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    private lateinit var numberInput: TextInputEditText
    private lateinit var checkResult: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rates)
        provider = ProviderPrefs(this)
        list = findViewById(R.id.rates_list)
        status = findViewById(R.id.rates_status)
        numberInput = findViewById(R.id.rate_number)
        checkResult = findViewById(R.id.rate_result)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<View>(R.id.rate_check_button).setOnClickListener { checkRate() }
        // Only the keyboard's search action is consumed. Returning false for other actions leaves
        // their default handling in place.
        numberInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                checkRate()
                true
            } else {
                false
            }
        }
        loadRates()
    }

    private fun loadRates() {
        status.visibility = View.VISIBLE
        status.setText(R.string.loading)
        val url = provider.resolve(ProviderConfig.RATES_API)
        thread(name = "rates") {
            val rates = try {
                // The body must be a JSON array of objects. An entry's label comes from name, or
                // else from country, and entries whose label reads "not found" are dropped. For
                // example, {"country":"not found"} with no name is filtered out.
                val array = JSONArray(fetch(url))
                (0 until array.length())
                    .map { array.getJSONObject(it) }
                    .filter { it.optString("name", it.optString("country")) != "not found" }
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                // Clearing first means an error or empty result leaves no stale rows. rates_empty
                // covers both an empty array and one where every entry was filtered out.
                list.removeAllViews()
                when {
                    rates == null -> status.setText(R.string.rates_error)
                    rates.isEmpty() -> status.setText(R.string.rates_empty)
                    else -> {
                        status.visibility = View.GONE
                        val inflater = LayoutInflater.from(this)
                        for (rate in rates) {
                            val row = inflater.inflate(R.layout.item_rate, list, false)
                            row.findViewById<TextView>(R.id.rate_name)
                                .text = rate.optString("name", rate.optString("country"))
                            row.findViewById<TextView>(R.id.rate_code)
                                .text = getString(R.string.rate_code, rate.optString("code"))
                            row.findViewById<TextView>(R.id.rate_value)
                                .text = formatRate(rate.optDouble("rate"))
                            list.addView(row)
                        }
                    }
                }
            }
        }
    }

    private fun checkRate() {
        // Keeps digits and plus signs, then drops one leading plus, so "+44 7700-900 000" becomes
        // "447700900000". Input with no digits, such as "+", ends up empty, and no request is
        // sent.
        val number = numberInput.text.toString().filter { it.isDigit() || it == '+' }
            .removePrefix("+")
        if (number.isEmpty()) return
        checkResult.visibility = View.VISIBLE
        checkResult.setText(R.string.loading)
        // {number} is filled in after resolve, which handles only the account placeholders. The
        // number is URL-encoded, so any remaining plus sign is sent as %2B.
        val url = provider.resolve(ProviderConfig.RATE_CHECK_API)
            .replace("{number}", URLEncoder.encode(number, "UTF-8"))
        thread(name = "rate-check") {
            val rate = try {
                // The whole trimmed body has to parse as a number. Any other text yields null and
                // the not-available message.
                fetch(url).trim().toDoubleOrNull()
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                checkResult.text = if (rate != null) {
                    getString(R.string.rate_for_number, number, formatRate(rate))
                } else {
                    getString(R.string.rate_not_available)
                }
            }
        }
    }

    /** Formats a rate in US dollars per minute. */
    private fun formatRate(rate: Double): String =
        String.format(Locale.US, "%.4f USD/min", rate)

    /**
     * Blocks the calling thread, so both callers run it off the main thread. The 10-second
     * timeouts bound the connect and each read. An HTTP error status makes inputStream throw, and
     * the connection is released in either case.
     */
    private fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
