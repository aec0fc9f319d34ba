/*
 * Immutable value wrapping a single tag string; two Tags with equal text are equal.
 */
package model

data class Tag(val tag: String) { }
