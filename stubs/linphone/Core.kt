/*
 * Stand-in for liblinphone's Core and Call (see Types.kt): SIP signalling over the JAIN-SIP
 * reference implementation, with accounts, auth infos and call logs kept in the config file.
 * JAIN-SIP events are handed to the main looper, where every state change and listener call runs.
 */
package org.linphone.core

import android.os.Handler
import android.os.Looper
import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.clientauthutils.AccountManager
import gov.nist.javax.sip.clientauthutils.UserCredentials
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import javax.sip.ClientTransaction
import javax.sip.DialogTerminatedEvent
import javax.sip.IOExceptionEvent
import javax.sip.RequestEvent
import javax.sip.ResponseEvent
import javax.sip.ServerTransaction
import javax.sip.SipListener
import javax.sip.SipProvider
import javax.sip.TimeoutEvent
import javax.sip.TransactionTerminatedEvent
import javax.sip.address.SipURI
import javax.sip.address.URI
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.ContactHeader
import javax.sip.header.ToHeader
import javax.sip.message.Request
import javax.sip.message.Response

class Core internal constructor(private val path: String) {
    internal val store = Properties()
    val config = Config(this)
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val auths = mutableListOf<AuthInfo>()
    private val logs = mutableListOf<CallLog>()
    private val callList = mutableListOf<Call>()
    private var payloads = arrayOf(
        PayloadType("opus", 96, 48000), PayloadType("speex", 97, 16000), PayloadType("PCMU", 0, 8000),
        PayloadType("PCMA", 8, 8000), PayloadType("G722", 9, 8000), PayloadType("telephone-event", 101, 8000)
    )
    private var userAgent = "liblinphone"
    private var started = false
    private var reachable = true
    private lateinit var provider: SipProvider
    private lateinit var host: String
    private var port = 0

    /**
     * Plain fields that nothing in this stub reads, unlike liblinphone, where keep-alive, IPv6 and
     * adaptive rate control change how the core sends and listens.
     */
    var isKeepAliveEnabled = false
    var isIpv6Enabled = true
    var isAdaptiveRateControlEnabled = false
    private var default: Account? = null
    /** Saved when set; loading it from the file writes nothing. */
    var defaultAccount: Account?
        get() = default
        set(value) { default = value; save() }

    init {
        File(path).takeIf { it.exists() }?.reader()?.use { store.load(it) }
        val f = Factory.instance()
        for (i in 0 until store.getProperty("auth.count", "0").toInt()) {
            val k = "auth.$i."
            auths += AuthInfo(store.getProperty(k + "username"), store.getProperty(k + "password"),
                store.getProperty(k + "realm"), store.getProperty(k + "domain"))
        }
        for (i in 0 until store.getProperty("account.count", "0").toInt()) {
            val k = "account.$i."
            val p = AccountParams()
            p.identityAddress = store.getProperty(k + "identity")?.let(f::createAddress)
            p.serverAddress = store.getProperty(k + "server")?.let(f::createAddress)
            p.routesAddresses = store.getProperty(k + "routes", "").split('\n').mapNotNull(f::createAddress).toTypedArray()
            p.expires = store.getProperty(k + "expires").toInt()
            p.register = store.getProperty(k + "register").toBoolean()
            accounts += Account(this, p)
        }
        default = accounts.getOrNull(store.getProperty("account.default", "-1").toInt())
        for (i in 0 until store.getProperty("log.count", "0").toInt()) {
            val k = "log.$i."
            logs += CallLog(f.createAddress(store.getProperty(k + "remote"))!!, Call.Dir.valueOf(store.getProperty(k + "dir")),
                Call.Status.valueOf(store.getProperty(k + "status")), store.getProperty(k + "start").toLong(),
                store.getProperty(k + "duration").toInt())
        }
    }

