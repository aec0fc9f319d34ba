// Part of the OpenTimestamps client stand-in (its Java API is not served): the attestations a
// timestamp ends in, with their tags and payloads in the OpenTimestamps binary format.
package attestations

import timestamping.StreamDeserializationContext
import timestamping.StreamSerializationContext

abstract class TimeAttestation(val tag: ByteArray) {
    abstract fun payload(): ByteArray

    fun serialize(ctx: StreamSerializationContext) {
        ctx.writeBytes(tag)
        ctx.writeVarbytes(payload())
    }

    override fun equals(other: Any?) =
        other is TimeAttestation && other.tag.contentEquals(tag) && other.payload().contentEquals(payload())

    override fun hashCode() = tag.contentHashCode() * 31 + payload().contentHashCode()

    companion object {
        fun deserialize(ctx: StreamDeserializationContext): TimeAttestation {
            val tag = ctx.readBytes(8)
            val payload = StreamDeserializationContext(ctx.readVarbytes())
            // An unknown tag throws IllegalArgumentException in this stub, where the
            // OpenTimestamps Java library returns an UnknownAttestation instead.
            return when {
                // The calendar URI is taken unchecked here, while the library limits its length
                // and characters.
                tag.contentEquals(PendingAttestation.TAG) -> PendingAttestation(payload.readVarbytes())
                tag.contentEquals(BitcoinAttestation.TAG) -> BitcoinAttestation(payload.readVaruint())
                tag.contentEquals(LitecoinAttestation.TAG) -> LitecoinAttestation(payload.readVaruint())
                tag.contentEquals(EthereumAttestation.TAG) -> EthereumAttestation(payload.readVaruint())
                else -> throw IllegalArgumentException("Unknown attestation tag")
            }
        }

        fun tag(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }
    }
}

/** Waits at a calendar, whose URL it holds, to be upgraded. */
class PendingAttestation(val uri: ByteArray) : TimeAttestation(TAG) {
    override fun payload() = StreamSerializationContext().apply { writeVarbytes(uri) }.getOutput()

    override fun toString() = "PendingAttestation(${String(uri)})"

    companion object {
        val TAG = tag(0x83, 0xdf, 0xe3, 0x0d, 0x2e, 0xf9, 0x0c, 0x8e)
    }
}

/** Attests that the message is in the block of a chain at the height. */
abstract class HeightAttestation(tag: ByteArray, val height: Long) : TimeAttestation(tag) {
    override fun payload() = StreamSerializationContext().apply { writeVaruint(height) }.getOutput()

    override fun toString() = "${javaClass.simpleName}($height)"
}

class BitcoinAttestation(height: Long) : HeightAttestation(TAG, height) {
    companion object {
        val TAG = tag(0x05, 0x88, 0x96, 0x0d, 0x73, 0xd7, 0x19, 0x01)
        @JvmField
        val chain = "bitcoin"
    }
}

class LitecoinAttestation(height: Long) : HeightAttestation(TAG, height) {
    companion object {
        val TAG = tag(0x06, 0x86, 0x9a, 0x0d, 0x73, 0xd7, 0x1b, 0x45)
        @JvmField
        val chain = "litecoin"
    }
}

class EthereumAttestation(height: Long) : HeightAttestation(TAG, height) {
    companion object {
        val TAG = tag(0x30, 0xfe, 0x80, 0x87, 0xb5, 0xc7, 0xea, 0xd7)
        @JvmField
        val chain = "ethereum"
    }
}
