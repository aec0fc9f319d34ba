package app.state

/**
 * A holder of one value that can be read and replaced.
 */
interface MutableStateHolder<T> {
    var value: T?
}
