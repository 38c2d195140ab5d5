/*
 * Checks MainActivity's dialpad, call button, history, contacts and tel links, More grid, balance
 * pill and status line. main logs in as 1001 unless an account already exists. It grants
 * microphone, notification and Bluetooth permissions before launching.
 */
package com.jalsaro.voip

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun main(intent: Intent? = null): MainActivity {
        // A test that saved its own account first, like the failure test, keeps that account.
        if (SipManager.account == null) login()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT)
        return launch(MainActivity::class.java, intent)
    }

    /**
     * Returns the first matching child and throws NoSuchElementException when none matches.
     */
    private fun GridLayout.cell(match: (View) -> Boolean) = (0 until childCount).map(::getChildAt).first(match)

    @Test
    fun dialpadTypesLongZeroGivesPlusAndBackspaceDeletes() {
        val m = main()
        val grid = m.findViewById<GridLayout>(R.id.dialpad)
        // The test waits for all 12 keys before using them.
        waitFor("keys") { grid.childCount == 12 }
        val key = { c: Char -> grid.cell { (it as TextView).text == c.toString() } }
        // Three key widths must fit within the dialpad area.
        assertTrue(key('1').layoutParams.width * 3 <= m.findViewById<View>(R.id.dialpad_area).width)
        key('5').performClick()
        // A long press on 0 types "+", so 5, long-press 0, then 1 gives "5+1".
        key('0').performLongClick()
        key('1').performClick()
        assertEquals("5+1", m.text(R.id.number_input))
        m.click(R.id.backspace)
        assertEquals("5+", m.text(R.id.number_input))
        // Selecting backwards from 1 to 0 marks the "5"; backspace deletes the selection, leaving
        // "+".
        m.findViewById<EditText>(R.id.number_input).setSelection(1, 0)
        m.click(R.id.backspace)
        assertEquals("+", m.text(R.id.number_input))
        // A long press clears the whole number.
        m.findViewById<View>(R.id.backspace).performLongClick()
        assertEquals("", m.text(R.id.number_input))
    }

    @Test
    fun callFromDialpadOpensTheCallScreenAndEmptyInputFillsTheLastNumber() {
        val m = main()
        m.findViewById<EditText>(R.id.number_input).setText("4420794600")
        // With text present, the call button opens CallActivity.
        m.click(R.id.call_button)
        assertEquals(CallActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        val call = SipManager.currentCall()!!
        waitFor("answer") { call.state == Call.State.StreamsRunning }
        call.terminate()
        // The ended call appears as one history entry.
        waitFor("history") { m.text(R.id.history_count) == app.getString(R.string.history_count, 1) }
        // With the input empty, the call button fills in the last number dialled.
        m.click(R.id.call_button)
        assertEquals("4420794600", m.text(R.id.number_input))
    }

    @Test
    fun historyListsACallTapFillsTheDialpadAndClearEmptiesIt() {
        login()
        // The call ends at early media, before it is answered, so its log outcome is "not
        // answered".
        SipManager.call("15550001")
        val call = SipManager.currentCall()!!
        waitFor("early media") { call.state == Call.State.OutgoingEarlyMedia }
        call.terminate()
        val m = main()
        m.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_history
        val list = m.findViewById<RecyclerView>(R.id.history_list)
        // The list's children are the laid-out rows, so one call gives one row.
        waitFor("row") { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("15550001", row.findViewById<TextView>(R.id.log_name).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.log_details).text.endsWith(app.getString(R.string.log_not_answered)))
        row.performClick()
        assertEquals("15550001", m.text(R.id.number_input))
        m.click(R.id.clear_history)
        assertEquals(app.getString(R.string.history_count, 0), m.text(R.id.history_count))
        assertTrue(m.findViewById<View>(R.id.history_empty).visibility == View.VISIBLE)
    }

    @Test
    fun contactsAndTelLinksReachTheDialpad() {
        // The tel URI's %2B decodes to "+", so the dialpad receives +15551234.
        val m = main(Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B15551234")))
        assertEquals("+15551234", m.text(R.id.number_input))
        m.click(R.id.add_contact)
        assertEquals("+15551234", shadowOf(m).nextStartedActivity.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        m.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_contacts
        // The Contacts tab starts a pick request for a result.
        assertEquals(Intent.ACTION_PICK, shadowOf(m).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun moreCellsOpenWhatTheyName() {
        val m = main()
        val grid = m.findViewById<GridLayout>(R.id.more_grid)
        // Clicks the More cell whose label matches and returns the intent it started.
        val open = { label: Int ->
            grid.cell { it.findViewById<TextView>(R.id.more_label).text == app.getString(label) }.performClick()
            shadowOf(m).nextStartedActivity
        }
        assertEquals(RatesActivity::class.java.name, open(R.string.rates).component!!.className)
        assertEquals(AboutActivity::class.java.name, open(R.string.about).component!!.className)
        assertEquals(AccountActivity::class.java.name, open(R.string.settings).component!!.className)
        assertEquals(Intent.ACTION_CHOOSER, open(R.string.invite).action)
        // Buy credit and support build a link whose URL-encoded text ends with account 1001.
        assertTrue(open(R.string.buy_credit).data.toString().endsWith("buy%20credit.%20My%20account%3A%201001"))
        assertTrue(open(R.string.support).data.toString().endsWith("support.%20My%20account%3A%201001"))
        // IVR has no link configured here, so it only shows a toast.
        open(R.string.ivr)
        assertEquals(app.getString(R.string.not_configured), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun balancePillShowsTheBillingBalance() {
        val m = main()
        // The pill appears once the balance from Billing arrives.
        waitFor("balance") { m.findViewById<View>(R.id.balance_pill).visibility == View.VISIBLE }
        // The dialer pill and the More screen show the same 12.50 balance in different formats.
        assertEquals(app.getString(R.string.balance, "12.50"), m.text(R.id.balance_text))
        assertEquals("12.50 USD", m.text(R.id.more_balance))
    }

    @Test
    fun statusShowsTheFailureDetail() {
        // A wrong password leaves a Failed account, which main keeps instead of logging in.
        SipManager.saveAccount(SipManager.configFor("1001", "wrong"))
        waitFor("failure") { SipManager.registrationState == RegistrationState.Failed }
        val m = main()
        val text = app.getString(R.string.status_failed, "Forbidden")
        assertEquals(text, m.text(R.id.status_text))
        // The More row prefixes the same text with a marker character.
        assertEquals("\u25CF $text", m.text(R.id.more_account))
        assertEquals(ContextCompat.getColorStateList(app, R.color.status_failed),
            m.findViewById<View>(R.id.status_dot).backgroundTintList)
    }
}
