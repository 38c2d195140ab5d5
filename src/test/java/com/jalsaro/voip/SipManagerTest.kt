package com.jalsaro.voip

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

class SipManagerTest : AppTest() {
    @Test
    fun savedAccountComesBackFromANewCoreOnTheSameFile() {
        login()
        val saved = SipManager.loadConfig()
        SipManager.init(app)
        // The core's init reads accounts back from the same config file, so the config after init
        // must equal the one login saved.
        assertEquals(saved, SipManager.loadConfig())
    }

    @Test
    fun wrongPasswordFailsWithTheServersPhrase() {
        SipManager.saveAccount(SipManager.configFor("1001", "wrong"))
        waitFor("failure") { SipManager.registrationState == RegistrationState.Failed }
        assertEquals("Forbidden", SipManager.account!!.errorInfo!!.phrase)
    }

    @Test
    fun configRefreshMigratesTheAccountToTheServedServer() {
        // Waits until no remote-config thread is alive, so the first refresh cannot overwrite the
        // port written next.
        waitFor("first refresh") { Thread.getAllStackTraces().keys.none { it.name == "remote-config" } }
        // With 5070 cached, configFor builds a proxy on port 5070, which the next assertion
        // confirms before the restart.
        app.getSharedPreferences("remote_config", 0).edit().putInt("sip_port", 5070).commit()
        SipManager.saveAccount(SipManager.configFor("1001", "secret1001"))
        assertEquals("app.provider.example:5070", SipManager.loadConfig()!!.proxy)
        // The test expects a fresh init to learn that 5060 is served and to re-save the account
        // with that proxy. The wait requires both the new proxy and a completed registration.
        SipManager.init(app)
        waitFor("migration") {
            SipManager.loadConfig()!!.proxy == "app.provider.example:5060" && SipManager.registrationState == RegistrationState.Ok
        }
        assertEquals(5060, RemoteConfig.sip.port)
        assertEquals(5555, TunnelConfig.port(app))
    }

    @Test
    fun networkChangeRegistersAgain() {
        login()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Exactly one network callback must be registered; calling it with new capabilities acts
        // as a network change.
        shadowOf(cm).networkCallbacks.single()
            .onCapabilitiesChanged(ShadowNetwork.newInstance(7), ShadowNetworkCapabilities.newInstance())
        advance(0)
        assertEquals(RegistrationState.Progress, SipManager.registrationState)
        waitFor("registration") { SipManager.registrationState == RegistrationState.Ok }
    }

    @Test
    fun earlyMediaIsMutedForItsFirstMoments() {
        login()
        assertTrue(SipManager.call("447700900123"))
        val call = SipManager.currentCall()!!
        waitFor("early media") { call.state == Call.State.OutgoingEarlyMedia }
        assertTrue(call.isSpeakerMuted)
        // The speaker is expected to be unmuted again once advance(600) has run, so the muted
        // window ends within that advance.
        advance(600)
        assertFalse(call.isSpeakerMuted)
        call.terminate()
    }
}
