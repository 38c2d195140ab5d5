/*
 * Runs the main screen of a SIP calling app, with a dialpad, a call history and a grid of extra
 * actions, each on its own page chosen from the bottom navigation. onCreate sends the user to
 * AccountActivity and stops when SipManager has no account; otherwise it wires the views and
 * handles any tel: link. onResume attaches the core and tunnel listeners, which redraw the
 * registration status, the tunnel cell, the history and the balance, and onPause detaches them.
 * Every call passes through startCall, which checks for blank input, an account and the microphone
 * permission before SipManager.call and CallActivity. Tunnel taps record the intended state in
 * TunnelConfig before starting or stopping Tunnel, with the VPN consent dialog in between when it
 * is needed.
 */
package com.jalsaro.voip

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.linphone.core.Account
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.RegistrationState

class MainActivity : AppCompatActivity() {

    private lateinit var numberInput: EditText
    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var balanceText: TextView
    private lateinit var historyEmpty: View
    private lateinit var bottomNav: BottomNavigationView
    /**
     * Maps each bottom-nav item id to its page; nav_contacts has no entry, so selecting it never
     * changes which page is visible.
     */
    private lateinit var pages: Map<Int, View>
    private lateinit var provider: ProviderPrefs

    /**
     * The adapter is given showDialpad, which fills the input, and a lambda that places a call
     * through startCall.
     */
    private val historyAdapter = CallLogAdapter(::showDialpad) { number -> startCall(number) }

