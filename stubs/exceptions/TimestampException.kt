// Part of the OpenTimestamps client stand-in (its Java API is not served): a timestamp that does
// not verify.
package exceptions

class TimestampException(message: String) : Exception(message)
