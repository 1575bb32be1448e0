/*
 * Reduces phone-model checks from DeviceQuirks to bit flags, computed once when the class loads,
 * and holds the reader variant as a mutable static.
 */
package com.bbpos.cswiper;

/**
 * Wait flags chosen from the phone model, and the reader variant.
 */
final class DeviceConfig {

	static final int EXTENDED_CARD_WAIT = 1;
	static final int LONG_WAIT = 2;
	static final int DOUBLE_WAIT = 4;

	private static final int flags = (DeviceQuirks.isSpecialDeviceModel() ? EXTENDED_CARD_WAIT : 0)
			| (DeviceQuirks.isZteN881E ? LONG_WAIT : 0)
			| (DeviceQuirks.isLenovoOrZteModel() || DeviceQuirks.isHtcT528wFamily ? DOUBLE_WAIT : 0);

	// 0 is the standard reader
	static int variant = 0;

	static boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	static boolean isVariant(int v) {
		// Variant 0 matches nothing, so even isVariant(0) is false.
		return variant != 0 && v == variant;
	}
}
