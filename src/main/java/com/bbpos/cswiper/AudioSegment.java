/*
 * Turns a stream of 16-bit samples into the bytes of one biphase frame. feed sorts each sample as
 * above LEVEL, below it or in between, and counts the samples between sign changes. crossing sorts
 * each interval into a half or a whole bit, moves the shared AudioFrameDecoder from IDLE through
 * PREAMBLE to DATA, and hands it bit values. A long quiet stretch, or an interval that fits
 * neither range, ends the frame through endFrame, and takeFrame then returns what the decoder
 * gathered.
 */
package com.bbpos.cswiper;

import com.bbpos.cswiper.AudioFrameDecoder.DecodeState;

/**
 * Demodulates biphase at 2000 baud: the level changes at every bit boundary, and once more in
 * the middle of a 1. Leading 0 bits are the preamble, the first 1 is the start bit, then the bits
 * follow most significant first. Six bit periods without a change end the frame; the signal's
 * fall into silence counts as the last bit's closing change.
 */
public final class AudioSegment {

	enum FrameMode {
		SILENCE,
		LENGTH
	}

	enum EncryptionMode {
		NORMAL,
		DiffNew2K
	}

	// a sample must pass this level for the sign to change, so quiet noise makes no crossing
	private static final int LEVEL = 1000;

	private final AudioFrameDecoder decoder;
	/**
	 * The last level beyond LEVEL: 1, -1, or 0 before the first loud sample. Samples inside the
	 * band keep it, which gives the hysteresis.
	 */
	private int sign = 0;
	private int count = 0;
	/**
	 * The value of count at the most recent sample beyond LEVEL, so loud + 1 is the interval up to
	 * where the signal fell quiet.
	 */
	private int loud = 0;
	/**
	 * Data bits since the start bit, counted over the whole frame, not per byte.
	 */
	private int bits = 0;
	private boolean half = false;

	public AudioSegment(int sampleRate) {
		this(sampleRate, null);
	}

	AudioSegment(int sampleRate, AudioFilter[] patterns) {
		decoder = new AudioFrameDecoder(FrameMode.SILENCE, 2000, sampleRate, patterns);
	}

	/**
	 * Returns true when a frame of at least one byte is complete; takeFrame then returns it.
	 */
	public boolean feed(short sample) {
		count++;
		if (sample > LEVEL || sample < -LEVEL)
			loud = count;
		int s = sample > LEVEL ? 1 : sample < -LEVEL ? -1 : sign;
		if (s != sign) {
			sign = s;
			int interval = count;
			count = 0;
			loud = 0;
			return crossing(interval);
		}
		// Silence ends only a frame that has begun; in IDLE the counter just grows until the next
		// crossing.
		if (count > decoder.getSixBitPeriod() && decoder.getState() != DecodeState.IDLE) {
			if (decoder.getState() == DecodeState.DATA && crossing(loud + 1))
				return true;
			return endFrame();
		}
		return false;
	}

	public byte[] takeFrame() {
		return decoder.takeFrame();
	}

	final DecodeState getDecodeState() {
		return decoder.getState();
	}

	// the frame's first byte has arrived
	final boolean isFrameReady() {
		return decoder.isLastByteValid();
	}

	final byte getLastByte() {
		return decoder.getLastByte();
	}

	private boolean crossing(int interval) {
		// half a bit, or a whole bit
		boolean isHalf = interval >= decoder.getQuarterBitPeriod() && interval < decoder.getThreeQuarterBitPeriod();
		boolean isWhole = interval >= decoder.getThreeQuarterBitPeriod() && interval <= decoder.getFiveFourthsBitPeriod();
		DecodeState state = decoder.getState();
		if (state == DecodeState.IDLE) {
			if (isWhole) {
				decoder.setState(DecodeState.PREAMBLE);
			}
			half = false;
		} else if (state == DecodeState.PREAMBLE) {
			if (isHalf && half) {
				// start bit
				decoder.setState(DecodeState.DATA);
				bits = 0;
				half = false;
			} else if (isHalf) {
				half = true;
			} else if (isWhole) {
				half = false;
			} else {
				decoder.setState(DecodeState.IDLE);
			}
		} else if (isHalf && !half) {
			half = true;
		} else if (isHalf || (isWhole && !half)) {
			decoder.decodeBit(isHalf ? (byte) 1 : (byte) 0);
			bits++;
			half = false;
		} else {
			return endFrame();
		}
		return false;
	}

	private boolean endFrame() {
		boolean data = decoder.getState() == DecodeState.DATA;
		decoder.setState(DecodeState.IDLE);
		half = false;
		// Fewer than 8 data bits, such as a short burst of noise after the start bit, never
		// reports a frame.
		return data && bits >= 8 && decoder.isFrameReady();
	}
}
