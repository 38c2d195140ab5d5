/*
 * Each test gets into a state by logging in or by saving an account directly, then launches an
 * activity and waits for the screen or a callback to show the expected text. The balance helper
 * turns the callback of fetchBalance into a return value. A customer unknown to the billing side
 * must give an empty rate list and a null balance.
 */
package com.jalsaro.voip

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Balance, rates and the rate check against the billing stand-in; the About screen. */
class ProviderTest : AppTest() {
    /**
     * The result starts as the sentinel "pending", so a null delivered by the callback (no
     * balance) can be told apart from no answer yet.
     */
    private fun balance(): String? {
        var result: String? = "pending"
        ProviderPrefs(app).fetchBalance { result = it }
        waitFor("balance") { result != "pending" }
        return result
    }

    @Test
    fun ratesListAndRateCheck() {
        login()
        val r = launch(RatesActivity::class.java)
        val list = r.findViewById<LinearLayout>(R.id.rates_list)
        // The list is read only once it has exactly three rows, so the assertions on the first row
        // never run against a partly built list.
        waitFor("rates") { list.childCount == 3 }
        assertEquals("United Kingdom", list.getChildAt(0).findViewById<TextView>(R.id.rate_name).text.toString())
        assertEquals("0.0210 USD/min", list.getChildAt(0).findViewById<TextView>(R.id.rate_value).text.toString())
        // Each check waits for the exact expected text, so a result left over from the previous
        // number cannot satisfy it.
        val check = { number: String, expected: String ->
            r.findViewById<EditText>(R.id.rate_number).setText(number)
            r.click(R.id.rate_check_button)
            waitFor("rate of $number") { r.text(R.id.rate_result) == expected }
        }
        // The number is echoed without spaces or plus sign, and its rate of 0.0520 differs from
        // the United Kingdom row's 0.0210, so the check cannot simply repeat the first list entry.
        check("+44 7700 900", app.getString(R.string.rate_for_number, "447700900", "0.0520 USD/min"))
        check("999", app.getString(R.string.rate_not_available))
        // An empty number is expected to give the same not-available text as an unknown number.
        r.findViewById<EditText>(R.id.rate_number).setText("")
        r.click(R.id.rate_check_button)
        assertEquals(app.getString(R.string.rate_not_available), r.text(R.id.rate_result))
        assertEquals("12.50", balance())
    }

    @Test
    fun unknownCustomerHasNoRatesAndNoBalance() {
        // Account 1003 is saved without login, so the billing side has no customer for it.
        SipManager.saveAccount(SipManager.configFor("1003", "any"))
        val r = launch(RatesActivity::class.java)
        waitFor("rates") { r.text(R.id.rates_status) == app.getString(R.string.rates_empty) }
        assertNull(balance())
    }

    @Test
    fun aboutShowsTheVersionAndOpensSupport() {
        login()
        val a = launch(AboutActivity::class.java)
        assertEquals(app.getString(R.string.about_version, app.getString(R.string.app_name), "1.5"), a.text(R.id.about_version))
        a.click(R.id.about_support)
        // The support button must open the URL as ProviderPrefs resolves SUPPORT_URL, not a fixed
        // string.
        assertEquals(ProviderPrefs(app).resolve(ProviderConfig.SUPPORT_URL), shadowOf(a).nextStartedActivity.dataString)
    }
}
