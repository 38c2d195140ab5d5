package com.jalsaro.voip

import org.linphone.core.TransportType

/**
 * Everything needed to register one SIP account.
 */
data class SipAccountConfig(
    val username: String,
    val password: String,
    val domain: String,
    val proxy: String,
    val transport: TransportType,
    val displayName: String,
)
