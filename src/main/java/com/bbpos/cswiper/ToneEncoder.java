/*
 * Turns bytes into a sample buffer by choosing, for each bit, one of four fixed sample tables for
 * the given frequency and waveform, and separately builds a plain two-level tone of a given
 * duration. encodeFrame sizes the buffer, resets the shared STATE and sends padding, a 0x01
 * marker, the data, its checksum and trailing zeros through encodeByte. encodeByte splits each
 * byte into bits for encodeBit, which picks the next table index from the previous bit and the
 * last index kept in STATE. appendPattern copies that table into the buffer with each value
 * doubled. generateTone uses neither STATE nor the tables.
 */
package com.bbpos.cswiper;

import java.io.ByteArrayOutputStream;

final class ToneEncoder {
    /**
     * Shared zero-length result from generateTone for a non-positive duration or a failed write,
     * so callers may get the same instance each time.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Two-byte pairs for generateTone: IN_PHASE alternates ZERO_PAIR and ONE_PAIR, so both bytes
     * of a pair match, while ANTI_PHASE alternates ANTI_PAIR_A and ANTI_PAIR_B, so the two bytes
     * differ; 255 becomes byte 0xff when cast.
     */
    private static final char[] ZERO_PAIR = new char[]{0, 0};
    private static final char[] ONE_PAIR = new char[]{255, 255};
    private static final char[] ANTI_PAIR_A = new char[]{0, 255};
    private static final char[] ANTI_PAIR_B = new char[]{255, 0};

    /**
     * Fallback tables for any frequency appendPattern does not match, and for 2940 with SINE; each
     * has 15 entries, and the suffix is the entry index 0 to 3 passed to appendPattern.
     */
    private static final byte[] DEFAULT_PATTERN_0 = new byte[]{
            (byte) 0x80, 0x4b, 0x20, 0x06, 0x00, 0x11, 0x34, 0x65, (byte) 0x9a, (byte) 0xcb,
            (byte) 0xee, (byte) 0xff, (byte) 0xf9, (byte) 0xdf, (byte) 0xb4,
    };
    private static final byte[] DEFAULT_PATTERN_1 = new byte[]{
            (byte) 0x80, (byte) 0xb4, (byte) 0xdf, (byte) 0xf9, (byte) 0xff, (byte) 0xee,
            (byte) 0xcb, (byte) 0x9a, 0x65, 0x34, 0x11, 0x00, 0x06, 0x20, 0x4b,
    };
    private static final byte[] DEFAULT_PATTERN_2 = new byte[]{
            (byte) 0x80, 0x65, 0x4b, 0x34, 0x20, 0x11, 0x06, 0x00, 0x00,
            0x06, 0x11, 0x20, 0x34, 0x4b, 0x65,
    };
    private static final byte[] DEFAULT_PATTERN_3 = new byte[]{
            (byte) 0x80, (byte) 0x9a, (byte) 0xb4, (byte) 0xcb, (byte) 0xdf, (byte) 0xee,
            (byte) 0xf9, (byte) 0xff, (byte) 0xff, (byte) 0xf9, (byte) 0xee, (byte) 0xdf,
            (byte) 0xcb, (byte) 0xb4, (byte) 0x9a
    };