    /** Writes accounts, auth infos, call logs and settings to the config file. */
    internal fun save() {
        store.keys.removeIf { (it as String).substringBefore('.') in setOf("auth", "account", "log") }
        auths.forEachIndexed { i, a ->
            listOf("username" to a.username, "password" to a.password, "realm" to a.realm, "domain" to a.domain)
                .forEach { (k, v) -> if (v != null) store.setProperty("auth.$i.$k", v) }
        }
        accounts.forEachIndexed { i, a ->
            val p = a.params
            p.identityAddress?.let { store.setProperty("account.$i.identity", it.toString()) }
            p.serverAddress?.let { store.setProperty("account.$i.server", it.toString()) }
            store.setProperty("account.$i.routes", p.routesAddresses.joinToString("\n"))
            store.setProperty("account.$i.expires", p.expires.toString())
            store.setProperty("account.$i.register", p.register.toString())
        }
        logs.forEachIndexed { i, l ->
            store.setProperty("log.$i.remote", l.remoteAddress.toString())
            store.setProperty("log.$i.dir", l.dir.name)
            store.setProperty("log.$i.status", l.status.name)
            store.setProperty("log.$i.start", l.startDate.toString())
            store.setProperty("log.$i.duration", l.duration.toString())
        }
        store.setProperty("auth.count", auths.size.toString())
        store.setProperty("account.count", accounts.size.toString())
        store.setProperty("account.default", accounts.indexOf(defaultAccount).toString())
        store.setProperty("log.count", logs.size.toString())
        File(path).writer().use { store.store(it, null) }
    }

    fun setUserAgent(name: String, version: String) { userAgent = "$name/$version" }
    /**
     * These two setters only write a config key here; liblinphone also acts on them for ringing
     * and jitter compensation.
     */
    fun setNativeRingingEnabled(enable: Boolean) { store.setProperty("sound.native_ringing", enable.toString()) }
    fun setAudioAdaptiveJittcompEnabled(enable: Boolean) { store.setProperty("rtp.audio_adaptive_jitt_comp", enable.toString()) }
    val audioPayloadTypes: Array<PayloadType> get() = payloads.clone()
    fun setAudioPayloadTypes(types: Array<PayloadType>) { payloads = types.clone() }

    fun addListener(listener: CoreListenerStub) { listeners += listener }
    fun removeListener(listener: CoreListenerStub) { listeners -= listener }

    val accountList: Array<Account> get() = accounts.toTypedArray()
    val authInfoList: Array<AuthInfo> get() = auths.toTypedArray()
    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(this, params)
    fun addAccount(account: Account) { accounts += account; save(); register(account) }
    fun clearAccounts() {
        accounts.forEach { main.removeCallbacks(it.refresh) }
        accounts.clear()
        defaultAccount = null
    }
    fun addAuthInfo(info: AuthInfo) { auths += info; save() }
    fun removeAuthInfo(info: AuthInfo) { auths -= info; save() }
    fun clearAllAuthInfo() { auths.clear(); save() }
    fun findAuthInfo(realm: String?, username: String, domain: String?): AuthInfo? =
        auths.firstOrNull { it.username == username && (realm == null || it.realm == null || it.realm == realm) &&
            (domain == null || it.domain == null || it.domain == domain) }

    val callLogs: Array<CallLog> get() = logs.toTypedArray()
    fun clearCallLogs() { logs.clear(); save() }
    val calls: Array<Call> get() = callList.toTypedArray()
    val callsNb: Int get() = callList.size
    val currentCall: Call?
        get() = callList.firstOrNull { it.state !in setOf(Call.State.Paused, Call.State.Pausing, Call.State.PausedByRemote) }

    /** Listens for SIP on a free local port (UDP and TCP) and registers every enabled account. */
    fun start() {
        // Binds only to the loopback address on a random free port, while liblinphone listens on
        // the transports and ports set in its configuration.
        host = InetAddress.getLoopbackAddress().hostAddress
        port = ServerSocket(0).use { it.localPort }
        val stack = SipStackImpl(Properties().apply {
            setProperty("javax.sip.STACK_NAME", "core-$port")
            // One thread for incoming messages keeps them in the order they came (180 before 183).
            setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1")
        })
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"))
        provider.addListeningPoint(stack.createListeningPoint(host, port, "tcp"))
        val auth = stack.getAuthenticationHelper(AccountManager { ct, realm -> credentials(ct, realm) }, Factory.headers)
        provider.addSipListener(object : SipListener {
            override fun processRequest(e: RequestEvent) { main.post { onRequest(e) } }
            override fun processResponse(e: ResponseEvent) { main.post { onResponse(e, auth) } }
            override fun processTimeout(e: TimeoutEvent) { main.post { onTimeout(e) } }
            override fun processIOException(e: IOExceptionEvent) {}
            override fun processTransactionTerminated(e: TransactionTerminatedEvent) {}
            override fun processDialogTerminated(e: DialogTerminatedEvent) {}
        })
        stack.start()
        started = true
        accounts.forEach(::register)
    }

