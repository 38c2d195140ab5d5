/*
 * Owns a single liblinphone Core for the app and keeps one SIP account on it registered and in
 * line with the remote SIP settings. init must run first: it creates and starts the core,
 * reconciles any stored account with configFor, and then watches the default network to
 * re-register. loadConfig reads the account back from the core, saveAccount replaces it, and
 * migrateAccount rewrites it in place. A core listener routes incoming calls to the in-call screen
 * or a notification, depending on a started-activity count kept by the lifecycle callbacks, and
 * briefly mutes the start of outgoing early media.
 */
package com.jalsaro.voip

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import org.linphone.core.Account
import org.linphone.core.Address
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * Owns the singleton liblinphone [Core] and all SIP account operations.
 */
object SipManager {

    /**
     * Set only by init; reading it before init throws, and every other member here goes through
     * it.
     */
    lateinit var core: Core
        private set

    private lateinit var app: Application

    private const val REGISTER_EXPIRES = 600

    /**
     * The listener is added before start so it sees state changes from the moment the core runs,
     * and accounts are read only after the core exists.
     */
    fun init(application: Application) {
        app = application
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        val factory = Factory.instance()
        factory.setDebugMode(BuildConfig.DEBUG, "AudioPhone")

        val rcPath = File(application.filesDir, "linphonerc").absolutePath
        // Linphone keeps its config in this file, so accounts and auth info saved here are still
        // there after a restart.
        core = factory.createCore(rcPath, null, application)
        core.setUserAgent("AudioPhone", BuildConfig.VERSION_NAME)
        core.setNativeRingingEnabled(true)
        configureForAllNetworks()
        core.addListener(coreListener)
        core.start()

        // Reconcile the stored account now, and again once the remote config refresh
        // completes, so a changed SIP config reaches the account without a new login.
        migrateAccount()
        // The refresh callback is posted to the main looper, so the second migrateAccount runs on
        // the same thread as the other core calls made here.
        RemoteConfig.refresh { mainHandler.post { migrateAccount() } }

        // Bring an existing account's register expiry up to REGISTER_EXPIRES in place.
        account?.let { account ->
            if (account.params.expires != REGISTER_EXPIRES) {
                // Account params are edited on a clone and then assigned back, because the account
                // applies params only when they are set.
                val params = account.params.clone()
                params.expires = REGISTER_EXPIRES
                account.params = params
            }
        }

        watchNetwork(application)
    }

    /**
     * Keepalive, register retry, IPv6, rate control, jitter and codec settings
     * applied for every network.
     */
    private fun configureForAllNetworks() {
        core.isKeepAliveEnabled = true
        // Keepalive every 20 s; retry a failed register after 5 s.
        core.config.setInt("sip", "keepalive_period", 20_000)
        core.config.setInt("sip", "register_retry_delay", 5)
        core.isIpv6Enabled = false
        core.isAdaptiveRateControlEnabled = true
        core.setAudioAdaptiveJittcompEnabled(true)

        // Put PCMA, then PCMU first; every other codec keeps its order after them.
        val preferred = listOf("PCMA", "PCMU")
        // sortedBy is stable, and any codec not in the list gets index 2. For example, [opus,
        // PCMU, G722, PCMA] maps to 2, 1, 2, 0 and becomes [PCMA, PCMU, opus, G722].
        core.setAudioPayloadTypes(
            core.audioPayloadTypes
                .sortedBy { preferred.indexOf(it.mimeType.uppercase()).let { i -> if (i < 0) preferred.size else i } }
                .toTypedArray()
        )
    }

    /**
     * Network callbacks and the early-media timer use this handler, so their core calls run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Re-registers whenever the default network or its transports change, and marks
     * the core unreachable only once no default network is left.
     */
    private fun watchNetwork(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // For example, network 100 on Wi-Fi gives the key 100/true/false/false. Other
                // capability changes on the same network and transports give the same key and are
                // ignored.
                val key =
                    "$network/" +
                        "${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}/" +
                        "${caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}/" +
                        "${caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)}"
                if (key == lastNetworkKey) return
                lastNetworkKey = key
                // Marking the core reachable before refreshRegisters lets the register go out on
                // the new network.
                mainHandler.post {
                    core.setNetworkReachable(true)
                    core.refreshRegisters()
                }
            }

