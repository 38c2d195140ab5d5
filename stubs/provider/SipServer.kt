/*
 * Stand-in for the provider's SIP server (app.provider.example:5060, a server that can't be had
 * here), on JAIN-SIP: a registrar checking the digest of REGISTER (407 challenge) against accounts.json (200, or
 * 403 Forbidden); INVITEs from registered users answered 180, 183, then 200 with SDP after
 * answerDelayMs; re-INVITE, INFO and BYE answered 200. On request (call) it rings a registered
 * user at the contact that user registered, and can cancel or hang up that call.
 */
package stubs

import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import java.net.InetAddress
import java.util.Properties
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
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
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.ContactHeader
import javax.sip.header.FromHeader
import javax.sip.header.ToHeader
import javax.sip.message.Request
import javax.sip.message.Response
import kotlin.concurrent.schedule

/**
 * start() must run before the other methods, since they use the provider it sets; it binds UDP and
 * TCP on the loopback address once. A REGISTER's Expires header, or else its Contact's expires,
 * decides the binding, and zero drops it. For an INVITE, the pending map, keyed by Call-ID, is
 * shared by CANCEL and the answer timer, and whichever removes the entry first answers, so a
 * cancelled call gets 487 and never 200. The To tag is the Call-ID's hash in hex. A re-INVITE
 * offering sendonly is answered recvonly. call() tags its transaction with the Outgoing, so
 * processResponse can find it, ACK a 2xx and record any final INVITE code; timeouts leave
 * finalCode at 0.
 */
object SipServer : SipListener {
    private val addresses = AddressFactoryImpl()
    private val headers = HeaderFactoryImpl()
    private val messages = MessageFactoryImpl()
    private val digest = DigestServerAuthenticationHelper()
    private val timer = Timer(true)
    private lateinit var provider: SipProvider
    private lateinit var host: String
    private val bindings = ConcurrentHashMap<String, javax.sip.address.Address>()
    private val pending = ConcurrentHashMap<String, ServerTransaction>()
    @Volatile var answerDelayMs = 2000L

    /** A call placed by the server: its final response code, once there is one. */
    class Outgoing(internal val ct: ClientTransaction) {
        @Volatile var finalCode = 0
    }

    @Synchronized
    fun start() {
        if (::provider.isInitialized) return
        host = InetAddress.getLoopbackAddress().hostAddress
        val stack = SipStackImpl(Properties().apply {
            setProperty("javax.sip.STACK_NAME", "provider")
            // One thread for incoming messages keeps them in the order they came (180 before 183).
            setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1")
        })
        provider = stack.createSipProvider(stack.createListeningPoint(host, 5060, "udp"))
        provider.addListeningPoint(stack.createListeningPoint(host, 5060, "tcp"))
        provider.addSipListener(this)
        stack.start()
    }

    private fun isRegistered(user: String) = bindings.containsKey(user)

    private fun reply(st: ServerTransaction, code: Int, tag: String? = null, sdp: String? = null) {
        val r = messages.createResponse(code, st.request)
        if (tag != null) (r.getHeader(ToHeader.NAME) as ToHeader).apply { if (this.tag == null) this.tag = tag }
        if (sdp != null) {
            r.addHeader(headers.createContactHeader(addresses.createAddress("sip:$host:5060")))
            r.setContent(sdp, headers.createContentTypeHeader("application", "sdp"))
        }
        st.sendResponse(r)
    }

    private fun sdp(direction: String) =
        "v=0\r\no=- 2 2 IN IP4 $host\r\ns=-\r\nc=IN IP4 $host\r\nt=0 0\r\nm=audio 40000 RTP/AVP 8 0\r\na=$direction\r\n"

