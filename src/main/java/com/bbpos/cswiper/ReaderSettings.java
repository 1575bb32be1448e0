/*
 * Holds fixed link values per instance, with gain taken from DeviceQuirks when the object is made.
 * Also bundles static conversions between bytes, hex and Latin-1 strings, plus triple-DES
 * decryption.
 */
package com.bbpos.cswiper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings of the audio link: volume gain, tone frequency and waveform of the commands, and the
 * decoder of the replies. Also the hex and string helpers of the parser.
 */
final class ReaderSettings {

	private final int gain = DeviceQuirks.getDeviceCorrection();
	private final boolean enabled = true;
	private final int frequency = 2940;
	private final ToneEncoder.Waveform waveform = ToneEncoder.Waveform.SINE;

	final int getGain() {
		return gain;
	}

	final boolean isEnabled() {
		return enabled;
	}

	final int getFrequency() {
		return frequency;
	}

	final ToneEncoder.Waveform getWaveform() {
		return waveform;
	}

	// replies are recorded at 44100 Hz
	final AudioSegment createSignal(AudioFilter[] patterns) {
		return new AudioSegment(44100, patterns);
	}

	static String bytesToHex(byte[] data) {
		return bytesToHexRange(data, 0, data.length);
	}

	static String bytesToHexRange(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// Masking keeps negative bytes positive, so (byte) -1 becomes "FF" rather than a
			// sign-extended value.
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	static String bytesToStringRange(byte[] data, int offset, int length) {
		// ISO-8859-1 maps each byte to exactly one char, so length bytes give length chars and no
		// byte is replaced.
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}

	static byte[] hexToBytes(String hex) {
		// An odd-length string drops its last digit, so "0A1" gives {0x0A}. A pair that is not hex
		// throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	static String hexToString(String hex) {
		return new String(hexToBytes(hex), StandardCharsets.ISO_8859_1);
	}

	// two-key triple DES (K1 K2 K1), ECB, no padding
	static byte[] desDecrypt(byte[] key, byte[] data) {
		// Only the first 16 bytes of key are used, and a shorter key throws from arraycopy. The
		// last 8 bytes repeat K1.
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			// With NoPadding, data must be a multiple of 8 bytes or doFinal fails, which surfaces
			// as an IllegalStateException.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
