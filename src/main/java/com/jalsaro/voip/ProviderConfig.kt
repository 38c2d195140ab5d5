package com.jalsaro.voip

import org.linphone.core.TransportType

/** Fixed provider details. */
object ProviderConfig {
    /** The SIP domain. */
    const val SIP_DOMAIN = "app.provider.example"

    /** The SIP server host. */
    const val DEFAULT_SIP_SERVER = "app.provider.example"

    /** Transport and port: UDP, 5060. */
    val DEFAULT_TRANSPORT = TransportType.Udp
    const val DEFAULT_SIP_PORT = 5060

    /** Customer portal. The {username} placeholder is the account number. */
    const val BALANCE_URL = "https://billing.provider.example/billing/api/clientBalance.jsp?customerID={username}"
    /**
     * ProviderPrefs.resolve fills {username}, and RatesActivity.checkRate fills {number}.
     */
    const val RATES_API = "https://billing.provider.example/billing/api/clientRate.jsp?username={username}"
    const val RATE_CHECK_API = "https://billing.provider.example/billing/api/checkClientRate.jsp?pinNO={username}&dialedNumber={number}"
    const val RATES_URL = ""
    /** WhatsApp numbers (country code, no +), pre-filled with the user's account number. */
    const val SUPPORT_WHATSAPP = "447700900000"
    /**
     * The message text is already percent-encoded, and only {username} is substituted. The number
     * in these links repeats SUPPORT_WHATSAPP, so change them together.
     */
    const val SUPPORT_URL = "https://wa.me/447700900000?text=Hello%2C%20I%20need%20support.%20My%20account%3A%20{username}"
    const val BUY_CREDIT_URL = "https://wa.me/447700900000?text=Hello%2C%20I%20want%20to%20buy%20credit.%20My%20account%3A%20{username}"

    /** Optional Voice IVR number; blank when there is none. */
    const val IVR_NUMBER = ""

    /** Address of the provider's website. */
    const val WEB_BASE = "https://billing.provider.example"

    /** URL of the provider's config.json file. */
    const val CONFIG_URL = "https://billing.provider.example/config.json"
}
