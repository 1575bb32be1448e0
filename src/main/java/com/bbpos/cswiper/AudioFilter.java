package com.bbpos.cswiper;

/**
 * A frame pattern for the LENGTH mode of AudioFrameDecoder.
 */
final class AudioFilter {
}
