package com.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.cswiper.AudioFrameDecoder.DecodeState;
import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.bbpos.cswiper.CommandBuilder.CommandType;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderStandIn;

/**
 * The rules the reader jobs rest on: the reply formats ResponseParser reads, the biphase frames
 * AudioSegment demodulates, and the command tones CommandBuilder writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
	private static final byte[] CARD = ReaderStandIn.cardFrame("4556737586899855", "2812", "WANG/XIAOMING", false);

	@Test
	public void responseParserReadsTheReplyFormats() {
		byte[] ksn = ResponseParser.unwrapResponse(ReaderStandIn.ksnReply());
		assertTrue(ResponseParser.isGetKsnCommand(ksn));
		assertEquals(ReaderStandIn.KSN, ResponseParser.getKsnData(ksn));

		byte[] card = ResponseParser.unwrapResponse(CARD);
		HashMap<String, String> fields = new HashMap<String, String>();
		ResponseParser.extractCardFields(card, fields);
		assertTrue(ResponseParser.hasRequiredFields(card, fields));
		assertEquals("4556737586899855", fields.get("maskedPAN"));
		assertEquals("2812", fields.get("expiryDate"));
		assertEquals("WANG/XIAOMING", fields.get("cardholderName"));
		assertEquals(ReaderStandIn.KSN, fields.get("ksn"));
		assertEquals("76", fields.get("track1Length"));
		assertEquals(240, fields.get("encTracks").length());

		// a wrong check byte, a payload of zeros, the reader's error reply
		byte[] zeros = new byte[173];
		zeros[0] = zeros[172] = 0x42;
		assertEquals(DecodeResult.DECODE_CRC_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(ReaderStandIn.cardFrame("4556737586899855", "2812", "WANG", true))));
		assertEquals(DecodeResult.DECODE_SWIPE_FAIL, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(zeros)));
		assertTrue(ResponseParser.isErrorResponse(ResponseParser.unwrapResponse(new byte[] { (byte) 0xf0, 0 })));
	}

	@Test
	public void audioSegmentReadsCleanAndCutOffFrames() {
		AudioSegment segment = new ReaderSettings().createSignal(null);
		short[] signal = ReaderStandIn.biphase(CARD, 44100);
		byte first = 0;
		boolean done = false;
		for (int i = 0; i < signal.length && !done; i++) {
			done = segment.feed(signal[i]);
			// the first byte shows while the rest is still coming
			if (first == 0 && segment.getDecodeState() == DecodeState.DATA && segment.isFrameReady())
				first = segment.getLastByte();
		}
		assertTrue(done);
		assertEquals(0x42, first);
		assertArrayEquals(CARD, segment.takeFrame());

		// cut off within byte 100: the whole bytes before it make a frame the parser turns away
		AudioSegment mit = new AudioSegment(16000);
		short[] cut = Arrays.copyOf(ReaderStandIn.biphase(CARD, 16000), (33 + 100 * 8 + 3) * 8);
		done = false;
		for (int i = 0; i < cut.length + 16000 && !done; i++)
			done = mit.feed(i < cut.length ? cut[i] : 0);
		assertTrue(done);
		byte[] frame = mit.takeFrame();
		assertArrayEquals(Arrays.copyOf(CARD, 100), frame);
		assertEquals(DecodeResult.DECODE_COMM_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(frame)));
	}

	@Test
	public void commandBuilderFramesReadBack() {
		HashMap<String, Object> settings = new HashMap<String, Object>();
		settings.put("audioLinkLayerSettings", new ReaderSettings());
		// the code, then the check byte over it
		assertArrayEquals(new byte[] { 0x02, 0x02 }, Arrays.copyOf(ReaderStandIn.commandBytes(CommandBuilder.buildCommand(CommandType.GET_KSN, settings)), 2));
		assertArrayEquals(new byte[] { 0x03, 0x03 }, Arrays.copyOf(ReaderStandIn.commandBytes(CommandBuilder.buildCommand(CommandType.ENABLE_SWIPE, settings)), 2));
		assertArrayEquals(new byte[] { 0x00, 0x00 }, Arrays.copyOf(ReaderStandIn.commandBytes(CommandBuilder.buildCommandBytes(CommandType.GET_DEVICE_INFO, settings)), 2));
		// what cannot be built is empty, which SwipeRecorder reports as a failure to start
		assertEquals(0, CommandBuilder.buildCommandBytes(CommandType.SET_KEY, settings).length);
	}
}
