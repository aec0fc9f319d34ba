package http

/**
 * Application protocols offered during the TLS handshake.
 */
enum class Protocol {
    HTTP_1_1,
    HTTP_2
}
