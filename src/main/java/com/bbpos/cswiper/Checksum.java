/*
 * XORs every byte of a range, so byte order does not matter and a byte that appears twice cancels
 * out.
 */
package com.bbpos.cswiper;

/**
 * XOR checksums of the frames exchanged with the reader.
 */
final class Checksum {

	static byte compute(byte[] data, int offset, int length) {
		byte sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum ^= data[i];
		}
		return sum;
	}

	static byte packetChecksum(byte[] data, int offset, int length) {
		return compute(data, offset, length);
	}

	static int dataChecksum(byte[] data, int offset, int length) {
		// The same bits as packetChecksum, widened to 0..255, so 0xFF gives 255 rather than -1.
		return compute(data, offset, length) & 0xff;
	}
}
