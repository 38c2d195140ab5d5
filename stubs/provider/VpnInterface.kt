/*
 * Stand-in for the VPN interface, a device (Robolectric shadows, named in robolectric.properties):
 * Builder.establish() hands the service one end of a connected pair of loopback UDP channels, so
 * each read and write is one packet as on a tun device; [system] is the other end, where packets
 * enter and leave the interface. protect() of a UDP socket needs Android's socket internals and
 * answers true.
 * The interface carries this app's traffic alone, so addAllowedApplication is accepted as it is.
 */
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class VpnInterface {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** The interface carries only this app's traffic, the one app running here. */
    @Implementation
    fun addAllowedApplication(packageName: String) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val loopback = InetAddress.getLoopbackAddress()
        val device = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val other = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        device.connect(other.localAddress)
        other.connect(device.localAddress)
        channels = device to other
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(device) as FileDescriptor
        return ParcelFileDescriptor(fd)
    }

    companion object {
        /** The service's end and the system's end; kept here so that neither is collected. */
        @Volatile var channels: Pair<DatagramChannel, DatagramChannel>? = null
        val system get() = channels!!.second
    }
}

@Implements(VpnService::class)
class VpnProtect : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket) = true
}