    fun setNetworkReachable(reachable: Boolean) {
        val was = this.reachable
        this.reachable = reachable
        if (!reachable) accounts.forEach { main.removeCallbacks(it.refresh) }
        else if (!was) refreshRegisters()
    }

    fun refreshRegisters() = accounts.forEach(::register)

    private fun credentials(ct: ClientTransaction, realm: String): UserCredentials? {
        val from = (ct.request.getHeader("From") as javax.sip.header.FromHeader).address.uri as SipURI
        val info = findAuthInfo(realm, from.user, null) ?: return null
        return object : UserCredentials {
            override fun getUserName() = info.username
            override fun getPassword() = info.password.orEmpty()
            override fun getSipDomain() = info.domain ?: from.host
        }
    }

    /** REGISTER to the server address, through the routes, with the params' expiry. */
    internal fun register(acc: Account) {
        val p = acc.params
        main.removeCallbacks(acc.refresh)
        if (!started || !reachable || acc !in accounts || !p.register) return
        val id = p.identityAddress ?: return
        val server = p.serverAddress ?: return
        val req = request(Request.REGISTER, server.uri, id, id, null, acc.callId, acc.cseq++, p.routesAddresses, server.transport)
        req.addHeader(Factory.headers.createExpiresHeader(p.expires))
        setRegistration(acc, RegistrationState.Progress, "Registration in progress")
        send(req, acc)
    }

    private fun setRegistration(acc: Account, state: RegistrationState, message: String) {
        acc.state = state
        listeners.toList().forEach { it.onAccountRegistrationStateChanged(this, acc, state, message) }
    }

    internal fun setCallState(call: Call, state: Call.State, message: String) {
        call.state = state
        if (state == Call.State.Connected) call.connectedAt = System.currentTimeMillis()
        listeners.toList().forEach { it.onCallStateChanged(this, call, state, message) }
        if (state == Call.State.End || state == Call.State.Error) {
            callList -= call
            logs.add(0, CallLog(call.remoteAddress, call.dir, call.status, call.startDate, call.duration))
            save()
            setCallState(call, Call.State.Released, "Call released")
        }
    }

    internal fun request(
        method: String, target: URI, from: Address, to: Address, fromTag: String?, callId: String, cseq: Long,
        routes: Array<Address>, transport: TransportType
    ): Request {
        val h = Factory.headers
        val t = transport.name.lowercase()
        val req = Factory.messages.createRequest(
            (target.clone() as URI), method, h.createCallIdHeader(callId), h.createCSeqHeader(cseq, method),
            h.createFromHeader(from.jain(), fromTag ?: Factory.randomTag()), h.createToHeader(to.jain(), null),
            listOf(h.createViaHeader(host, port, t, null)), h.createMaxForwardsHeader(70)
        )
        routes.forEach { r ->
            val uri = (r.uri.clone() as SipURI).apply { setLrParam() }
            req.addHeader(h.createRouteHeader(Factory.addresses.createAddress(uri)))
        }
        req.addHeader(contact(from.username, t))
        req.addHeader(h.createUserAgentHeader(listOf(userAgent)))
        return req
    }

    internal fun contact(user: String?, transport: String): ContactHeader {
        val uri = Factory.addresses.createSipURI(user, "$host:$port").apply { transportParam = transport }
        return Factory.headers.createContactHeader(Factory.addresses.createAddress(uri))
    }

    internal fun send(req: Request, owner: Any?): ClientTransaction? = try {
        provider.getNewClientTransaction(req).apply { applicationData = owner; sendRequest() }
    } catch (e: Exception) {
        fail(owner, e.message ?: "Network error", Reason.IOError)
        null
    }

    internal fun sendInDialog(call: Call, req: Request) {
        try {
            val ct = provider.getNewClientTransaction(req)
            ct.applicationData = call
            call.dialog!!.sendRequest(ct)
        } catch (e: Exception) {
            fail(call, e.message ?: "Network error", Reason.IOError)
        }
    }

