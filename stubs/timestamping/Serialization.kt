// Part of the OpenTimestamps client stand-in (its Java API is not served): the byte streams of the
// OpenTimestamps binary format (bytes, unsigned LEB128 varuints, length-prefixed varbytes).
package timestamping

import java.io.ByteArrayOutputStream

class StreamSerializationContext {
    private val buffer = ByteArrayOutputStream()

    fun writeByte(value: Int) = buffer.write(value)

    fun writeBytes(bytes: ByteArray) = buffer.write(bytes)

    fun writeVaruint(value: Long) {
        var rest = value
        while (rest >= 0x80) {
            buffer.write(((rest and 0x7f) or 0x80).toInt())
            rest = rest ushr 7
        }
        buffer.write(rest.toInt())
    }

    fun writeVarbytes(bytes: ByteArray) {
        writeVaruint(bytes.size.toLong())
        writeBytes(bytes)
    }

    fun getOutput(): ByteArray = buffer.toByteArray()
}

class StreamDeserializationContext(private val bytes: ByteArray) {
    private var position = 0

    fun readByte(): Int {
        if (position >= bytes.size) throw IllegalArgumentException("Truncated timestamp")
        return bytes[position++].toInt() and 0xff
    }

    fun readBytes(count: Int): ByteArray {
        if (position + count > bytes.size) throw IllegalArgumentException("Truncated timestamp")
        return bytes.copyOfRange(position, position + count).also { position += count }
    }

    fun readVaruint(): Long {
        var value = 0L
        var shift = 0
        while (true) {
            val b = readByte()
            value = value or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) return value
            shift += 7
        }
    }

    /**
     * The length is read with no bounds, unlike the OpenTimestamps readers, which reject varbytes
     * longer than a given maximum or shorter than a given minimum.
     */
    fun readVarbytes(): ByteArray = readBytes(readVaruint().toInt())
}