    override fun processRequest(e: RequestEvent) {
        val req = e.request
        if (req.method == Request.ACK) return
        val st = e.serverTransaction ?: provider.getNewServerTransaction(req)
        val inDialog = (req.getHeader(ToHeader.NAME) as ToHeader).tag != null
        when {
            req.method == Request.REGISTER -> register(req, st)
            req.method == Request.INVITE && inDialog ->
                reply(st, 200, sdp = sdp(if ("a=sendonly" in String(req.rawContent ?: byteArrayOf())) "recvonly" else "sendrecv"))
            req.method == Request.INVITE -> invite(req, st)
            req.method == Request.CANCEL -> {
                reply(st, 200)
                pending.remove((req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId)?.let { reply(it, 487) }
            }
            else -> reply(st, 200)
        }
    }

    private fun register(req: Request, st: ServerTransaction) {
        val to = (req.getHeader(ToHeader.NAME) as ToHeader).address.uri as SipURI
        // JAIN-SIP's digest helper challenges with Proxy-Authenticate, hence 407.
        if (req.getHeader("Proxy-Authorization") == null) {
            val r = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, req)
            digest.generateChallenge(headers, r, to.host)
            st.sendResponse(r)
            return
        }
        val password = Billing.accounts().optJSONObject(to.user.orEmpty())?.getString("password")
        if (password == null || !digest.doAuthenticatePlainTextPassword(req, password)) return reply(st, Response.FORBIDDEN)
        val contact = req.getHeader(ContactHeader.NAME) as ContactHeader
        val expires = req.expires?.expires ?: contact.expires
        if (expires == 0) bindings.remove(to.user) else bindings[to.user] = contact.address
        val r = messages.createResponse(Response.OK, req)
        r.addHeader(contact)
        r.addHeader(headers.createExpiresHeader(expires))
        st.sendResponse(r)
    }

    private fun invite(req: Request, st: ServerTransaction) {
        val caller = ((req.getHeader(FromHeader.NAME) as FromHeader).address.uri as SipURI).user
        if (!isRegistered(caller)) return reply(st, Response.FORBIDDEN)
        val callId = (req.getHeader(CallIdHeader.NAME) as CallIdHeader).callId
        val tag = Integer.toHexString(callId.hashCode())
        pending[callId] = st
        reply(st, Response.RINGING, tag)
        reply(st, Response.SESSION_PROGRESS, tag, sdp("sendrecv"))
        timer.schedule(answerDelayMs) { if (pending.remove(callId) != null) reply(st, Response.OK, tag, sdp("sendrecv")) }
    }

    /** Rings [user] at the contact it registered, as [from] on the provider's domain. */
    fun call(user: String, from: String): Outgoing {
        val contact = bindings[user] ?: error("$user is not registered")
        val req = messages.createRequest(
            contact.uri, Request.INVITE, provider.newCallId, headers.createCSeqHeader(1L, Request.INVITE),
            headers.createFromHeader(addresses.createAddress("sip:$from@app.provider.example"), from),
            headers.createToHeader(addresses.createAddress("sip:$user@sip.dialer.example"), null),
            listOf(headers.createViaHeader(host, 5060, "udp", null)), headers.createMaxForwardsHeader(70)
        )
        req.addHeader(headers.createContactHeader(addresses.createAddress("sip:$from@$host:5060")))
        req.setContent(sdp("sendrecv"), headers.createContentTypeHeader("application", "sdp"))
        val ct = provider.getNewClientTransaction(req)
        return Outgoing(ct).also { ct.applicationData = it; ct.sendRequest() }
    }

    fun cancel(call: Outgoing) = provider.getNewClientTransaction(call.ct.createCancel()).sendRequest()

    fun hangUp(call: Outgoing) {
        val dialog = call.ct.dialog
        dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)))
    }

    override fun processResponse(e: ResponseEvent) {
        val r = e.response
        val cseq = r.getHeader(CSeqHeader.NAME) as CSeqHeader
        val call = e.clientTransaction?.applicationData as? Outgoing ?: return
        if (cseq.method != Request.INVITE || r.statusCode < 200) return
        if (r.statusCode < 300) e.dialog.sendAck(e.dialog.createAck(cseq.seqNumber))
        call.finalCode = r.statusCode
    }

    override fun processTimeout(e: TimeoutEvent) {}
    override fun processIOException(e: IOExceptionEvent) {}
    override fun processTransactionTerminated(e: TransactionTerminatedEvent) {}
    override fun processDialogTerminated(e: DialogTerminatedEvent) {}
}
