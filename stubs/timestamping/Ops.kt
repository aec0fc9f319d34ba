// Part of the OpenTimestamps client stand-in (its Java API is not served): the operations that
// lead from a message to the next one, with their OpenTimestamps tags.
package timestamping

import java.security.MessageDigest

abstract class Op(val tag: Int, val arg: ByteArray = ByteArray(0)) {
    abstract fun apply(msg: ByteArray): ByteArray

    open fun serialize(ctx: StreamSerializationContext) = ctx.writeByte(tag)

    override fun equals(other: Any?) = other is Op && other.tag == tag && other.arg.contentEquals(arg)

    override fun hashCode() = tag * 31 + arg.contentHashCode()

    companion object {
        // Only the sha256, append and prepend tags are read here, while the OpenTimestamps format
        // also defines other operations such as sha1, ripemd160, keccak256 and reverse.
        fun deserialize(ctx: StreamDeserializationContext, tag: Int): Op = when (tag) {
            0x08 -> OpSHA256()
            0xf0 -> OpAppend(ctx.readVarbytes())
            0xf1 -> OpPrepend(ctx.readVarbytes())
            else -> throw IllegalArgumentException("Unknown operation tag $tag")
        }
    }
}

class OpSHA256 : Op(0x08) {
    override fun apply(msg: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(msg)

    override fun toString() = "sha256"
}

abstract class BinaryOp(tag: Int, arg: ByteArray) : Op(tag, arg) {
    override fun serialize(ctx: StreamSerializationContext) {
        super.serialize(ctx)
        ctx.writeVarbytes(arg)
    }
}

class OpAppend(arg: ByteArray) : BinaryOp(0xf0, arg) {
    override fun apply(msg: ByteArray) = msg + arg

    override fun toString() = "append ${arg.toHex()}"
}

class OpPrepend(arg: ByteArray) : BinaryOp(0xf1, arg) {
    override fun apply(msg: ByteArray) = arg + msg

    override fun toString() = "prepend ${arg.toHex()}"
}

fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
