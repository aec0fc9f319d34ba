package tls

import http.Protocol
import javax.net.ssl.SSLSocket

/**
 * Reads and sets the application protocols of one kind of TLS socket.
 */
interface SocketAdapter {
    fun isSupported(socket: SSLSocket): Boolean
    fun isAvailable(): Boolean
    fun getSelectedProtocol(socket: SSLSocket): String?
    fun configureProtocols(socket: SSLSocket, hostname: String?, protocols: List<Protocol>)
}