    private fun fail(owner: Any?, phrase: String, reason: Reason) {
        when (owner) {
            is Account -> {
                owner.errorInfo = ErrorInfo(phrase, reason)
                setRegistration(owner, RegistrationState.Failed, phrase)
            }
            is Call -> if (!owner.ended) {
                owner.errorInfo = ErrorInfo(phrase, reason)
                owner.status = Call.Status.Aborted
                setCallState(owner, Call.State.Error, phrase)
            }
        }
    }

    private fun onResponse(e: ResponseEvent, auth: gov.nist.javax.sip.clientauthutils.AuthenticationHelper) {
        val ct = e.clientTransaction ?: return
        val r = e.response
        val owner = ct.applicationData
        val challenged = ct.request.getHeader("Authorization") ?: ct.request.getHeader("Proxy-Authorization")
        if ((r.statusCode == 401 || r.statusCode == 407) && challenged == null) {
            // The digest answer is left to JAIN-SIP's authentication helper.
            try {
                auth.handleChallenge(r, ct, provider, 5).apply { applicationData = owner }.sendRequest()
                return
            } catch (_: Exception) {
            }
        }
        when (owner) {
            is Account -> if (owner in accounts) when {
                r.statusCode in 200..299 -> {
                    owner.errorInfo = null
                    val contact = r.getHeader(ContactHeader.NAME) as ContactHeader?
                    val expires = r.expires?.expires ?: contact?.expires?.takeIf { it > 0 } ?: owner.params.expires
                    if (owner.params.expires > 0) main.postDelayed(owner.refresh, expires * 900L)
                    setRegistration(owner, RegistrationState.Ok, "Registration successful")
                }
                r.statusCode >= 300 -> fail(owner, r.reasonPhrase, Reason.of(r.statusCode))
            }
            is Call -> if ((r.getHeader(CSeqHeader.NAME) as CSeqHeader).method == Request.INVITE) owner.onResponse(ct, r)
        }
    }

    private fun onTimeout(e: TimeoutEvent) {
        if (!e.isServerTransaction) fail(e.clientTransaction.applicationData, "Request Timeout", Reason.IOError)
    }

    private fun onRequest(e: RequestEvent) {
        val req = e.request
        val callId = (req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId
        val call = callList.firstOrNull { it.callId == callId }
        if (req.method == Request.ACK) {
            call?.onAck()
            return
        }
        val st: ServerTransaction = try {
            e.serverTransaction ?: provider.getNewServerTransaction(req)
        } catch (_: Exception) {
            return
        }
        when {
            req.method == Request.INVITE && call == null -> incoming(req, st)
            call == null -> st.sendResponse(Factory.messages.createResponse(481, req))
            else -> call.onRequest(req, st)
        }
    }

    private fun incoming(req: Request, st: ServerTransaction) {
        val from = req.getHeader("From") as javax.sip.header.FromHeader
        val remote = Address(from.address.uri as SipURI, from.address.displayName)
        val call = Call(this, Call.Dir.Incoming, remote, (req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId)
        call.st = st
        call.dialog = st.dialog
        callList += call
        call.respond(180)
        setCallState(call, Call.State.IncomingReceived, "Incoming call")
    }

    /**
     * applyInternationalPrefix is ignored and no number is rewritten, whereas liblinphone can
     * apply the account's dial prefix to a phone number.
     */
    fun interpretUrl(url: String, applyInternationalPrefix: Boolean): Address? {
        val text = url.trim()
        if (text.isEmpty()) return null
        if (text.startsWith("sip:") || text.startsWith("sips:")) return Factory.instance().createAddress(text)
        if ('@' in text) return Factory.instance().createAddress("sip:$text")
        val domain = (defaultAccount ?: accounts.firstOrNull())?.params?.identityAddress?.domain ?: return null
        return Factory.instance().createAddress("sip:$text@$domain")
    }

    /**
     * The call argument is ignored and defaults are always returned; liblinphone starts from that
     * call's current params when one is given.
     */
    fun createCallParams(call: Call?) = CallParams()

    /** INVITE through the default account's route, with an SDP offer of the audio payload types. */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        // params is never read, so none of its settings reach the INVITE, unlike liblinphone,
        // which applies them to the new call.
        val acc = defaultAccount ?: accounts.firstOrNull() ?: return null
        val id = acc.params.identityAddress ?: return null
        if (!started) return null
        val call = Call(this, Call.Dir.Outgoing, address, provider.newCallId.callId)
        val transport = (acc.params.routesAddresses.firstOrNull() ?: address).transport
        val req = request(Request.INVITE, address.uri, id, address, null, call.callId, 1, acc.params.routesAddresses, transport)
        req.setContent(sdp("sendrecv"), Factory.headers.createContentTypeHeader("application", "sdp"))
        callList += call
        setCallState(call, Call.State.OutgoingInit, "Starting outgoing call")
        call.ct = send(req, call) ?: return null
        call.dialog = call.ct!!.dialog
        setCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress")
        return call
    }

    /**
     * Only an SDP text is offered and no media stream is ever opened, while liblinphone sends and
     * receives RTP audio for the negotiated payload.
     */
    internal fun sdp(direction: String): String {
        val pts = payloads.joinToString("") { "a=rtpmap:${it.number} ${it.mimeType}/${it.rate}\r\n" }
        return "v=0\r\no=- 1 1 IN IP4 $host\r\ns=Talk\r\nc=IN IP4 $host\r\nt=0 0\r\n" +
            "m=audio 7078 RTP/AVP ${payloads.joinToString(" ") { it.number.toString() }}\r\n$pts" + "a=$direction\r\n"
    }

    internal fun newRequest(call: Call, method: String): Request = call.dialog!!.createRequest(method)
}

class Call internal constructor(
    private val core: Core, val dir: Dir, val remoteAddress: Address, internal val callId: String
) {
    enum class State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, Error, End, Released
    }

