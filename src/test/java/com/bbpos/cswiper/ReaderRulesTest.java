package com.bbpos.cswiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.cswiper.CSwiperController.DecodeResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderStandIn;

/**
 * The rules the reader jobs rest on that no job test takes: the replies ResponseParser turns away,
 * and a frame AudioSegment reads cut off at 16000 Hz.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
	private static final byte[] CARD = ReaderStandIn.cardFrame("4556737586899855", "2812", "WANG/XIAOMING", false);

	@Test
	public void responseParserTurnsAwayBadReplies() {
		// a wrong check byte, a payload of zeros, the reader's error reply
		byte[] zeros = new byte[173];
		zeros[0] = zeros[172] = 0x42;
		assertEquals(DecodeResult.DECODE_CRC_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(ReaderStandIn.cardFrame("4556737586899855", "2812", "WANG", true))));
		assertEquals(DecodeResult.DECODE_SWIPE_FAIL, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(zeros)));
		assertTrue(ResponseParser.isErrorResponse(ResponseParser.unwrapResponse(new byte[] { (byte) 0xf0, 0 })));
	}

	@Test
	public void audioSegmentReadsCutOffFrames() {
		// cut off within byte 100: the whole bytes before it make a frame the parser turns away
		AudioSegment mit = new AudioSegment(16000);
		short[] cut = Arrays.copyOf(ReaderStandIn.biphase(CARD, 16000), (33 + 100 * 8 + 3) * 8);
		boolean done = false;
		for (int i = 0; i < cut.length + 16000 && !done; i++)
			done = mit.feed(i < cut.length ? cut[i] : 0);
		assertTrue(done);
		byte[] frame = mit.takeFrame();
		assertArrayEquals(Arrays.copyOf(CARD, 100), frame);
		assertEquals(DecodeResult.DECODE_COMM_ERROR, ResponseParser.toDecodeResult(ResponseParser.unwrapResponse(frame)));
	}
}
