/*
 * Declares six parameter type variables and a result type, with no methods.
 */
package app.function;

public interface Function6<P1, P2, P3, P4, P5, P6, R> {
}
