/*
 * Assembles demodulated audio bits into byte frames and keeps timing thresholds derived from the
 * number of samples per bit. A caller feeds bits through decodeBit and moves the decoder between
 * IDLE, PREAMBLE and DATA with setState, and bits fill currentBuffer most significant bit first. A
 * frame ends in one of two ways. In SILENCE mode it ends when setState goes from DATA to IDLE; in
 * LENGTH mode it ends when decodeBit has collected as many bytes as the frame's second byte
 * announces. The finished frame is held in the other of two buffers, flagged by frameReady, until
 * takeFrame copies it out or a new PREAMBLE clears the flag.
 */
package com.bbpos.cswiper;

final class AudioFrameDecoder {

    enum DecodeState {
        IDLE,
        PREAMBLE,
        DATA
    }

    // Contextual information about the current state of the decoder
    private boolean frameReady = false;
    private DecodeState state = DecodeState.IDLE;
    private byte[] bufferA = new byte[2048];
    private byte[] bufferB = new byte[2048];
    /**
     * Points to whichever of bufferA or bufferB receives bits; completedBuffer is the other one
     * once a frame is published, and null before the first.
     */
    private byte[] currentBuffer = bufferA;
    private byte[] completedBuffer = null;
    /**
     * Index of the byte being filled, held at most 2047 so writes stay inside the 2048-byte
     * buffers.
     */
    private int byteIndex = 0;
    private int frameLength = 0;
    /**
     * In LENGTH mode, the total frame size taken from the second byte; it stays 0 until four bytes
     * have arrived.
     */
    private int announcedLength = 0;
    private int dataOffset = 0;
    /**
     * Single set bit marking the position being written; it starts at the most significant bit and
     * becomes 0 after eight shifts.
     */
    private byte bitMask = (byte)0x80;
    /**
     * Copy of the frame's first byte, valid only once the second byte has begun.
     */
    private byte lastByte;
    private boolean lastByteValid;

    private AudioSegment.FrameMode frameMode;

    // Top-level assumptions made about the sampling rate of the data
    private int sampleRate;
    private int baudRate;
    private double samplesPerBit;

    /**
     * Fixed fractions and multiples of samplesPerBit set by computeThresholds; this class only
     * stores them for callers.
     */
    private double quarterBitPeriod;
    private double twoFifthsBitPeriod;
    private double threeFifthsBitPeriod;
    private double threeQuarterBitPeriod;
    private double fiveFourthsBitPeriod;
    private double nineFourthsBitPeriod;
    private double sevenFourthsBitPeriod;

    private double sixBitPeriod;

    private AudioFilter[] patterns;

    final DecodeState getState() {
        return state;
    }

    final AudioSegment.FrameMode getFrameMode() {
        return frameMode;
    }

    final double getSamplesPerBit() {
        return samplesPerBit;
    }
    final boolean isFrameReady() {
        return frameReady;
    }

    final int getBaudRate() {
        return baudRate;
    }

    final byte getLastByte() {
        return lastByte;
    }
    final boolean isLastByteValid() {
        return lastByteValid;
    }

    final double getQuarterBitPeriod() {
        return quarterBitPeriod;
    }
    final double getTwoFifthsBitPeriod() {
        return twoFifthsBitPeriod;
    }
    final double getThreeFifthsBitPeriod() {
        return threeFifthsBitPeriod;
    }
    final double getThreeQuarterBitPeriod() {
        return threeQuarterBitPeriod;
    }
    final double getFiveFourthsBitPeriod() {
        return fiveFourthsBitPeriod;
    }
    final double getSevenFourthsBitPeriod() {
        return sevenFourthsBitPeriod;
    }
    final double getNineFourthsBitPeriod() {
        return nineFourthsBitPeriod;
    }
    final double getSixBitPeriod() {
        return sixBitPeriod;
    }

