/*
 * Immutable value that holds one message string, compared by content.
 */
package model

data class Message(val message: String)
