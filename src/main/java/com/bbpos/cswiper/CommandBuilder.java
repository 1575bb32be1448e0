/*
 * Turns a CommandType into a playable tone. The two builders each accept a fixed set of types and
 * return an empty array for any other. encode puts the type's ordinal into a one-byte frame and
 * passes it to ToneEncoder.encodeFrame with the frequency and waveform from the link settings.
 */
package com.bbpos.cswiper;

import java.util.HashMap;

/**
 * Builds the tones of the commands sent to the reader: 8-bit stereo PCM at 44100 Hz from
 * ToneEncoder.encodeFrame, with one group of 16 zero bytes before and after the frame.
 *
 * A command's code is the ordinal of its CommandType and is the first data byte of the frame:
 * GET_DEVICE_INFO 0x00, GET_KSN_BY_COMMAND 0x01, GET_KSN 0x02, ENABLE_SWIPE 0x03, PIN_ENTRY
 * 0x04, GET_BATTERY_VOLTAGE 0x09. GET_DEVICE_INFO, GET_KSN and GET_BATTERY_VOLTAGE share the
 * codes of their replies. These commands carry no other byte: GET_KSN plays [0x02], ENABLE_SWIPE
 * [0x03].
 */
final class CommandBuilder {

	/**
	 * Order matters: the ordinals are the command codes the reader receives, so inserting or
	 * reordering constants changes what is sent.
	 */
	enum CommandType {
		GET_DEVICE_INFO,
		GET_KSN_BY_COMMAND,
		GET_KSN,
		ENABLE_SWIPE,
		PIN_ENTRY,
		ENABLE_SWIPE_WITH_PIN,
		ENABLE_SWIPE_WITH_WK,
		ENABLE_SWIPE_FOR_CPIN,
		ENABLE_SWIPE_WITH_PIN_BY_COMMAND,
		GET_BATTERY_VOLTAGE,
		ENABLE_SWIPE_WITH_WK_AND_AMOUNT,
		ENABLE_SWIPE_WITH_RANDOM_NUMBER,
		PIN_ENTRY_BY_COMMAND,
		SEND_PIN_KEY_LOCATION,
		SET_KEY,
		SET_MASTER_KEY,
		ENCRYPT_EXTERNAL_DATA,
		EXCHANGE_APDU,
		BATCH_EXCHANGE_APDU,
		EXCHANGE_DATA,
	}

	private static final byte[] EMPTY = new byte[0];

	/**
	 * GET_KSN, ENABLE_SWIPE and PIN_ENTRY.
	 */
	static byte[] buildCommand(CommandType type, HashMap<String, Object> settings) {
		// An empty result is the only sign of an unsupported type; no exception is thrown.
		if (type != CommandType.GET_KSN && type != CommandType.ENABLE_SWIPE && type != CommandType.PIN_ENTRY)
			return EMPTY;
		return encode(type, settings);
	}

	/**
	 * The other commands. Only those without arguments can be built; the rest give an empty array.
	 */
	static byte[] buildCommandBytes(CommandType type, HashMap<String, Object> settings) {
		if (type != CommandType.GET_DEVICE_INFO && type != CommandType.GET_BATTERY_VOLTAGE && type != CommandType.GET_KSN_BY_COMMAND)
			return EMPTY;
		return encode(type, settings);
	}

	private static byte[] encode(CommandType type, HashMap<String, Object> settings) {
		// settings must map "audioLinkLayerSettings" to a ReaderSettings. A missing entry fails at
		// as.getFrequency() with a NullPointerException, and another type fails the cast.
		ReaderSettings as = (ReaderSettings) settings.get("audioLinkLayerSettings");
		return ToneEncoder.encodeFrame(new byte[] { (byte) type.ordinal() }, as.getFrequency(), false, 1, 1, as.getWaveform());
	}
}