    enum class Dir { Outgoing, Incoming }

    enum class Status { Success, Aborted, Missed, Declined }

    var state = State.Idle
        internal set
    var errorInfo: ErrorInfo? = null
        internal set
    /**
     * Only flags here, since the stub carries no audio; in liblinphone they silence the call's
     * playback and capture.
     */
    var isSpeakerMuted = false
    var microphoneMuted = false
    internal var status = if (dir == Dir.Incoming) Status.Missed else Status.Aborted
    internal val startDate = System.currentTimeMillis() / 1000
    internal var connectedAt = 0L

    /** Seconds since the call connected. */
    val duration: Int get() = if (connectedAt > 0) ((System.currentTimeMillis() - connectedAt) / 1000).toInt() else 0
    internal var st: ServerTransaction? = null
    internal var ct: ClientTransaction? = null
    internal var dialog: javax.sip.Dialog? = null
    private val localTag = Factory.randomTag()

    internal val ended get() = state in setOf(State.End, State.Error, State.Released)

    internal fun respond(code: Int, sdpDirection: String? = null, st: ServerTransaction = this.st!!) {
        val r = Factory.messages.createResponse(code, st.request)
        (r.getHeader(ToHeader.NAME) as ToHeader).apply { if (tag == null) tag = localTag }
        if (sdpDirection != null) {
            r.addHeader(core.contact(localUser(), "udp"))
            r.setContent(core.sdp(sdpDirection), Factory.headers.createContentTypeHeader("application", "sdp"))
        }
        st.sendResponse(r)
    }

    private fun localUser() = ((st?.request?.getHeader(ToHeader.NAME) as ToHeader?)?.address?.uri as SipURI?)?.user

    /** Answers a ringing incoming call with 200 and an SDP answer. */
    fun accept() {
        if (state != State.IncomingReceived) return
        respond(200, "sendrecv")
        status = Status.Success
        core.setCallState(this, State.Connected, "Connected")
    }

    /** 486 Busy Here for Busy, 603 Decline otherwise. */
    fun decline(reason: Reason) {
        if (state != State.IncomingReceived) return
        respond(if (reason == Reason.Busy) 486 else 603)
        status = Status.Declined
        core.setCallState(this, State.End, "Call declined")
    }