    /** Number waiting behind the mic-permission prompt. */
    private var pendingNumber: String? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback acts only when pendingNumber is set, so the startup permission
     * request in requestStartupPermissions, which leaves it null, is ignored here.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val number = pendingNumber ?: return@registerForActivityResult
        // Cleared before retrying, so a second denial cannot replay an old number.
        pendingNumber = null
        // A missing key yields null, which fails the == true test and shows the toast.
        if (result[Manifest.permission.RECORD_AUDIO] == true) {
            startCall(number)
        } else {
            Toast.makeText(this, R.string.mic_permission_needed, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning before setContentView leaves the lateinit views unset; calling finish inside
        // onCreate makes Android go straight to onDestroy, so onResume and onPause never touch
        // them.
        if (SipManager.account == null) {
            startActivity(Intent(this, AccountActivity::class.java).putExtra("login", true))
            finish()
            return
        }
        setContentView(R.layout.activity_main)

        provider = ProviderPrefs(this)
        numberInput = findViewById(R.id.number_input)
        // Typing is done on our own dialpad; the soft keyboard stays out of the way.
        numberInput.showSoftInputOnFocus = false
        statusDot = findViewById(R.id.status_dot)
        statusText = findViewById(R.id.status_text)
        balanceText = findViewById(R.id.balance_text)
        historyEmpty = findViewById(R.id.history_empty)

        pages = mapOf(
            R.id.nav_dialpad to findViewById<View>(R.id.dialpad_page),
            R.id.nav_history to findViewById<View>(R.id.history_page),
            R.id.nav_more to findViewById<View>(R.id.more_page)
        )

        // Rebuild the keypad whenever the dialpad area changes size,
        // so the keys always fit.
        val dialpadArea = findViewById<View>(R.id.dialpad_area)
        // Captured by the listener below; -1 matches no real size, so the first usable layout
        // always builds the keypad.
        var lastKeySize = -1
        dialpadArea.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val w = v.width - v.paddingLeft - v.paddingRight
            val h = v.height - v.paddingTop - v.paddingBottom
            // A hidden page is GONE and lays out at zero size, so there is nothing to fit yet.
            if (w <= 0 || h <= 0) return@addOnLayoutChangeListener
            val keySize = Dialpad.fitKeySize(w, h, resources.displayMetrics.density)
            // Rebuilding changes the layout and fires this listener again; skipping an unchanged
            // size, for example a resize that still fits the same key size, stops that loop.
            if (keySize == lastKeySize) return@addOnLayoutChangeListener
            lastKeySize = keySize
            // Build after the layout pass so the GridLayout has its final bounds.
            v.post {
                // Long-pressing 0 inserts "+" for international numbers; every other key inserts
                // its own character on both tap and long-press.
                Dialpad.build(
                    findViewById(R.id.dialpad),
                    onKey = { insert(it.toString()) },
                    onLongKey = { key -> insert(if (key == '0') "+" else key.toString()) },
                    keySize = keySize
                )
            }
        }

        // Delete the selection if any, otherwise one char left of the cursor.
        findViewById<View>(R.id.backspace).setOnClickListener {
            val start = numberInput.selectionStart
            val end = numberInput.selectionEnd
            when {
                // The selection may run backwards (start after end), so the range is normalised;
                // with the cursor at 0 and no selection nothing is deleted.
                start != end -> numberInput.text.delete(minOf(start, end), maxOf(start, end))
                start > 0 -> numberInput.text.delete(start - 1, start)
            }
        }
        findViewById<View>(R.id.backspace).setOnLongClickListener {
            numberInput.text.clear()
            // Returning true consumes the long press so the click listener does not also delete a
            // character.
            true
        }

        findViewById<View>(R.id.add_contact).setOnClickListener { addContact() }
        // The raw text is passed as is; startCall decides what blank input means.
        findViewById<View>(R.id.call_button).setOnClickListener { startCall(numberInput.text.toString()) }
        findViewById<View>(R.id.status_bar).setOnClickListener { openAccount() }
        findViewById<View>(R.id.clear_history).setOnClickListener {
            // Clears the log in the core, then rereads it so the list and count show the empty
            // state.
            SipManager.core.clearCallLogs()
            refreshHistory()
        }

        findViewById<RecyclerView>(R.id.history_list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = historyAdapter
        }

        buildMoreGrid()

        // Contacts is an action tab, not a real list — it opens the system contact picker.
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.nav_contacts) {
                pickContact()
                // Returning false keeps the previous tab highlighted, since the contact picker
                // opens on top instead of a page.
                return@setOnItemSelectedListener false
            }
            // Shows only the page whose id matches; the others are hidden.
            pages.forEach { (id, view) -> view.isVisible = id == item.itemId }
            // History is reread on each visit, because calls may have ended since the last
            // refresh.
            if (item.itemId == R.id.nav_history) refreshHistory()
            true
        }
        // Selecting the item programmatically runs the listener above, which sets the first page's
        // visibility.
        bottomNav.selectedItemId = R.id.nav_dialpad

        // Must run after bottomNav is set, because showDialpad selects the dialpad tab through it.
        handleDialIntent(intent)
        requestStartupPermissions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A tel: link may arrive while the activity is already open.
        handleDialIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so callbacks reach the views only while the screen
        // is in front.
        SipManager.core.addListener(coreListener)
        TunnelStatus.addListener(tunnelListener)
        // Re-arm the tunnel if it was left on and the VPN permission is still granted.
        if (TunnelConfig.isEnabled(this) && TunnelStatus.state == TunnelState.OFF &&
            Tunnel.prepareIntent(this) == null) {
            Tunnel.start(this)
        }
        renderStatus()
        renderTunnel()
        refreshHistory()
        refreshBalance()
        // Keep the SIP service running while an account exists.
        if (SipManager.account != null) SipService.start(this)
        // Return to a call that is still in progress.
        if (SipManager.currentCall() != null) {
            // Each resume that finds a call still in progress opens CallActivity again.
            startActivity(Intent(this, CallActivity::class.java))
        }
    }

    override fun onPause() {
        SipManager.core.removeListener(coreListener)
        TunnelStatus.removeListener(tunnelListener)
        super.onPause()
    }

    // ---- Dialpad ----------------------------------------------------------------

    /** Insert [text] at the cursor, replacing any selection. */
    private fun insert(text: String) {
        // A missing cursor reports -1, so it is clamped to 0 and the text goes at the start.
        // Example: a selection from 5 back to 2 is replaced as range 2..5.
        val start = numberInput.selectionStart.coerceAtLeast(0)
        val end = numberInput.selectionEnd.coerceAtLeast(0)
        numberInput.text.replace(minOf(start, end), maxOf(start, end), text)
    }

    /** Put [number] in the input and show the dialpad (used by history / tel: intents). */
    private fun showDialpad(number: String) {
        // Selecting the tab runs the nav listener, which makes the dialpad page visible before the
        // number is filled in.
        bottomNav.selectedItemId = R.id.nav_dialpad
        numberInput.setText(number)
        // Puts the cursor after the last digit so keypad input continues at the end.
        numberInput.setSelection(number.length)
    }

    private fun handleDialIntent(intent: Intent?) {
        val data = intent?.data ?: return
        // For "tel:12345" the scheme-specific part is "12345"; data with any other scheme is
        // ignored.
        if (data.scheme == "tel") showDialpad(data.schemeSpecificPart)
    }

    // ---- Calling ----------------------------------------------------------------

    private fun requestStartupPermissions() {
        // Microphone is always asked for, notifications only from API 33 and Bluetooth connect
        // only from API 31, and only those not yet granted are requested.
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }.filterNot { hasPermission(it) }
        // pendingNumber is not set here, so the shared launcher callback ignores this result.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    private fun hasPermission(permission: String) = ContextCompat.checkSelfPermission(
        this, permission
    ) == PackageManager.PERMISSION_GRANTED

    private fun startCall(number: String) {
        if (number.isBlank()) {
            // Empty input: fill in the number of the most recent call instead of calling.
            SipManager.core.callLogs.firstOrNull()?.remoteAddress?.username?.let(::showDialpad)
            return
        }
        if (SipManager.account == null) {
            Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show()
            openAccount()
            return
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // Saved so the permission callback can place this call once access is granted.
            pendingNumber = number
            permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        // The input is cleared only on success, so a failed number stays in place for a retry.
        if (SipManager.call(number)) {
            numberInput.text.clear()
            startActivity(Intent(this, CallActivity::class.java))
        } else {
            Toast.makeText(this, R.string.call_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun openAccount() {
        startActivity(Intent(this, AccountActivity::class.java))
    }

    // ---- Contacts ---------------------------------------------------------------

    /** Open the system contact picker and use the chosen phone number as input. */
    private fun pickContact() {
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
        try {
            // Throws when no app on the device handles the pick intent, which is turned into a
            // short toast.
            contactPicker.launch(intent)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.not_available)
        }
    }

    /**
     * Declared after pickContact but still initialised at construction, before the activity
     * starts, as registration requires.
     */
    private val contactPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val uri = r.data?.data ?: return@registerForActivityResult
            // A cancelled picker or one that returned no URI leaves the input unchanged.
            if (r.resultCode != RESULT_OK) return@registerForActivityResult
            contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // Keeps only digits and '+', dropping spaces, dashes and brackets. Example:
                    // "+1 (555) 123-4567" becomes "+15551234567".
                    val number = c.getString(0).filter { it.isDigit() || it == '+' }
                    showDialpad(number)
                }
            }
        }

    /** Save the number in the input as a new contact. */
    private fun addContact() {
        // The number from the input is passed as a pre-filled phone field for the new contact.
        val intent = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
            .putExtra(ContactsContract.Intents.Insert.PHONE, numberInput.text.toString())
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.not_available)
        }
    }

    // ---- More page ---------------------------------------------------------------

    private fun buildMoreGrid() {
        val grid = findViewById<GridLayout>(R.id.more_grid)
        // Pairs an icon and label resource with the action run when its cell is tapped.
        data class Item(val icon: Int, val label: Int, val action: () -> Unit)
        val items = listOf(
            Item(R.drawable.ic_settings, R.string.settings) { openAccount() },
            Item(R.drawable.ic_ivr, R.string.ivr) {
                val ivr = provider.ivrNumber
                // A blank IVR number reports that it is not configured instead of calling.
                if (ivr.isBlank()) toast(R.string.not_configured) else startCall(ivr)
            },
            Item(R.drawable.ic_share, R.string.invite) {
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text, getString(R.string.app_name)))
                startActivity(Intent.createChooser(share, getString(R.string.invite)))
            },
            Item(R.drawable.ic_dollar, R.string.buy_credit) { openUrl(provider.buyCreditUrl) },
            Item(R.drawable.ic_support, R.string.support) { openUrl(provider.supportUrl) },
            Item(R.drawable.ic_list, R.string.rates) { startActivity(Intent(this, RatesActivity::class.java)) },
            Item(R.drawable.ic_info, R.string.about) { startActivity(Intent(this, AboutActivity::class.java)) }
        )
        val inflater = LayoutInflater.from(this)
        items.forEach { item ->
            val cell = inflater.inflate(R.layout.item_more, grid, false)
            cell.findViewById<ImageView>(R.id.more_icon).setImageResource(item.icon)
            cell.findViewById<TextView>(R.id.more_label).setText(item.label)
            cell.setOnClickListener { item.action() }
            // An undefined row lets GridLayout place cells in order; column weight 1 with width 0
            // shares each row's width equally between its cells.
            grid.addView(cell, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
            ).apply {
                width = 0
                // 6 dp converted to pixels; at density 2.0 that is a 12 px margin on each side.
                val m = (6 * resources.displayMetrics.density).toInt()
                setMargins(m, m, m, m)
            })
        }

        // The tunnel toggle is one more grid cell, styled like the others.
        val cell = inflater.inflate(R.layout.item_more, grid, false)
        // Kept in fields so renderTunnel can update this cell when the tunnel state changes later.
        tunnelIcon = cell.findViewById<ImageView>(R.id.more_icon).apply {
            setImageResource(R.drawable.ic_shield)
        }
        tunnelLabel = cell.findViewById(R.id.more_label)
        cell.setOnClickListener { toggleTunnel() }
        grid.addView(cell, GridLayout.LayoutParams(
            GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)
        ).apply {
            width = 0
            val m = (6 * resources.displayMetrics.density).toInt()
            setMargins(m, m, m, m)
        })
        // Sets the cell's label and colour straight away, since no tunnel event may arrive before
        // onResume.
        renderTunnel()

        findViewById<View>(R.id.more_topup).setOnClickListener { openUrl(provider.buyCreditUrl) }
    }

    /**
     * Null until buildMoreGrid runs; renderTunnel does nothing while the label is missing.
     */
    private var tunnelIcon: ImageView? = null
    private var tunnelLabel: TextView? = null

    /** Tunnel bring-up involves the VPN system dialog; remember the intended end state. */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Consent was granted, so the tunnel is marked enabled and started.
                TunnelConfig.setEnabled(this, true)
                Tunnel.start(this)
            } else {
                // Recording the refusal stops onResume from trying to re-arm the tunnel.
                TunnelConfig.setEnabled(this, false)
                toast(R.string.tunnel_permission_denied)
            }
            renderTunnel()
        }

    private fun toggleTunnel() {
        // ON and CONNECTING both count as active, so a tap stops the tunnel; OFF and ERROR start
        // it.
        val busy = TunnelStatus.state == TunnelState.ON ||
            TunnelStatus.state == TunnelState.CONNECTING
        if (busy) {
            // Disabled first so the next onResume does not start it again.
            TunnelConfig.setEnabled(this, false)
            Tunnel.stop(this)
            return
        }
        val consent = Tunnel.prepareIntent(this)
        // A non-null intent means the system consent dialog must be shown first; the start then
        // happens in vpnPermission's callback.
        if (consent != null) {
            vpnPermission.launch(consent)
        } else {
            TunnelConfig.setEnabled(this, true)
            Tunnel.start(this)
        }
    }

    private fun renderTunnel() {
        val label = tunnelLabel ?: return
        val icon = tunnelIcon
        // CONNECTING and OFF share the neutral circle; only ON and ERROR get their own colours.
        when (TunnelStatus.state) {
            TunnelState.ON -> {
                label.setText(R.string.tunnel_on)
                icon?.setBackgroundResource(R.drawable.icon_circle_green)
            }
            TunnelState.CONNECTING -> {
                label.setText(R.string.tunnel_connecting)
                icon?.setBackgroundResource(R.drawable.icon_circle)
            }
            TunnelState.ERROR -> {
                label.setText(R.string.tunnel_error)
                icon?.setBackgroundResource(R.drawable.icon_circle_red)
            }
            TunnelState.OFF -> {
                label.setText(R.string.tunnel_off)
                icon?.setBackgroundResource(R.drawable.icon_circle)
            }
        }
    }

    /**
     * Called by TunnelStatus while registered in onResume. It redraws the status too, because
     * renderStatus adds a marker when the tunnel is ON; a toast appears only in the ERROR state
     * with a message.
     */
    private val tunnelListener: () -> Unit = {
        renderTunnel()
        renderStatus()
        // Surface tunnel errors as a toast.
        TunnelStatus.message
            ?.takeIf { TunnelStatus.state == TunnelState.ERROR }
            ?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    }

    private fun openUrl(url: String) {
        if (url.isBlank()) {
            toast(R.string.not_configured)
            return
        }
        try {
            // The stored URL goes through provider.resolve before parsing; a device with no app to
            // open it gets the not_available toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(provider.resolve(url))))
        } catch (_: ActivityNotFoundException) {
            toast(R.string.not_available)
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    // ---- History ----------------------------------------------------------------

    private fun refreshHistory() {
        // Copies the core's current call logs into a list for the adapter; the empty view and
        // count then follow the adapter's itemCount.
        historyAdapter.submit(SipManager.core.callLogs.toList())
        historyEmpty.isVisible = historyAdapter.itemCount == 0
        findViewById<TextView>(R.id.history_count).text =
            getString(R.string.history_count, historyAdapter.itemCount)
    }

    // ---- Balance ----------------------------------------------------------------

    private fun refreshBalance() {
        val pill = findViewById<View>(R.id.balance_pill)
        // With no balance URL configured, the balance pill stays hidden and no fetch is made.
        if (provider.balanceUrl.isBlank()) {
            pill.isVisible = false
            return
        }
        provider.fetchBalance { text ->
            runOnUiThread {
                balanceText.text = text?.let { getString(R.string.balance, it) } ?: ""
                pill.isVisible = text != null
                // A null result hides the pill and shows "--" here; otherwise "12.50" is shown as
                // "12.50 USD".
                findViewById<TextView>(R.id.more_balance).text = text?.plus(" USD") ?: "--"
            }
        }
    }

    // ---- Registration status ------------------------------------------------------

    private fun renderStatus() {
        val account = SipManager.account
        val state = account?.state
        // state is null only when there is no account. Failure detail prefers errorInfo's phrase,
        // then its reason name, then "?"; any state not listed shows as offline.
        val (color, text) = when (state) {
            null -> R.color.status_off to getString(R.string.status_no_account)
            RegistrationState.Ok -> R.color.status_ok to getString(R.string.status_registered)
            RegistrationState.Progress, RegistrationState.Refreshing ->
                R.color.status_progress to getString(R.string.status_registering)
            RegistrationState.Failed -> {
                val detail = account?.errorInfo?.phrase ?: account?.errorInfo?.reason?.name ?: "?"
                R.color.status_failed to getString(R.string.status_failed, detail)
            }
            else -> R.color.status_off to getString(R.string.status_offline)
        }
        statusDot.backgroundTintList = ContextCompat.getColorStateList(this, color)
        val tunnelOn = TunnelStatus.state == TunnelState.ON
        // When the tunnel is ON, a symbol is appended after two spaces to mark it.
        statusText.text = if (tunnelOn) "$text  \uD83D\uDEE1" else text
        findViewById<TextView>(R.id.tagline).setText(R.string.tagline)
        // The same status text is mirrored on the More page with a leading marker.
        findViewById<TextView>(R.id.more_account).text = "\u25CF $text"
    }

    // ---- Listeners ----------------------------------------------------------------

    private val coreListener = object : CoreListenerStub() {
        // Fired by the core on every registration change; reaching Ok also triggers a balance
        // fetch.
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String
        ) {
            renderStatus()
            // Refresh the balance once registered.
            if (state == RegistrationState.Ok) refreshBalance()
        }

        override fun onCallStateChanged(
            core: Core,
            call: Call,
            state: Call.State,
            message: String
        ) {
            // Released is the final call state, so the finished call is now in the log and the
            // balance can have changed.
            if (state == Call.State.Released) {
                refreshHistory()
                refreshBalance()
            }
        }
    }
}
