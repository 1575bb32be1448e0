/*
 * Each test builds raw bytes or audio samples by hand, feeds them to ResponseParser,
 * AudioFrameDecoder, AudioSegment or ToneEncoder, and checks the result directly. ResponseParser
 * calls go in a fixed order: unwrapResponse first, then toDecodeResult, isErrorResponse or
 * extractCardFields on its result. DeviceConfig.variant is static shared state, so a test that
 * changes it puts it back in finally.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.cswiper.CSwiperController.DecodeResult;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderStandIn;

/**
 * The rules the reader jobs rest on that no job test takes: the replies ResponseParser turns away,
 * the card fields it reads, the decoder's LENGTH mode, a frame AudioSegment reads cut off at
 * 16000 Hz, and the tail of a command's tone.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
	/**
	 * Several tests share this frame. With the false flag the frame carries a valid check byte;
	 * the first test passes true to get one the parser rejects with DECODE_CRC_ERROR.
	 */
	private static final byte[] CARD = ReaderStandIn.cardFrame("4556737586899855", "2812", "WANG/XIAOMING", false);

	@Test
	public void responseParserTurnsAwayBadReplies() {
		// a wrong check byte, a payload of zeros, the reader's error reply
		byte[] zeros = new byte[173];
		// Only the first and last bytes are set. The parser classes the all-zero payload as
		// DECODE_SWIPE_FAIL.
		zeros[0] = zeros[172] = 0x42;
		assertEquals(DecodeResult.DECODE_CRC_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(ReaderStandIn.cardFrame("4556737586899855", "2812", "WANG", true))));
		assertEquals(DecodeResult.DECODE_SWIPE_FAIL, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(zeros)));
		assertTrue(ResponseParser.isErrorResponse(ResponseParser.unwrapResponse(new byte[] { (byte) 0xf0, 0 })));
	}

	@Test
	public void responseParserTurnsAwayCutOffHeaders() {
		// format 60 and 65 replies that end before their length bytes
		assertEquals(DecodeResult.DECODE_COMM_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(new byte[] { 0x60, 0 })));
		// Both short replies must map to DECODE_COMM_ERROR instead of throwing.
		assertEquals(DecodeResult.DECODE_COMM_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(new byte[] { 0x65, 0, 0, 0, 0 })));
	}

	private static HashMap<String, String> fields(String hex) {
		HashMap<String, String> card = new HashMap<String, String>();
		// Returns only what extractCardFields puts into a fresh map, so an empty map means nothing
		// was read.
		ResponseParser.extractCardFields(ReaderSettings.hexToBytes(hex), card);
		return card;
	}

	/**
	 * After the description 0040, the byte 0x10 gives the digit count, 16, and eight BCD bytes
	 * hold the 16 digits.
	 */
	@Test
	public void format60ReadsThePanFromItsTagData() {
		// description bit 6: the number in BCD after its digit count
		assertEquals("4556737586899855", fields("600000000B0040" + "104556737586899855" + "0000").get("maskedPAN"));
	}

	/**
	 * An all-zero expiry comes back as an empty string, not 0000. The parser still moves past it,
	 * so the service code 201 is read from 2010.
	 */
	@Test
	public void format60ReadsOnPastAZeroExpiry() {
		// expiry 0000, then the service code
		HashMap<String, String> card = fields("6000000004" + "2800" + "00002010");
		assertEquals("", card.get("expiryDate"));
		assertEquals("201", card.get("serviceCode"));
	}

	/**
	 * A parse that fails part way must leave the map empty, so callers never see partial fields.
	 */
	@Test
	public void failedCardParseLeavesNoFields() {
		// a KSN flagged with no tag data behind it
		assertTrue(fields("60000000000400").isEmpty());
	}

	/**
	 * This sets the static variant, so finally must reset it to 0 for later tests. A track length
	 * of FF must come back as track3Length 0.
	 */
	@Test
	public void format61WithoutTrack3InAVariantReader() {
		// a reader variant, no track 3 (length 255)
		DeviceConfig.variant = 1;
		try {
			assertEquals("0", fields("61000000000000FF00000000").get("track3Length"));
		} finally {
			DeviceConfig.variant = 0;
		}
	}

	@Test
	public void lengthModeKeepsTheWholeFrame() {
		// first byte 0, then the length byte: code, length, five bytes, check byte
		byte[] reply = { 0, 5, 1, 7, 0, 0x42, 1, 0x42 };
		AudioFrameDecoder decoder = new AudioFrameDecoder(AudioSegment.FrameMode.LENGTH, 2000, 44100, new AudioFilter[] { new AudioFilter() });
		// The decoder starts in DATA, so the bits below count as frame data from the first bit on.
		decoder.setState(AudioFrameDecoder.DecodeState.DATA);
		// Bits are fed most significant first: bit i is bit 7 - i % 8 of byte i / 8. For example,
		// i = 9 takes bit 6 of the length byte 5, which is 0.
		for (int i = 0; i < reply.length * 8; i++)
			decoder.decodeBit((byte) (reply[i / 8] >> (7 - i % 8) & 1));
		assertTrue(decoder.isFrameReady());
		// takeFrame must return all eight bytes, the leading 0 and the length included, not just
		// the payload.
		assertArrayEquals(reply, decoder.takeFrame());
	}

	@Test
	public void audioSegmentReadsCutOffFrames() {
		// cut off within byte 100: the whole bytes before it make a frame the parser turns away
		AudioSegment mit = new AudioSegment(16000);
		// The cut keeps (33 + 100 * 8 + 3) * 8 = 6688 samples. The 100 * 8 term counts the bits of
		// 100 whole bytes, so the cut falls three bits into the next byte.
		short[] cut = Arrays.copyOf(ReaderStandIn.biphase(CARD, 16000), (33 + 100 * 8 + 3) * 8);
		boolean done = false;
		// After the cut, up to 16000 zero samples follow, one second at this rate, so the segment
		// can tell the signal has stopped. The loop ends as soon as feed returns true.
		for (int i = 0; i < cut.length + 16000 && !done; i++)
			done = mit.feed(i < cut.length ? cut[i] : 0);
		assertTrue(done);
		byte[] frame = mit.takeFrame();
		// Only the 100 whole bytes are kept; the partial byte is dropped.
		assertArrayEquals(Arrays.copyOf(CARD, 100), frame);
		// The cut-off frame must be rejected with DECODE_COMM_ERROR, not parsed.
		assertEquals(DecodeResult.DECODE_COMM_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(frame)));
	}

	@Test
	public void commandToneEndsInSilence() {
		byte[] tone = ToneEncoder.encodeFrame(new byte[] { 2 }, 2940, false, 1, 1, ToneEncoder.Waveform.SINE);
		// 0x80 is the midpoint of an unsigned 8-bit sample, that is, silence.
		assertEquals((byte) 0x80, tone[tone.length - 1]);
	}
}
