/*
 * Covers the VPN tunnel toggle in the main screen's grid: consent, starting and stopping
 * TunnelService, the label and status line, and the error and refusal paths.
 * ShadowVpnService.setPrepareResult(null) means consent is already given, while an Intent there
 * makes the app ask for it first. Robolectric records started and stopped services without running
 * them, so runService builds the recorded one and the test destroys it itself.
 */
package com.jalsaro.voip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.GridLayout
import android.widget.TextView
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.VpnInterface

class TunnelTest : AppTest() {
    /**
     * The tunnel toggle is taken to be the last cell of the more grid.
     */
    private fun tunnelCell(m: MainActivity) = m.findViewById<GridLayout>(R.id.more_grid).let { it.getChildAt(it.childCount - 1) }

    /** Runs the service that the app asked Android to start, as Android would. */
    private fun runService() = Robolectric.buildService(TunnelService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)

    @Test
    fun toggleReachesOnRelaysPacketsAndTurnsOff() {
        login()
        // Waits until tunnel port 5555 is known; without an endpoint the service ends in the
        // not-configured error, as noEndpointIsANotConfiguredError shows.
        waitFor("config") { TunnelConfig.port(app) == 5555 }
        ShadowVpnService.setPrepareResult(null)
        val m = launch(MainActivity::class.java)
        tunnelCell(m).performClick()
        val service = runService()
        waitFor("tunnel") { TunnelStatus.state == TunnelState.ON }
        // Runs what is still pending before the cell label and status line are read.
        advance(0)
        assertEquals(app.getString(R.string.tunnel_on), tunnelCell(m).findViewById<TextView>(R.id.more_label).text.toString())
        // While the tunnel is on, the status line ends with the tunnel marker character.
        assertTrue(m.text(R.id.status_text).endsWith("\uD83D\uDEE1"))
        // VpnInterface.system is the far side of the tunnel interface; getting the same six bytes
        // back shows the running service relayed the packet.
        VpnInterface.system.write(ByteBuffer.wrap("packet".toByteArray()))
        val back = ByteBuffer.allocate(64)
        VpnInterface.system.read(back)
        assertEquals("packet", String(back.array(), 0, back.position()))
        tunnelCell(m).performClick()
        // Turning the toggle off only asks Android to stop the service, so the test destroys it
        // before checking the state.
        assertEquals(TunnelService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals(TunnelState.OFF, TunnelStatus.state)
        // Turning it off also clears the saved flag, so the tunnel is not started again on the
        // next resume.
        assertFalse(TunnelConfig.isEnabled(app))
    }

    @Test
    fun leftOnIsStartedAgainOnResume() {
        login()
        ShadowVpnService.setPrepareResult(null)
        TunnelConfig.setEnabled(app, true)
        launch(MainActivity::class.java)
        // Drains every recorded service start, since SipService can be among them, and looks for
        // TunnelService in the list.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(TunnelService::class.java.name in started)
    }

    @Test
    fun noEndpointIsANotConfiguredError() {
        waitFor("config") { TunnelConfig.port(app) == 5555 }
        // Clearing the tunnel preferences after the config arrived removes the endpoint the
        // service needs.
        app.getSharedPreferences("tunnel", 0).edit().clear().commit()
        Tunnel.start(app)
        runService()
        waitFor("error") { TunnelStatus.state == TunnelState.ERROR }
        assertEquals(app.getString(R.string.tunnel_err_not_configured), TunnelStatus.message)
    }

    @Test
    fun refusedConsentLeavesItDisabled() {
        login()
        // With these permissions granted, the activity started for result should be the VPN
        // consent request rather than a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT)
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        val m = launch(MainActivity::class.java)
        tunnelCell(m).performClick()
        // Answers the consent request with RESULT_CANCELED, as a user who refuses would.
        shadowOf(m).receiveResult(shadowOf(m).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.tunnel_permission_denied), ShadowToast.getTextOfLatestToast())
        assertFalse(TunnelConfig.isEnabled(app))
    }
}
