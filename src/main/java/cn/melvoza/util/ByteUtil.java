/*
 * Converts a long to and from an eight-byte array in little-endian order: index 0 holds the lowest
 * byte and index 7 the highest.
 */
package cn.melvoza.util;

/**
 * long与byte的相互转换
 */
public class ByteUtil {

	public static byte[] longToBytes(long lng) {
		return new byte[] {
				(byte) lng, (byte) (lng >> 8), (byte) (lng >> 16), (byte) (lng >> 24),
				(byte) (lng >> 32), (byte) (lng >> 40), (byte) (lng >> 48), (byte) (lng >> 56)
		};
	}

	public static long bytesToLong(byte[] b) {
		// Masking with 0xff stops sign extension; for example byte -1 becomes 255 before it is
		// shifted.
		return ((((long) b[7] & 0xff) << 56)
				| (((long) b[6] & 0xff) << 48)
				| (((long) b[5] & 0xff) << 40)
				| (((long) b[4] & 0xff) << 32)
				| (((long) b[3] & 0xff) << 24)
				| (((long) b[2] & 0xff) << 16)
				| (((long) b[1] & 0xff) << 8)
				| (((long) b[0] & 0xff)));
	}

}
