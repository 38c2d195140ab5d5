/*
 * Stand-in for liblinphone's org.linphone.core, which no registry reached here serves: only the
 * members this app calls. The signalling is real, through the JAIN-SIP reference implementation
 * (Core.kt); media (RTP, audio devices) is a device and is not rebuilt, so speaker and microphone
 * state are flags only.
 */
package org.linphone.core

import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import android.content.Context
import java.text.ParseException
import javax.sip.address.SipURI

/**
 * Address wraps a JAIN-SIP SipURI, and the Factory companion holds the shared JAIN-SIP address,
 * header and message factories and the single Factory instance.
 */
enum class TransportType { Udp, Tcp, Tls }

enum class RegistrationState { None, Progress, Ok, Cleared, Failed, Refreshing }

enum class Reason { None, Busy, Declined, Forbidden, NotFound, NotAnswered, Unauthorized, IOError, Unknown;
    companion object {
        internal fun of(code: Int) = when (code) {
            401, 407 -> Unauthorized
            403 -> Forbidden
            404 -> NotFound
            408, 480 -> NotAnswered
            486 -> Busy
            603 -> Declined
            else -> Unknown
        }
    }
}

class ErrorInfo internal constructor(val phrase: String?, val reason: Reason)

class PayloadType internal constructor(val mimeType: String, internal val number: Int, internal val rate: Int)

class CallParams internal constructor()

/** Settings written to the core's config file. */
class Config internal constructor(private val core: Core) {
    fun setInt(section: String, key: String, value: Int) {
        core.store.setProperty("$section.$key", value.toString())
        core.save()
    }
}

class Address internal constructor(internal val uri: SipURI, var displayName: String?) {
    val username: String? get() = uri.user
    val domain: String? get() = uri.host
    val port: Int get() = uri.port
    var transport: TransportType
        get() = TransportType.values().firstOrNull { it.name.equals(uri.transportParam, true) } ?: TransportType.Udp
        set(value) { uri.transportParam = value.name.lowercase() }

    fun asStringUriOnly(): String = uri.toString()

    internal fun jain(): javax.sip.address.Address = Factory.addresses.createAddress(uri.clone() as SipURI)
        .also { if (displayName != null) it.displayName = displayName }

    override fun toString(): String = jain().toString()
}

class AuthInfo internal constructor(
    val username: String, val password: String?, var realm: String?, var domain: String?
) {
    fun clone() = AuthInfo(username, password, realm, domain)
}

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var routesAddresses: Array<Address> = emptyArray()
    var expires = 3600
    internal var register = false

    fun setRegisterEnabled(enable: Boolean) { register = enable }

    fun clone() = AccountParams().also {
        it.identityAddress = identityAddress
        it.serverAddress = serverAddress
        it.routesAddresses = routesAddresses
        it.expires = expires
        it.register = register
    }
}

class Account internal constructor(private val core: Core, params: AccountParams) {
    /** Params apply when they are set: the account registers again with them. */
    var params: AccountParams = params
        set(value) {
            field = value
            core.save()
            core.register(this)
        }
    var state = RegistrationState.None
        internal set
    var errorInfo: ErrorInfo? = null
        internal set
    internal val callId = Factory.randomTag() + "@reg"
    internal var cseq = 1L
    internal val refresh = Runnable { core.register(this) }
}

class CallLog internal constructor(
    val remoteAddress: Address, val dir: Call.Dir, val status: Call.Status, val startDate: Long, val duration: Int
)

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

class Factory private constructor() {
    private var debug = false

    /**
     * Only stores the flag, which nothing here reads, and ignores tag; liblinphone's setDebugMode
     * turns on debug logging under that tag.
     */
    fun setDebugMode(enable: Boolean, tag: String) { debug = enable }

    /**
     * factoryConfigPath and context are ignored, whereas liblinphone also loads the factory config
     * file as defaults.
     */
    fun createCore(configPath: String, factoryConfigPath: String?, context: Context) = Core(configPath)

    /** Null for text that is no SIP address. */
    fun createAddress(text: String): Address? = try {
        val a = addresses.createAddress(text.trim())
        (a.uri as? SipURI)?.let { Address(it, a.displayName) }
    } catch (e: ParseException) {
        null
    }

    /**
     * userid, ha1 and algorithm are dropped, unlike liblinphone's AuthInfo, which keeps them.
     */
    fun createAuthInfo(
        username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?, algorithm: String?
    ) = AuthInfo(username, passwd, realm, domain)

    companion object {
        private val factory = Factory()
        internal val addresses = AddressFactoryImpl()
        internal val headers = HeaderFactoryImpl()
        internal val messages = MessageFactoryImpl()

        @JvmStatic
        fun instance() = factory

        internal fun randomTag(): String = java.lang.Long.toHexString(java.util.Random().nextLong() ushr 1)
    }
}
