/*
 * Stand-in for the provider's tunnel endpoint (its port from config.json): answers a hello and
 * echoes every other packet back to its sender.
 */
package stubs

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.json.JSONObject

object TunnelEndpoint {
    private var socket: DatagramSocket? = null

    @Synchronized
    fun start() {
        if (socket != null) return
        val port = JSONObject(File(Billing.dir, "config.json").readText()).getInt("tunnel_port")
        val sock = DatagramSocket(port, InetAddress.getLoopbackAddress())
        socket = sock
        thread(name = "tunnel-endpoint", isDaemon = true) {
            val buf = ByteArray(65535)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                sock.receive(p)
                val hello = String(buf, 0, p.length).startsWith("HELLO ")
                sock.send(if (hello) DatagramPacket("WELCOME".toByteArray(), 7, p.socketAddress) else p)
            }
        }
    }
}
