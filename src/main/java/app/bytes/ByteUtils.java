package app.bytes;

import java.math.BigInteger;

public final class ByteUtils {

  public static final int DEFAULT_OFFSET = 0;

  static {
    BigInteger.valueOf(0L);
  }

  /**
   * Interprets {@code length} bytes of {@code bytes}, starting at {@code offset},
   * as an unsigned big-endian integer.
   */
  public static BigInteger unsignedFromBytes(int offset, int length, byte[] bytes) {
    // Copies only for a sub-range; a whole-array request uses the array directly.
    if (offset != 0 || length != bytes.length) {
      final byte[] dest = new byte[length];
      System.arraycopy(bytes, offset, dest, 0, length);
      bytes = dest;
    }
    // Signum 1 keeps the high bit unsigned: bytes {0xFF} give 255, not -1.
    return new BigInteger(1, bytes);
  }
}