    /**
     * Used only for 2940 with SQUARE; 15 entries each, equal to 44100 / 2940, so encodeFrame's
     * sizing matches the bytes written per bit.
     */
    private static final byte[] SQUARE_2940_PATTERN_0 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff
    };
    private static final byte[] SQUARE_2940_PATTERN_1 = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00
    };
    private static final byte[] SQUARE_2940_PATTERN_2 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00
    };
    private static final byte[] SQUARE_2940_PATTERN_3 = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff
    };

    /**
     * The 4009 tables have 11 entries; 44100 / 4009 is about 11.0002, so encodeFrame reserves
     * slightly more than 22 bytes per bit.
     */
    private static final byte[] SINE_4009_PATTERN_0 = new byte[]{
            (byte) 0x80, 0x3a, 0x0b, 0x01, 0x1f, 0x5b, (byte) 0xa4, (byte) 0xe0,
            (byte) 0xfe, (byte) 0xf4, (byte) 0xc5
    };
    private static final byte[] SINE_4009_PATTERN_1 = new byte[]{
            (byte) 0x80, (byte) 0xc5, (byte) 0xf4, (byte) 0xfe, (byte) 0xe0, (byte) 0xa4,
            0x5b, 0x1f, 0x01, 0x0b, 0x3a
    };
    private static final byte[] SINE_4009_PATTERN_2 = new byte[]{
            (byte) 0x80, 0x5b, 0x3a, 0x1f, 0x0b, 0x01, 0x01, 0x0b,
            0x1f, 0x3a, 0x5b
    };
    private static final byte[] SINE_4009_PATTERN_3 = new byte[]{
            (byte) 0x80, (byte) 0xa4, (byte) 0xc5, (byte) 0xe0, (byte) 0xf4, (byte) 0xfe,
            (byte) 0xfe, (byte) 0xf4, (byte) 0xe0, (byte) 0xc5, (byte) 0xa4
    };

    private static final byte[] SQUARE_4009_PATTERN_0 = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00
    };
    private static final byte[] SQUARE_4009_PATTERN_1 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff
    };
    private static final byte[] SQUARE_4009_PATTERN_2 = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff
    };
    private static final byte[] SQUARE_4009_PATTERN_3 = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00
    };

    /**
     * The 11025 tables have 4 entries, equal to 44100 / 11025.
     */
    private static final byte[] SINE_11025_PATTERN_0 = new byte[]{
            (byte) 0x80, 0x00, (byte) 0x80, (byte) 0xff
    };
    private static final byte[] SINE_11025_PATTERN_1 = new byte[]{
            (byte) 0x80, (byte) 0xff, (byte) 0x80, 0x00
    };
    private static final byte[] SINE_11025_PATTERN_2 = new byte[]{
            (byte) 0x80, 0x26, 0x00, 0x26
    };
    private static final byte[] SINE_11025_PATTERN_3 = new byte[]{
            (byte) 0x80, (byte) 0xda, (byte) 0xff, (byte) 0xda
    };

    private static final byte[] SQUARE_11025_PATTERN_0 = new byte[]{
            0x00, 0x00, (byte) 0xff, (byte) 0xff
    };
    private static final byte[] SQUARE_11025_PATTERN_1 = new byte[]{
            (byte) 0xff, (byte) 0xff, 0x00, 0x00
    };
    private static final byte[] SQUARE_11025_PATTERN_2 = new byte[]{
            0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SQUARE_11025_PATTERN_3 = new byte[]{
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
    };

    // [0]: previous bit, [1]: index of the last pattern written
    private static byte[] STATE = new byte[2];

    /**
     * Used for 14700 whatever the waveform; 3 entries, equal to 44100 / 14700.
     */
    private static final byte[] TONE_14700_PATTERN_0 = new byte[]{
            (byte) 0x80, 0x00, (byte) 0xff
    };
    private static final byte[] TONE_14700_PATTERN_1 = new byte[]{
            (byte) 0x80, (byte) 0xff, 0x00
    };
    private static final byte[] TONE_14700_PATTERN_2 = new byte[]{
            (byte) 0x80, 0x00, 0x00
    };
    private static final byte[] TONE_14700_PATTERN_3 = new byte[]{
            (byte) 0x80, (byte) 0xff, (byte) 0xff
    };

    /**
     * Chooses which sample pairs generateTone alternates between.
     */
    enum PhaseMode {
        IN_PHASE, ANTI_PHASE
    }

    /**
     * Chooses the table set in appendPattern for 2940, 4009 and 11025; other frequencies ignore
     * it.
     */
    enum Waveform {
        SINE, SQUARE
    }

    /**
     * Writes count = duration * 44100 two-byte pairs, switching between the front and back pair
     * each time the rounded value of i * frequency / 22.05 changes parity, so the output length is
     * always 2 * count bytes.
     */
    static byte[] generateTone(double duration, PhaseMode phaseMode, int frequency) {
        if (duration <= 0) {
            return EMPTY_BYTES;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The try is needed because write(byte[]) is inherited from OutputStream and declares
        // IOException; any exception returns EMPTY_BYTES, never partial output.
        try {
            char[] front = phaseMode == PhaseMode.IN_PHASE ? ZERO_PAIR : ANTI_PAIR_A;
            char[] back = phaseMode == PhaseMode.IN_PHASE ? ONE_PAIR : ANTI_PAIR_B;

            byte[] frontBytes = new byte[2];
            byte[] backBytes = new byte[2];

            // Truncation can give zero: duration 0.00001 yields 0.441 and then 0, so the loop is
            // skipped and toByteArray returns a new empty array rather than EMPTY_BYTES.
            int count = (int) (duration * 44100.0);
            for (int i = 0; i < 2; i++) {
                frontBytes[i] = (byte) front[i];
                backBytes[i] = (byte) back[i];
            }

            int times = 0;
            double halfSamplesPerMillisecond = 22.05;
            // With frequency 0 this becomes infinite, every times is 0 and only front pairs are
            // written; with a negative frequency an odd negative times leaves remainder -1, so it
            // picks the back pair.
            double halfSamplesPerBit = halfSamplesPerMillisecond / frequency;
            for (int i = 0; i < count; i++) {
                // Example with frequency 1: i from 0 to 11 round to 0 (11 / 22.05 is about 0.499),
                // i = 12 rounds to 1, and i = 34 rounds to 2, so the first run is 12 front pairs
                // and the next is 22 back pairs.
                times = (int) Math.round(i / halfSamplesPerBit);
                if ((times % 2) == 0)
                    outputStream.write(frontBytes);
                else
                    outputStream.write(backBytes);
            }
        } catch (Exception e) {
            return EMPTY_BYTES;
        }
        return outputStream.toByteArray();
    }

    /**
     * Frame layout: preNum groups of 16 zero bytes, marker 0x01, data, checksum, extraBytes zero
     * bytes, then postNum groups of 16 zero bytes.
     */
    static byte[] encodeFrame(byte[] data, int frequency, boolean skip80, int preNum, int postNum,
                              Waveform waveform) {
        // Reset so each frame's first bit is judged against bit 0 and entry 0; without it the
        // first pattern would depend on how the previous frame ended.
        STATE[0] = 0;
        STATE[1] = 0;

        int paddingGroups = preNum + postNum;
        // Frequencies above 10000 get three trailing zero bytes after the checksum instead of one.
        int extraBytes = frequency > 10000 ? 3 : 1;
        // The count reserves one byte more than is written: marker, data, checksum and extra bytes
        // account for 8 + data.length * 8 + 8 + extraBytes * 8 bits, plus 128 for each padding
        // group.
        int frameBits = (paddingGroups * 128 + 8 + 8 + (data.length + 1) * 8 + extraBytes * 8);
        // Example: 2 data bytes, preNum and postNum 1, frequency 4009 give frameBits 304, 11.0002
        // * 304 truncates to 3344, so the buffer is 6688 bytes. Frequency 0 makes the cast
        // saturate to Integer.MAX_VALUE, doubling it overflows to a negative size, and the array
        // creation throws.
        byte[] buffer = new byte[(int) (44100.0 / frequency * frameBits) * 2];

        int padPos = 0;

        for (int i = 0; i < preNum; i++) {
            for (int j = 0; j < 16; j++) {
                padPos = encodeByte(buffer, padPos, (byte) 0x00, frequency, false, waveform);
            }
        }

        // Marker byte between the leading padding and the data.
        padPos = encodeByte(buffer, padPos, (byte) 0x01, frequency, false, waveform);

        for (int i = 0; i < data.length; i++) {
            padPos = encodeByte(buffer, padPos, data[i], frequency, false, waveform);
        }

        // The checksum covers every data byte but not the marker or padding.
        byte checksum = Checksum.compute(data, 0, data.length);
        padPos = encodeByte(buffer, padPos, checksum, frequency, false, waveform);

        for (int i = 0; i < extraBytes; i++) {
            padPos = encodeByte(buffer, padPos, (byte) 0x00, frequency, false, waveform);
        }

        for (int i = 0; i < postNum; i++) {
            for (int j = 0; j < 16; j++) {
                padPos = encodeByte(buffer, padPos, (byte) 0x00, frequency, false, waveform);
            }
        }

        // Everything after the last written pattern, including room left by patterns appendPattern
        // skipped, becomes 0x80. In the 4009 example, 296 bits * 22 bytes = 6512 are written and
        // 176 are filled.
        for (int i = padPos; i < buffer.length; i++) {
            buffer[i] = (byte) 0x80;
        }

        return buffer;
    }

    /**
     * Emits the eight bits most significant first and returns the position after the last pattern
     * written.
     */
    private static int encodeByte(byte[] buffer, int padPos, byte dataByte, int frequency,
                                  boolean skip80, Waveform waveform) {
        char flag = 0x80;
        for (int i = 0; i < 8; i++) {
            // A negative byte is sign-extended to int, but the mask is never above 0x80, so only
            // the wanted bit survives; for 0x80 the result is 0x80 and the bit counts as 1.
            if ((dataByte & flag) > 0) {
                padPos = encodeBit(buffer, padPos, true, frequency, waveform);
            } else {
                padPos = encodeBit(buffer, padPos, false, frequency, waveform);
            }
            flag >>= 1;
        }
        return padPos;
    }

    /**
     * The next entry depends only on whether the bit differs from STATE[0] and on whether STATE[1]
     * is 1 or 2. A change gives 3 after 1 or 2 and 2 after 0 or 3, and a repeat gives 1 after 1 or
     * 2 and 0 after 0 or 3; the two outer branches mirror each other. Example: after reset, marker
     * 0x01 writes entry 0 seven times, then the final 1 bit writes entry 2, and a following 0 bit
     * writes entry 3.
     */
    private static int encodeBit(byte[] buffer, int padPos, boolean dataBit, int frequency,
                                 Waveform waveform) {
        if (dataBit) {// bit=1
            if (STATE[0] == 0) {// bit pre == 0
                if (STATE[1] == 0) {
                    padPos = appendPattern(buffer, padPos, 2, waveform, frequency);
                    STATE[1] = 2;
                } else if (STATE[1] == 1) {
                    padPos = appendPattern(buffer, padPos, 3, waveform, frequency);
                    STATE[1] = 3;
                } else if (STATE[1] == 2) {
                    padPos = appendPattern(buffer, padPos, 3, waveform, frequency);
                    STATE[1] = 3;
                } else {
                    padPos = appendPattern(buffer, padPos, 2, waveform, frequency);
                    STATE[1] = 2;
                }
            } else {// bit pre == 1
                if (STATE[1] == 0) {
                    padPos = appendPattern(buffer, padPos, 0, waveform, frequency);
                    STATE[1] = 0;
                } else if (STATE[1] == 1) {
                    padPos = appendPattern(buffer, padPos, 1, waveform, frequency);
                    STATE[1] = 1;
                } else if (STATE[1] == 2) {
                    padPos = appendPattern(buffer, padPos, 1, waveform, frequency);
                    STATE[1] = 1;
                } else {
                    padPos = appendPattern(buffer, padPos, 0, waveform, frequency);
                    STATE[1] = 0;
                }
            }
            // Recorded after the pattern is chosen so the next call compares against this bit,
            // even if appendPattern skipped writing.
            STATE[0] = 1;
        } else {// bit=0
            if (STATE[0] == 0) {// bit pre == 0
                if (STATE[1] == 0) {
                    padPos = appendPattern(buffer, padPos, 0, waveform, frequency);
                    STATE[1] = 0;
                } else if (STATE[1] == 1) {
                    padPos = appendPattern(buffer, padPos, 1, waveform, frequency);
                    STATE[1] = 1;
                } else if (STATE[1] == 2) {
                    padPos = appendPattern(buffer, padPos, 1, waveform, frequency);
                    STATE[1] = 1;
                } else {
                    padPos = appendPattern(buffer, padPos, 0, waveform, frequency);
                    STATE[1] = 0;
                }
            } else { // bit pre == 1
                if (STATE[1] == 0) {
                    padPos = appendPattern(buffer, padPos, 2, waveform, frequency);
                    STATE[1] = 2;
                } else if (STATE[1] == 1) {
                    padPos = appendPattern(buffer, padPos, 3, waveform, frequency);
                    STATE[1] = 3;
                } else if (STATE[1] == 2) {
                    padPos = appendPattern(buffer, padPos, 3, waveform, frequency);
                    STATE[1] = 3;
                } else {
                    padPos = appendPattern(buffer, padPos, 2, waveform, frequency);
                    STATE[1] = 2;
                }
            }
            STATE[0] = 0;
        }
        return padPos;
    }

    /**
     * Picks a table set by frequency and waveform, copies the chosen table with each value written
     * to two adjacent positions, and returns padPos advanced by twice the table length.
     */
    private static int appendPattern(byte[] buffer, int padPos, int entry, Waveform waveform,
                                     int frequency) {

        byte[] patternA = DEFAULT_PATTERN_0;
        byte[] patternB = DEFAULT_PATTERN_1;
        byte[] patternC = DEFAULT_PATTERN_2;
        byte[] patternD = DEFAULT_PATTERN_3;

        if (frequency == 2940) {
            if (waveform == Waveform.SQUARE) {
                patternA = SQUARE_2940_PATTERN_0;
                patternB = SQUARE_2940_PATTERN_1;
                patternC = SQUARE_2940_PATTERN_2;
                patternD = SQUARE_2940_PATTERN_3;
            }
        } else if (frequency == 4009) {
            if (waveform == Waveform.SINE) {
                patternA = SINE_4009_PATTERN_0;
                patternB = SINE_4009_PATTERN_1;
                patternC = SINE_4009_PATTERN_2;
                patternD = SINE_4009_PATTERN_3;
            } else if (waveform == Waveform.SQUARE) {
                patternA = SQUARE_4009_PATTERN_0;
                patternB = SQUARE_4009_PATTERN_1;
                patternC = SQUARE_4009_PATTERN_2;
                patternD = SQUARE_4009_PATTERN_3;
            }
        } else if (frequency == 11025) {
            if (waveform == Waveform.SINE) {
                patternA = SINE_11025_PATTERN_0;
                patternB = SINE_11025_PATTERN_1;
                patternC = SINE_11025_PATTERN_2;
                patternD = SINE_11025_PATTERN_3;
            } else if (waveform == Waveform.SQUARE) {
                patternA = SQUARE_11025_PATTERN_0;
                patternB = SQUARE_11025_PATTERN_1;
                patternC = SQUARE_11025_PATTERN_2;
                patternD = SQUARE_11025_PATTERN_3;
            }
        } else if (frequency == 14700) {
            patternA = TONE_14700_PATTERN_0;
            patternB = TONE_14700_PATTERN_1;
            patternC = TONE_14700_PATTERN_2;
            patternD = TONE_14700_PATTERN_3;
        }

        // All four tables in each set share one length, so patternA's length gives the step for
        // every entry.
        int cnt = patternA.length;
        int interval = patternA.length * 2;

        // If the whole pattern does not fit, nothing is written and padPos comes back unchanged.
        // Example: with 10 bytes left and interval 22 the call returns at once, and so would every
        // later call in the frame.
        if (padPos + interval - 1 >= buffer.length) {
            return padPos;
        }
        // Any entry other than 0, 1 or 2 uses patternD; encodeBit only passes 0 to 3.
        if (entry == 0) {
            for (int i = 0; i < cnt; i++) {
                buffer[padPos + 2 * i] = patternA[i];
                buffer[padPos + 2 * i + 1] = patternA[i];
            }
        } else if (entry == 1) {
            for (int i = 0; i < cnt; i++) {
                buffer[padPos + 2 * i] = patternB[i];
                buffer[padPos + 2 * i + 1] = patternB[i];
            }
        } else if (entry == 2) {
            for (int i = 0; i < cnt; i++) {
                buffer[padPos + 2 * i] = patternC[i];
                buffer[padPos + 2 * i + 1] = patternC[i];
            }
        } else {
            for (int i = 0; i < cnt; i++) {
                buffer[padPos + 2 * i] = patternD[i];
                buffer[padPos + 2 * i + 1] = patternD[i];
            }
        }
        return padPos + interval;
    }
}