    /** Cancels an unanswered outgoing call, declines a ringing one, or hangs up with BYE. */
    fun terminate() {
        when {
            ended -> return
            state == State.IncomingReceived -> return decline(Reason.Declined)
            dir == Dir.Outgoing && state in setOf(State.OutgoingInit, State.OutgoingProgress, State.OutgoingRinging, State.OutgoingEarlyMedia) ->
                try {
                    core.send(ct!!.createCancel(), null)
                } catch (_: Exception) {
                }
            else -> core.sendInDialog(this, core.newRequest(this, Request.BYE))
        }
        core.setCallState(this, State.End, "Call terminated")
    }

    fun pause() {
        if (state != State.StreamsRunning && state != State.PausedByRemote) return
        reinvite("sendonly", State.Pausing)
    }

    fun resume() {
        if (state != State.Paused) return
        reinvite("sendrecv", State.Resuming)
    }

    private fun reinvite(direction: String, next: State) {
        val req = core.newRequest(this, Request.INVITE)
        req.addHeader(core.contact(((req.getHeader("From") as javax.sip.header.FromHeader).address.uri as SipURI).user, "udp"))
        req.setContent(core.sdp(direction), Factory.headers.createContentTypeHeader("application", "sdp"))
        core.setCallState(this, next, next.name)
        core.sendInDialog(this, req)
    }

    /** Sends the tone as SIP INFO (application/dtmf-relay). */
    fun sendDtmf(dtmf: Char) {
        // Always uses SIP INFO, whereas liblinphone by default sends RFC 2833 telephone events
        // inside the RTP stream.
        if (dialog == null || ended) return
        val req = core.newRequest(this, Request.INFO)
        req.setContent("Signal=$dtmf\r\nDuration=250\r\n", Factory.headers.createContentTypeHeader("application", "dtmf-relay"))
        core.sendInDialog(this, req)
    }

    internal fun onResponse(ct: ClientTransaction, r: Response) {
        if (ended) return
        val code = r.statusCode
        when {
            code == 180 -> core.setCallState(this, State.OutgoingRinging, "Remote ringing")
            code == 183 -> core.setCallState(this, State.OutgoingEarlyMedia, "Early media")
            code in 200..299 -> {
                val d = ct.dialog ?: dialog!!
                dialog = d
                d.sendAck(d.createAck((r.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber))
                when (state) {
                    State.Pausing -> core.setCallState(this, State.Paused, "Call paused")
                    State.Resuming -> core.setCallState(this, State.StreamsRunning, "Streams running")
                    else -> if (state != State.Paused && state != State.StreamsRunning) {
                        status = Status.Success
                        core.setCallState(this, State.Connected, "Connected")
                        core.setCallState(this, State.StreamsRunning, "Streams running")
                    }
                }
            }
            code >= 300 && state in setOf(State.Pausing, State.Resuming) ->
                core.setCallState(this, if (state == State.Pausing) State.StreamsRunning else State.Paused, r.reasonPhrase)
            code >= 300 -> {
                errorInfo = ErrorInfo(r.reasonPhrase, Reason.of(code))
                core.setCallState(this, State.Error, r.reasonPhrase)
            }
        }
    }

    internal fun onAck() {
        if (state == State.Connected) core.setCallState(this, State.StreamsRunning, "Streams running")
    }

    internal fun onRequest(req: Request, st: ServerTransaction) {
        when (req.method) {
            Request.BYE -> {
                st.sendResponse(Factory.messages.createResponse(200, req))
                if (!ended) core.setCallState(this, State.End, "Call ended")
            }
            Request.CANCEL -> {
                st.sendResponse(Factory.messages.createResponse(200, req))
                if (state == State.IncomingReceived) {
                    respond(487)
                    core.setCallState(this, State.End, "Call cancelled")
                }
            }
            Request.INVITE -> {
                val body = req.rawContent?.let { String(it) }.orEmpty()
                val held = "a=sendonly" in body || "a=inactive" in body
                respond(200, if (held) "recvonly" else "sendrecv", st)
                if (held) core.setCallState(this, State.PausedByRemote, "Paused by remote")
                else if (state == State.PausedByRemote) core.setCallState(this, State.StreamsRunning, "Streams running")
            }
            else -> st.sendResponse(Factory.messages.createResponse(200, req))
        }
    }
}
