// Part of the OpenTimestamps client stand-in (its Java API is not served): a timestamp is a tree
// of operations from a message to the attestations that prove when it existed.
package timestamping

import attestations.TimeAttestation

class Timestamp(val msg: ByteArray) {
    val attestations = mutableListOf<TimeAttestation>()
    val ops = LinkedHashMap<Op, Timestamp>()

    /** The timestamp of op applied to this message, made when it does not exist yet. */
    fun add(op: Op): Timestamp = ops.getOrPut(op) { Timestamp(op.apply(msg)) }

    /** Adds the attestations and operations of a timestamp of the same message. */
    fun merge(other: Timestamp) {
        if (!other.msg.contentEquals(msg)) throw IllegalArgumentException("Can't merge timestamps for different messages")
        other.attestations.filter { it !in attestations }.forEach { attestations.add(it) }
        for ((op, child) in other.ops) add(op).merge(child)
    }

    fun serialize(ctx: StreamSerializationContext) {
        val items = attestations.map { a -> { ctx.writeByte(0x00); a.serialize(ctx) } } +
                ops.map { (op, child) -> { op.serialize(ctx); child.serialize(ctx) } }
        if (items.isEmpty()) throw IllegalStateException("An empty timestamp can't be serialized")
        items.forEachIndexed { i, item ->
            if (i < items.size - 1) ctx.writeByte(0xff)
            item()
        }
    }

    /** Every attestation below this timestamp, keyed by the message it attests. */
    fun allAttestations(): Map<ByteArray, TimeAttestation> {
        val all = LinkedHashMap<ByteArray, TimeAttestation>()
        attestations.forEach { all[msg] = it }
        ops.values.forEach { all.putAll(it.allAttestations()) }
        return all
    }

    /** The timestamps below this one, itself included, that carry attestations. */
    fun attestedTimestamps(): List<Timestamp> =
        (if (attestations.isEmpty()) emptyList() else listOf(this)) + ops.values.flatMap { it.attestedTimestamps() }

    fun knownAttestations(): Set<TimeAttestation> = allAttestations().values.toSet()

    override fun toString() = "Timestamp(${msg.toHex()})"

    companion object {
        fun deserialize(ctx: StreamDeserializationContext, msg: ByteArray): Timestamp {
            val timestamp = Timestamp(msg)
            while (true) {
                var tag = ctx.readByte()
                val more = tag == 0xff
                if (more) tag = ctx.readByte()
                if (tag == 0x00) {
                    timestamp.attestations.add(TimeAttestation.deserialize(ctx))
                } else {
                    val op = Op.deserialize(ctx, tag)
                    timestamp.ops[op] = deserialize(ctx, op.apply(msg))
                }
                if (!more) return timestamp
            }
        }
    }
}

/** The timestamp of a file, reached from the file's hash by fileHashOp. */
class DetachedTimestampFile(val fileHashOp: Op, val timestamp: Timestamp)

/** A result that may be missing. */
class Optional<T>(val value: T?)

/** The block time and height that verified a timestamp on one chain. */
data class VerifyResult(val timestamp: Long, val height: Long) {
    enum class Chain { BITCOIN, LITECOIN, ETHEREUM }
}
