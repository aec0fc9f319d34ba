/*
 * Wraps a factory, building the real adapter on first use with a supported socket and forwarding
 * protocol selection and configuration to it.
 */
package tls

import javax.net.ssl.SSLSocket

import http.Protocol

/**
 * Lazily creates its delegate from the factory for the first supported socket and forwards to it.
 */
class DelegatingSocketAdapter(

  val factory: SocketAdapterFactory
) : SocketAdapter {
  /**
   * Assigned at most once, under this object's lock; until a supported socket arrives, calls
   * return null or do nothing.
   */
  var delegate: SocketAdapter? = null

  override fun isSupported(socket: SSLSocket): Boolean = factory.isSupported(socket)

  override fun isAvailable(): Boolean = true

  /**
   * The delegate is read under the lock, but its method runs after the lock is released.
   */
  override fun getSelectedProtocol(socket: SSLSocket): String? =
          synchronized(this) {
            if (delegate == null && factory.isSupported(socket)) {
              this.delegate = factory.create(socket)
            }

            delegate
          }?.getSelectedProtocol(socket)

  override fun configureProtocols(
    socket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    synchronized(this) {
      if (delegate == null && factory.isSupported(socket)) {
        this.delegate = factory.create(socket)
      }

      delegate
    }?.configureProtocols(socket, hostname, protocols)
  }

  interface SocketAdapterFactory {
    fun isSupported(socket: SSLSocket): Boolean
    fun create(socket: SSLSocket): SocketAdapter
  }
}
