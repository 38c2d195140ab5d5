/*
 * Runs a VPN interface that routes all IPv4 traffic of this app alone and relays it over one UDP
 * socket. onStartCommand checks the endpoint config, establishes the interface and starts a worker
 * thread. The worker sends a hello and waits for any reply, then reports ON. It then pumps
 * packets: interface to socket on a second thread, socket to interface on itself. onDestroy closes
 * the socket and interface, so the loops end when their blocked calls fail.
 */
package com.jalsaro.voip

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * Carries this app's traffic through a UDP tunnel: a hello carrying TUNNEL_UUID to the endpoint
 * from the remote config, then IP packets relayed both ways until the service stops.
 */
class TunnelService : VpnService() {

    @Volatile private var iface: ParcelFileDescriptor? = null
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var stopped = false
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while the worker is alive changes nothing.
        if (worker?.isAlive == true) return START_STICKY
        stopped = false
        TunnelStatus.set(TunnelState.CONNECTING)
        val server = TunnelConfig.server(this)
        val port = TunnelConfig.port(this)
        // A missing server or a non-positive port (the stored default is 0) fails before the
        // interface is built.
        if (server == null || port <= 0) {
            fail(R.string.tunnel_err_not_configured)
            return START_STICKY
        }
        val pfd = Builder()
            .setSession(getString(R.string.tunnel_session))
            .addAddress(InetAddress.getByName("10.111.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addAllowedApplication(packageName)
            .establish()
        // establish returns null when the app has no VPN consent, which Tunnel.prepareIntent asks
        // the user for.
        if (pfd == null) {
            fail(R.string.tunnel_err_permission)
            return START_STICKY
        }
        iface = pfd
        worker = thread(name = "tunnel", isDaemon = true) { run(pfd, server, port) }
        return START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        close()
        TunnelStatus.set(TunnelState.OFF)
        super.onDestroy()
    }

    private fun run(pfd: ParcelFileDescriptor, server: String, port: Int) {
        val sock = DatagramSocket()
        socket = sock
        try {
            // protect keeps the socket's own packets out of the VPN; otherwise they would be
            // routed back into the tunnel.
            protect(sock)
            sock.connect(InetAddress.getByName(server), port)
            sock.soTimeout = HELLO_TIMEOUT_MS
            val hello = "HELLO ${BuildConfig.TUNNEL_UUID}".toByteArray()
            sock.send(DatagramPacket(hello, hello.size))
            // Any reply within HELLO_TIMEOUT_MS counts and its content is not read; a timeout
            // throws and becomes tunnel_err_endpoint.
            sock.receive(DatagramPacket(ByteArray(256), 256))
            // A timeout of 0 means none, so the relay's receive blocks until a packet arrives or
            // the socket closes.
            sock.soTimeout = 0
        } catch (e: Exception) {
            return fail(R.string.tunnel_err_endpoint)
        }
        TunnelStatus.set(TunnelState.ON)
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        thread(name = "tunnel-out", isDaemon = true) {
            val buf = ByteArray(MTU)
            try {
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // An empty read is skipped; end of stream stops this thread.
                    if (n > 0) sock.send(DatagramPacket(buf, n))
                }
            } catch (_: Exception) {
            }
        }
        val buf = ByteArray(MTU)
        try {
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                sock.receive(packet)
                // Only packet.length bytes are written, since buf still holds bytes from earlier,
                // longer packets.
                output.write(buf, 0, packet.length)
            }
        } catch (_: Exception) {
        }
    }

    private fun fail(message: Int) {
        close()
        // After onDestroy sets stopped, no ERROR is reported, so OFF stays.
        if (!stopped) TunnelStatus.set(TunnelState.ERROR, getString(message))
    }

    private fun close() {
        socket?.close()
        iface?.close()
        socket = null
        iface = null
    }

    private companion object {
        const val HELLO_TIMEOUT_MS = 4000
        const val MTU = 32767
    }
}