    public AudioFrameDecoder(AudioSegment.FrameMode mode, int baudRate, int sampleRate, AudioFilter[] patterns) {
        this.patterns = patterns;
        frameMode = mode;
        // The rate 44100 is used unless the argument is exactly 16000, so any other sampleRate
        // argument is ignored. With baudRate 1000, for example, samplesPerBit is 44.1, or 16.0
        // when 16000 is passed.
        this.sampleRate = 44100;
        this.baudRate = baudRate;
        samplesPerBit = (double)this.sampleRate / (double)this.baudRate;
        // The thresholds depend on samplesPerBit, so they are recomputed whenever it changes.
        computeThresholds();

        if(sampleRate==16000){
            this.sampleRate = sampleRate;
            samplesPerBit = (double)sampleRate / (double)this.baudRate;
            computeThresholds();
        }

        reset();
    }

    /**
     * Returns to IDLE with freshly allocated buffers and cleared counters, dropping any frame not
     * yet taken; frameMode, rates and thresholds are kept.
     */
    final void reset() {
        state = DecodeState.IDLE;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        currentBuffer = bufferA;
        completedBuffer = null;
        byteIndex = 0;
        frameLength = 0;
        bitMask = (byte)0x80;
        frameReady = false;
        announcedLength = 0;
        dataOffset = 0;
        lastByte = (byte)0x00;
        lastByteValid = false;
    }

    /**
     * Writes one bit at the current position: 0 clears it, 1 sets it, and any other value leaves
     * the old content but still advances the position. In LENGTH mode with patterns present, each
     * completed byte is checked against the frame rules below; otherwise bytes accumulate until
     * setState ends the frame.
     */
    final void decodeBit(byte bit) {
        if (bit == (byte)0x00) {
                currentBuffer[byteIndex] &= ~bitMask;
        } else if (bit == (byte)0x01) {
                currentBuffer[byteIndex] |= bitMask;
        }
        // Shifting a byte right sign-extends, so the 0x7F mask is needed: 0x80 (-128) shifts to
        // 0xC0, and the mask turns that into 0x40. After 0x01 the result is 0, which marks a full
        // byte.
        bitMask = (byte)((bitMask >> 1) & 0x7F);

        // Remember the first byte of the frame once it is complete
        if (byteIndex < 2) {
            if (byteIndex == 0) {
                lastByte = (byte)0x00;
                lastByteValid = false;
            }
            else {
                lastByte = currentBuffer[0];
                lastByteValid = true;
            }
        }

        // A full byte has been written
        if (bitMask == (byte)0x00) {
            bitMask = (byte)0x80;
            // At the cap, later bytes overwrite the last slot instead of running past the buffer.
            if (byteIndex < 2047) {
                byteIndex++;
            }

            if (frameMode == AudioSegment.FrameMode.LENGTH
                    && patterns != null) {

                // Read as unsigned; currentBuffer[0] is always the frame's first byte, whichever
                // byte just finished.
                int byteValue = currentBuffer[0] & 0xFF;

                // After the first byte, decoding continues with dataOffset 0 only if that byte is
                // 0 and patterns has at least one entry. Anything else, including an empty array,
                // drops to IDLE, which restarts at index 0.
                if (byteIndex == 1) {

                    boolean anyMatchFound = false;

                    for (AudioFilter p : patterns) {

                        if (byteValue == 0) {
                            dataOffset = 0;

                            anyMatchFound = true;
                            break;
                        }
                    }

                    if (!anyMatchFound) {
                        setState(DecodeState.IDLE);
                    }
                    return;
                }
                else if (byteIndex == 4) {

                    // The frame is as long as its length byte says, plus the first byte, the
                    // length byte and the check byte, as ResponseParser counts a reply.
                    for (AudioFilter p : patterns) {

                        if (byteValue == 0) {
                            // Example: a second byte of 0x05 gives announcedLength 8, so with
                            // dataOffset 0 the frame ends when the eighth byte completes.
                            announcedLength = (currentBuffer[1] & 0xFF) + 3;
                            return;
                        }
                    }

                    return;
                }
                else if (byteIndex > 4 && byteIndex >= dataOffset + announcedLength) {
                    // setState resets the index and mask only if the state was not already IDLE;
                    // the lines below reset them again when the frame is published.
                    setState(DecodeState.IDLE);

                    // If an earlier frame is still waiting, this one is not published and the next
                    // frame overwrites its bytes.
                    if (!frameReady) {
                        // Swap buffers
                        if (currentBuffer == bufferA) {
                            currentBuffer = bufferB;
                            completedBuffer = bufferA;
                        }
                        else {
                            currentBuffer = bufferA;
                            completedBuffer = bufferB;
                        }
                        frameReady = true;
                        byteIndex = 0; // Should reset the index to 0
                        bitMask = (byte)0x80;
                        // frameLength, not byteIndex, decides how many bytes takeFrame copies.
                        frameLength = dataOffset + announcedLength;
                    }
                }
            }
        }
    }

