/*
 * Drives AccountActivity against the SipServer started in AppTest, with 1001 as the valid account.
 * login opens the screen in login mode, fills both fields and presses save. The tests then watch
 * the status line or the activity finishing for the outcome.
 */
package com.jalsaro.voip

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountActivityTest : AppTest() {
    private fun login(user: String, password: String): AccountActivity {
        val a = launch(AccountActivity::class.java, Intent(app, AccountActivity::class.java).putExtra("login", true))
        a.findViewById<EditText>(R.id.username).setText(user)
        a.findViewById<EditText>(R.id.password).setText(password)
        a.click(R.id.save_button)
        return a
    }

    @Test
    fun rightPasswordOpensTheMainScreen() {
        val a = login("1001", "secret1001")
        assertEquals(app.getString(R.string.logging_in), a.text(R.id.account_status))
        // Success shows as the login screen finishing; the activity it started must be
        // MainActivity.
        waitFor("login") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsLoginFailedAndKeepsNoAccount() {
        val a = login("1001", "wrong")
        // The server's phrase is checked inside login_failed, and the failed login must leave no
        // account.
        waitFor("refusal") { a.text(R.id.account_status) == app.getString(R.string.login_failed, "Forbidden") }
        assertNull(SipManager.account)
    }

    @Test
    fun emptyFieldIsRequired() {
        // An empty password is rejected before anything is saved.
        val a = login("1001", "")
        assertEquals(app.getString(R.string.username_password_required), a.text(R.id.account_status))
        assertNull(SipManager.account)
    }

    @Test
    fun settingsSaveKeepsThePasswordAndRemoveReturnsToLogin() {
        // Registers through AppTest.login, so the settings screen opens with a stored account and
        // saved credentials.
        login()
        val a = launch(AccountActivity::class.java)
        assertEquals("1001", a.text(R.id.username))
        assertEquals(app.getString(R.string.status_registered), a.text(R.id.account_status))
        // Saving with the password field empty exercises the fallback to the saved password.
        a.click(R.id.save_button)
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        assertEquals("secret1001", SipManager.loadConfig()!!.password)
        a.click(R.id.remove_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper's pending work before the checks.
        advance(0)
        assertNull(SipManager.account)
        assertTrue(shadowOf(a).nextStartedActivity.getBooleanExtra("login", false))
    }
}