            override fun onLost(network: Network) {
                lastNetworkKey = null
                // If a default network still exists, leave the core reachable.
                mainHandler.post {
                    // This is checked when the post runs rather than in onLost, because by then
                    // another network may have become the default.
                    if (cm.activeNetwork == null) {
                        core.setNetworkReachable(false)
                    }
                }
            }
        })
    }

    /**
     * Cleared in onLost, so a network that comes back counts as a change and re-registers.
     */
    private var lastNetworkKey: String? = null

    val registrationState: RegistrationState
        get() = account?.state ?: RegistrationState.None

    /**
     * Falls back to the first account when no default is set. registrationState, loadConfig and
     * migrateAccount all act on this one account.
     */
    val account: Account?
        get() = core.defaultAccount ?: core.accountList.firstOrNull()

    /**
     * Current account as username/domain/transport, or null if none is saved.
     * Read from Linphone's stored account state.
     */
    fun loadConfig(): SipAccountConfig? {
        val params = account?.params ?: return null
        val identity = params.identityAddress ?: return null
        val username = identity.username ?: return null
        // Gives the domain with its port when the port is above zero, so a stored port takes part
        // in the comparison in migrateAccount.
        val domain = hostPort(identity)
        // A proxy is only configured when an explicit route is set; otherwise the
        // domain doubles as the server.
        val proxy = params.serverAddress
            ?.takeIf { params.routesAddresses.isNotEmpty() }
            ?.let { hostPort(it) }
            .orEmpty()
        // Found by the identity's domain, which is the domain that saveAccount stores with the
        // auth info. If no entry matches, the password is empty.
        val password = core.findAuthInfo(null, username, identity.domain)?.password.orEmpty()
        return SipAccountConfig(
            username = username,
            password = password,
            domain = domain,
            proxy = proxy,
            transport = params.serverAddress?.transport ?: TransportType.Udp,
            displayName = identity.displayName.orEmpty()
        )
    }

    /**
     * Account settings for the given credentials: a fixed domain, with proxy and
     * transport taken from the remote SIP config.
     */
    fun configFor(username: String, password: String): SipAccountConfig {
        // Only username and password come from the caller. Every other field is fixed here or
        // comes from RemoteConfig.
        val sip = RemoteConfig.sip
        return SipAccountConfig(
            username = username,
            password = password,
            domain = "sip.dialer.example",
            proxy = sip.hostPort,
            transport = sip.transport,
            displayName = ""
        )
    }

    /**
     * Bring a stored account up to the current settings. A no-op when the account
     * already matches them and has a display name.
     */
    private fun migrateAccount() {
        val account = this.account ?: return
        val stored = loadConfig() ?: return
        // The password is left empty because only domain, proxy and transport are compared against
        // the stored config.
        val desired = configFor(stored.username, password = "")
        // For example, a stored proxy of host:5060 against a desired host:5070 marks the account
        // stale, as does a blank display name even when all the servers already match.
        val stale = stored.domain != desired.domain ||
            stored.proxy != desired.proxy ||
            stored.transport != desired.transport ||
            account.params.identityAddress?.displayName.isNullOrBlank()
        if (!stale) return

        val factory = Factory.instance()
        // If either address fails to parse, the method returns before anything is changed, so the
        // account is never left half-migrated.
        val identity = factory.createAddress("sip:${stored.username}@${desired.domain}") ?: return
        // Use the username as the display name.
        identity.displayName = stored.username
        val route = factory.createAddress("sip:${desired.proxy}")?.apply {
            transport = desired.transport
        } ?: return

        // Repoint the existing params rather than recreating the account.
        val oldDomain = account.params.identityAddress?.domain
        // The proxy is both the server address and the only route, so loadConfig reads it back as
        // an explicit proxy.
        val params = account.params.clone()
        params.identityAddress = identity
        params.serverAddress = route
        params.routesAddresses = arrayOf(route)
        params.expires = REGISTER_EXPIRES
        account.params = params

        // Auth info is keyed on the domain, so it has to move with the identity.
        // Only this username's entries on another domain are swapped.
        core.authInfoList
            .filter { it.username == stored.username && it.domain != desired.domain }
            .forEach { stale ->
                val migrated = stale.clone().apply { domain = desired.domain }
                // filter has already built a separate list, so removing entries from the core does
                // not disturb this loop.
                core.removeAuthInfo(stale)
                core.addAuthInfo(migrated)
            }

        // Force a re-register only when the identity domain actually moved.
        if (oldDomain != desired.domain) {
            // If only the proxy, transport or display name changed, no refreshRegisters call is
            // made here.
            core.refreshRegisters()
        }
    }

    /**
     * True when a stored account has auth info for its username.
     */
    val hasSavedCredentials: Boolean
        get() = loadConfig()?.let { cfg ->
            core.authInfoList.any { it.username == cfg.username }
        } ?: false

    /**
     * Both addresses are built before removeAccount, so bad input throws IllegalArgumentException
     * and the existing account stays as it was.
     */
    fun saveAccount(cfg: SipAccountConfig) {
        val factory = Factory.instance()
        val identityStr = "sip:${cfg.username}@${cfg.domain}"
        val identity = factory.createAddress(identityStr)
            ?: throw IllegalArgumentException("Invalid username or domain")
        identity.displayName = cfg.displayName.ifBlank { cfg.username }

        // With a blank proxy the domain serves as the server and no route is set, which makes
        // loadConfig report an empty proxy.
        val serverTarget = if (cfg.proxy.isBlank()) cfg.domain else cfg.proxy
        val serverAddr = factory.createAddress("sip:$serverTarget")
            ?: throw IllegalArgumentException("Invalid server address")
        serverAddr.transport = cfg.transport

        removeAccount()

        val acc = core.createAccountParams()
        acc.identityAddress = identity
        acc.serverAddress = serverAddr
        if (cfg.proxy.isNotBlank()) {
            // An explicit proxy becomes the route and the domain merely the realm.
            acc.routesAddresses = arrayOf(serverAddr)
        }
        // Register so the server can route incoming calls to us.
        acc.setRegisterEnabled(true)
        acc.expires = REGISTER_EXPIRES
        // SIP digest auth keys on the realm (the SIP domain), not the registrar host.
        core.addAuthInfo(
            factory.createAuthInfo(
                cfg.username, null, cfg.password, null, null, identity.domain, null
            )
        )

        // Making it the default means account returns this account even if others exist.
        val acct = core.createAccount(acc)
        core.addAccount(acct)
        core.defaultAccount = acct
    }

    /**
     * Clears every account and every auth entry on the core, not just the ones for the current
     * user.
     */
    fun removeAccount() {
        core.clearAccounts()
        core.clearAllAuthInfo()
    }

    /** Place an outgoing call. Returns false if the number/account is unusable. */
    fun call(number: String): Boolean {
        val dest = number.trim()
        // Returns false when the text cannot be turned into an address, when call params cannot be
        // created, or when the invite returns no call.
        val addr = core.interpretUrl(dest, false) ?: return false
        // A caller-supplied display name is kept; otherwise the callee is shown by username, or by
        // the trimmed input when there is no username.
        if (addr.displayName.isNullOrBlank()) addr.displayName = addr.username ?: dest
        val params = core.createCallParams(null) ?: return false
        return core.inviteAddressWithParams(addr, params) != null
    }

    /**
     * When no call is current, for example while the only call is paused, this returns the first
     * call in the core's list.
     */
    fun currentCall(): Call? = core.currentCall ?: core.calls.firstOrNull()

    /** Best human label for a contact uri: display name, else username, else the address. */
    fun displayName(address: Address): String {
        // A blank display name is skipped, so a non-null username comes next and the full URI is
        // the last fallback.
        address.displayName?.takeIf { it.isNotBlank() }?.let { return it }
        address.username?.let { return it }
        return address.asStringUriOnly()
    }

    private fun hostPort(address: Address): String {
        val host = address.domain.orEmpty()
        val port = address.port
        // For example, host h with port 5060 gives h:5060, and with port 0 gives just h.
        return if (port > 0) "$host:$port" else host
    }

    private fun onIncomingCall(call: Call) {
        // callsNb already includes the new call, so any call that arrives while another exists is
        // declined as busy.
        if (core.callsNb > 1) {
            call.decline(Reason.Busy)
            return
        }
        // With an activity started, open the in-call screen directly; otherwise
        // show the incoming-call notification.
        if (isAppInForeground) {
            app.startActivity(
                Intent(app, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } else {
            CallNotifier.showIncoming(app, call)
        }
    }

    private val coreListener = object : CoreListenerStub() {
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            when (state) {
                Call.State.IncomingReceived -> onIncomingCall(call)
                // Mute the speaker for the first moments of early media.
                Call.State.OutgoingEarlyMedia -> muteEarlyMediaStart(call)
                // Any of these states also ends an early-media mute still in progress, so the
                // speaker is never left muted after the call.
                Call.State.Connected, Call.State.End, Call.State.Error, Call.State.Released -> {
                    CallNotifier.cancelIncoming(app)
                    if (call.isSpeakerMuted) call.isSpeakerMuted = false
                }
                else -> Unit
            }
        }
    }

    // Calls whose early media has already been muted once.
    private val earlyMuted = Collections.newSetFromMap(WeakHashMap<Call, Boolean>())
    private const val EARLY_MEDIA_MUTE_MS = 540L

    private fun muteEarlyMediaStart(call: Call) {
        // add returns false for a call already in the set, so repeated early-media events mute it
        // only once. The weak keys let released calls leave the set.
        if (!earlyMuted.add(call)) return
        call.isSpeakerMuted = true
        mainHandler.postDelayed({
            // The unmute is skipped for calls that have already ended or been released.
            if (call.state != Call.State.Released && call.state != Call.State.End) {
                call.isSpeakerMuted = false
            }
        }, EARLY_MEDIA_MUTE_MS)
    }

    /**
     * Counts started minus stopped activities, which isAppInForeground reads to choose between the
     * in-call screen and a notification.
     */
    private var startedActivities = 0

    val isAppInForeground: Boolean get() = startedActivities > 0

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
        }

        override fun onActivityStopped(activity: Activity) { startedActivities-- }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