    /**
     * Acts only on a real change of state. Entering IDLE restarts the byte position, and in
     * SILENCE mode a change from DATA to IDLE publishes the bytes collected so far. Entering
     * PREAMBLE clears any waiting frame and the length counters. Entering DATA clears the cached
     * first byte.
     */
    final void setState(DecodeState desiredState) {
        DecodeState previousState = state;

        if (desiredState != state) {
            state = desiredState;

            if (state == DecodeState.IDLE) {
                if (frameMode == AudioSegment.FrameMode.SILENCE) {
                    // Silence decode complete
                    if (previousState == DecodeState.DATA) {
                        if (!frameReady) {
                            // Swap buffers
                            if (currentBuffer == bufferA) {
                                currentBuffer = bufferB;
                                completedBuffer = bufferA;
                            } else {
                                currentBuffer = bufferA;
                                completedBuffer = bufferB;
                            }
                            frameReady = true;
                            // Only whole bytes count, and the bits of a partly written byte are
                            // dropped; for example, 43 bits in DATA give byteIndex 5 and a 5-byte
                            // frame.
                            frameLength = byteIndex;
                            byteIndex = 0; // Should reset the index to 0
                            bitMask = (byte) 0x80;
                        }
                    }
                }
                byteIndex = 0;
                bitMask = (byte)0x80;
            } else if (state == DecodeState.PREAMBLE) {
                // A frame not yet taken is discarded when a new preamble starts.
                frameReady = false;
                announcedLength = 0;
                dataOffset = 0;
                byteIndex = 0;
                bitMask = (byte)0x80;
            } else if (state == DecodeState.DATA) {
                // Clear the cached first byte
                lastByte = (byte)0x00;
                lastByteValid = false;
            }
        }
    }

    /**
     * Call only after isFrameReady() returns true, since completedBuffer is null before the first
     * frame. Returns a new array of frameLength bytes, so the result stays intact when the buffer
     * is reused. It also clears the ready flag so the next frame can be published.
     */
    final byte[] takeFrame() {
        byte[] result = new byte[frameLength];
        System.arraycopy(completedBuffer, 0, result, 0, frameLength);
        frameReady = false;
        lastByteValid = false;
        lastByte = (byte)0x00;

        return result;
    }

    /**
     * Example: with 16.0 samples per bit, the quarter period is 4.0 and the six-bit period is
     * 96.0.
     */
    private void computeThresholds() {
        quarterBitPeriod = 0.25 * samplesPerBit;
        twoFifthsBitPeriod = 0.4 * samplesPerBit;
        threeFifthsBitPeriod = 0.6 * samplesPerBit;
        threeQuarterBitPeriod = 0.75 * samplesPerBit;
        fiveFourthsBitPeriod = 1.25 * samplesPerBit;
        sevenFourthsBitPeriod = 1.75 * samplesPerBit;
        nineFourthsBitPeriod = 2.25 * samplesPerBit;
        sixBitPeriod = 6.0 * samplesPerBit;
    }
}
