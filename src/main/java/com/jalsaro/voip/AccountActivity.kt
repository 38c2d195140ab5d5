/*
 * Lets the user enter SIP credentials, saves them through SipManager and reports the account's
 * registration state. In login mode a save starts a wait: waiting is set, a 20-second timeout is
 * posted on the main handler, and the core listener ends the wait on Ok or Failed. Whichever of
 * these arrives first runs loginDone, which opens MainActivity or removes the account. In settings
 * mode the listener only redraws the status. The listener is attached only between onResume and
 * onPause, so changes made while paused are picked up by the renderStatus call in onResume.
 */
package com.jalsaro.voip

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputLayout
import org.linphone.core.Account
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.RegistrationState

/**
 * Login (extra "login"): saves the account and waits for its registration. Settings (no extra):
 * shows the account and its state, saves it again, or removes it.
 */
class AccountActivity : AppCompatActivity() {

    /**
     * Read lazily, on first use in onCreate; a missing extra means settings mode.
     */
    private val login by lazy { intent.getBooleanExtra("login", false) }
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only from a login-mode save until loginDone; it gates both the listener and
     * renderStatus.
     */
    private var waiting = false
    /**
     * Fires after LOGIN_TIMEOUT_MS if neither Ok nor Failed has arrived; once waiting is false,
     * loginDone ignores it.
     */
    private val timeout = Runnable { loginDone(false, getString(R.string.login_timeout)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        status = findViewById(R.id.account_status)
        val stored = SipManager.loadConfig()
        // Login mode always starts with empty fields, even when an account is stored.
        if (!login && stored != null) {
            username.setText(stored.username)
            // The password field stays empty; only its hint says a password is saved, and save()
            // falls back to that password.
            if (SipManager.hasSavedCredentials) {
                findViewById<TextInputLayout>(R.id.password_layout).hint = getString(R.string.password_saved_hint)
            }
        }
        findViewById<View>(R.id.back_button).apply { isVisible = !login; setOnClickListener { finish() } }
        findViewById<View>(R.id.save_button).setOnClickListener { save() }
        findViewById<View>(R.id.remove_button).apply {
            // Remove is offered only in settings mode with a stored account.
            isVisible = !login && stored != null
            setOnClickListener { confirmRemove() }
        }
        renderStatus()
    }

    override fun onResume() {
        super.onResume()
        SipManager.core.addListener(listener)
        renderStatus()
    }

    override fun onPause() {
        SipManager.core.removeListener(listener)
        super.onPause()
    }

    override fun onDestroy() {
        // Drops a pending timeout so it cannot run loginDone on a destroyed activity.
        handler.removeCallbacks(timeout)
        super.onDestroy()
    }

    private fun save() {
        val user = username.text.toString().trim()
        val stored = SipManager.loadConfig()
        // In settings a blank password keeps the saved one for the same user.
        val pass = password.text.toString().ifEmpty {
            // The fallback needs all three: settings mode, saved credentials and an unchanged
            // username. For example, changing 1001 to 1002 with a blank password gives "", then
            // the required-field message.
            if (!login && SipManager.hasSavedCredentials && stored?.username == user) stored.password else ""
        }
        if (user.isEmpty() || pass.isEmpty()) {
            status.setText(R.string.username_password_required)
            return
        }
        // If configFor rejects the input with IllegalArgumentException, the status reads "invalid
        // account" and saveAccount is not called.
        try {
            SipManager.saveAccount(SipManager.configFor(user, pass))
        } catch (e: IllegalArgumentException) {
            status.setText(R.string.invalid_account)
            return
        }
        if (login) {
            // The "logging in" text stays until loginDone, because renderStatus returns early
            // while waiting.
            waiting = true
            status.setText(R.string.logging_in)
            handler.postDelayed(timeout, LOGIN_TIMEOUT_MS)
        } else {
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            renderStatus()
        }
    }

    /** A failed login leaves no account behind, so the next start asks again. */
    private fun loginDone(ok: Boolean, message: String) {
        // Whichever of the timeout and a registration result comes second finds waiting false and
        // does nothing.
        if (!waiting) return
        waiting = false
        handler.removeCallbacks(timeout)
        if (ok) {
            startActivity(Intent(this, MainActivity::class.java))
            // finish removes the login screen, so back from MainActivity does not return to it.
            finish()
        } else {
            SipManager.removeAccount()
            status.text = message
        }
    }

    private fun confirmRemove() {
        AlertDialog.Builder(this)
            .setMessage(R.string.remove_account_confirm)
            .setPositiveButton(R.string.remove) { _, _ ->
                SipManager.removeAccount()
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so the fresh login
                // screen is the only one left.
                startActivity(
                    Intent(this, AccountActivity::class.java).putExtra("login", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun renderStatus() {
        // In login mode, and during a wait, the status line belongs to save and loginDone, so the
        // registration text is not shown.
        if (login || waiting) return
        val account = SipManager.account
        status.text = when (account?.state) {
            null -> getString(R.string.status_no_account)
            RegistrationState.Ok -> getString(R.string.status_registered)
            RegistrationState.Progress, RegistrationState.Refreshing -> getString(R.string.status_registering)
            // Failed shows the core's reason phrase, or "?" when there is none.
            RegistrationState.Failed -> getString(R.string.status_failed, account.errorInfo?.phrase ?: "?")
            else -> getString(R.string.status_offline)
        }
    }

    private val listener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {
            when {
                // Outside a login wait, every registration change just redraws. During a wait,
                // states other than Ok and Failed (such as Progress) are ignored.
                !waiting -> renderStatus()
                state == RegistrationState.Ok -> loginDone(true, "")
                // The account's errorInfo phrase is preferred over the callback's message; a wrong
                // password gives "Forbidden" in the tests.
                state == RegistrationState.Failed ->
                    loginDone(false, getString(R.string.login_failed, account.errorInfo?.phrase ?: message))
            }
        }
    }

    private companion object {
        const val LOGIN_TIMEOUT_MS = 20_000L
    }
}
