/*
 * Parses the raw response packets from a card reader into byte arrays, strings and string maps.
 * unwrapResponse finds the packet's MessageType from its first byte and uses getPacketLength to
 * work out how long the packet must be. It checks the trailing checksum and decrypts format 0x60
 * and 0x65 payloads with DEVICE_KEY, which the static initializer builds. Any failure becomes a
 * one-byte code, which toDecodeResult maps to a DecodeResult. The is*Command predicates and the
 * parse/get methods then read the validated packet. For swipe formats, extractCardFields fills a
 * map from fixed per-format offset tables, hasRequiredFields checks the keys that format must
 * yield, and removeInvalidFields drops null, "-1" and empty-track entries.
 */
package com.bbpos.cswiper;

import android.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stateless helper: every member is static, and the only shared state is DEVICE_KEY, which is
 * written once during class initialization and only read afterwards.
 */
final class ResponseParser {

    /**
     * Builds the one-byte status results used by unwrapResponse. The int is narrowed to its low 8
     * bits, so 253 is stored as byte -3 and reads back as 0xFD once masked with 0xff, which is how
     * toDecodeResult compares it.
     */
    private static byte[] singleByte(int singleByte) {
        byte[] b = new byte[1];
        b[0] = (byte) singleByte;
        return b;
    }

    /**
     * Returns the total byte count the packet must have, including its trailing checksum, worked
     * out from the header. It returns -1 when the array is too short to hold the length field. The
     * array must not be empty, because data[0] is always read. Fixed-length formats take their
     * size from MessageType; the encrypted formats and the commands carry their length in the
     * header.
     */
    private static int getPacketLength(byte[] data) {
        if (MessageType.isFormatId(data[0] & 0xff)) {
            if ((data[0] & 0xff) == MessageType.FORMAT_ID_60.getCode()) {
                // Format 0x60 keeps a big-endian payload length in bytes 3 and 4, so at least five
                // bytes are needed before that length can be read.
                if (data.length < 5) return -1;
                int dataLen = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
                // The 8 covers the 7 header bytes that unwrapResponse copies in front of the
                // payload, plus the one checksum byte. Example: bytes 3 and 4 of 0x01 0x20 give
                // 288, so the total is 296.
                return (8 + dataLen);
            } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_65.getCode()) {
                // Format 0x65 has the same 7-byte header, but its length sits in bytes 5 and 6, so
                // seven bytes must be present.
                if (data.length < 7) return -1;
                int dataLen = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
                return (8 + dataLen);
            } else {
                // Any other format has a fixed size from the enum table; for example 0x34 gives
                // 174. A code missing from the table would give 0, which unwrapResponse rejects.
                return (MessageType.lengthOf(data[0] & 0xff));
            }
        } else {
            // Exchange-data responses have a two-byte length in bytes 2 and 3. If four bytes or
            // fewer have arrived, the method falls through to the generic one-byte rule below.
            if ((data[0] & 0xff) == MessageType.COMMAND_EXCHANGE_DATA.code) {
                if (data.length > 4) {
                    int dataLen = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                    // 5 = type byte + byte 1 + two length bytes + checksum. Example: length bytes
                    // 0x00 0x10 give 16 + 5 = 21.
                    return (5 + dataLen);
                }
            } else if (((data[0] & 0xff) == MessageType.COMMAND_GET_EPB.code)
                    || ((data[0] & 0xff) == MessageType.COMMAND_ENCRYPT_EXTERNAL_DATA.code)) {
                if (data.length > 2) {
                    // For EPB and external-encryption responses, a 0xFF in byte 1 means an
                    // extended form, whose length is in byte 2 instead. Example: byte 2 = 0x20
                    // gives 32 + 4 = 36.
                    if ((data[1] & 0xff) == 0xff) {
                        int dataLen = (data[2] & 0xff);
                        return (4 + dataLen);
                    }
                }
            }
            // Generic command rule: byte 1 is the payload length, and 3 adds the type byte, the
            // length byte and the checksum. Example: byte 1 = 0x0A gives 13.
            if (data.length > 2) {
                return ((data[1] & 0xff) + 3);
            } else {
                // Too few bytes to trust byte 1, so -1 tells unwrapResponse that the packet is
                // incomplete.
                return -1;
            }
        }
    }

    /**
     * Like the other predicates below, this reads only data[0], so the array must be non-empty; no
     * length or checksum check is made here.
     */
    static boolean isGetKsnCommand(byte[] data) {
        return (data[0] & 0xff) == MessageType.COMMAND_GET_KSN.getCode();
    }

    static boolean isAckCommand(byte[] data) {
        return (data[0] & 0xff) == MessageType.COMMAND_ACK.getCode();
    }

    static boolean isExchangeDataCommand(byte[] data) {
        return (data[0] & 0xff) == MessageType.COMMAND_EXCHANGE_DATA.getCode();
    }

    /**
     * Single and batch APDU responses share one layout, which is why getApduData accepts either
     * code too.
     */
    static boolean isExchangeApduCommand(byte[] data) {
        return ((data[0] & 0xff) == MessageType.COMMAND_EXCHANGE_APDU.getCode())
                || ((data[0] & 0xff) == MessageType.COMMAND_BATCH_EXCHANGE_APDU.getCode());
    }

    static boolean isGetPinCommand(byte[] data) {
        return (data[0] & 0xff) == MessageType.COMMAND_GET_PIN.getCode();
    }

    static boolean isGetEpbCommand(byte[] data) {
        return (data[0] & 0xff) == MessageType.COMMAND_GET_EPB.getCode();
    }

    /**
     * Only 0x51 and 0x66 are treated as partial-track formats; they are also the only formats for
     * which extractCardFields fills "partialTrack".
     */
    static boolean isPartialTrackFormat(byte[] data) {
        return (data[0] & 0xff) == MessageType.FORMAT_ID_51.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_66.getCode();
    }

    /**
     * Reads a fixed offset, so the array must hold at least 111 bytes or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    static boolean isSettingsFlagSet(byte[] data) {
        return (data[110] == 0x01);
    }

    /**
     * 0xF0 matches both a raw device error packet and the one-byte result that unwrapResponse
     * returns for it.
     */
    static boolean isErrorResponse(byte[] data) {
        return (data[0] & 0xff) == 0xf0;
    }

    /**
     * 0xFF matches a raw fail packet and also the code unwrapResponse returns for a swipe whose
     * payload is all zeros.
     */
    private static boolean isFailResponse(byte[] data) {
        return (data[0] & 0xff) == 0xff;
    }

    /**
     * Returned for null input. Its length is zero, so toDecodeResult maps it to
     * DECODE_UNKNOWN_ERROR.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Validates one received packet. It returns one of four things: a copy trimmed to the packet
     * length, a rebuilt packet holding decrypted plaintext, 0xFF for an all-zero payload or a fail
     * packet, 0xF0 for an error packet, 0xFE for a checksum mismatch, or 0xFD for anything else.
     * "Anything else" covers an unknown type, a short packet, a non-zero encryption status and a
     * failed inner checksum. Bytes beyond the computed packet length are ignored.
     */
    static byte[] unwrapResponse(byte[] data) {
        if (data == null) return EMPTY_BYTES;

        byte[] decryptedData = null;

        byte[] deviceKey = DEVICE_KEY;

        // Set only when a known type arrived in full but its checksum failed. It is checked after
        // the error and fail tests; since 0xF0 and 0xFF are not MessageType codes, those tests
        // never overlap with it.
        boolean shouldReturnCRCError = false;
        if (data.length > 0) {
            // Codes in MessageType are distinct, so at most one pass through this loop reaches the
            // length and checksum logic.
            for (MessageType mt : MessageType.values()) {
                if ((data[0] & 0xff) == mt.getCode()) {
                    int packetLength = getPacketLength(data);
                    // A non-positive length means the header could not be read. A shorter array
                    // means the packet is incomplete. Both skip to the fallbacks and normally end
                    // as 0xFD.
                    if (packetLength > 0 && data.length >= packetLength) {

                        // Checksum.packetChecksum is run over the packet up to its last byte, and
                        // the result is compared with that last byte.
                        byte calculatedCrc = Checksum.packetChecksum(data, 0, packetLength - 1);

                        if (calculatedCrc == data[packetLength - 1]) {

                            if (((data[0] & 0xff) == MessageType.FORMAT_ID_60
                                    .getCode()) ||
                                    ((data[0] & 0xff) == MessageType.FORMAT_ID_65
                                            .getCode())) {
                                // A non-zero byte 1 in an encrypted format is reported as a comm
                                // error (0xFD) without attempting decryption.
                                byte encStatus = data[1];

                                if (encStatus != 0) {
                                    decryptedData = singleByte(253);
                                } else {
                                    // Both encrypted formats use a 7-byte header; they differ only
                                    // in where the payload length is stored.
                                    byte headerTagLength = 0;

                                    int dataLen = 0;

                                    if (((data[0] & 0xff) == MessageType.FORMAT_ID_60
                                            .getCode())) {
                                        headerTagLength = 7;
                                        dataLen = ((data[3] & 0xff) << 8)
                                                | (data[4] & 0xff);
                                    } else if (((data[0] & 0xff) == MessageType.FORMAT_ID_65
                                            .getCode())) {
                                        headerTagLength = 7;
                                        dataLen = ((data[5] & 0xff) << 8)
                                                | (data[6] & 0xff);
                                    }

                                    // The ciphertext is exactly dataLen bytes, starting right
                                    // after the header at index 7.
                                    byte[] encryptedTagData = new byte[dataLen];
                                    System.arraycopy(data, headerTagLength,
                                            encryptedTagData, 0,
                                            encryptedTagData.length);

                                    // Decrypts with the key built in the static initializer; the
                                    // same key serves both encrypted formats.
                                    byte[] decryptedTlvData = ReaderSettings
                                            .desDecrypt(deviceKey,
                                                    encryptedTagData);

                                    // The plaintext carries its own checksum in its last byte. A
                                    // mismatch gives 0xFD rather than 0xFE, so a wrong key or
                                    // corrupt ciphertext shows up as a comm error, not a CRC
                                    // error.
                                    byte crc = Checksum.packetChecksum(decryptedTlvData, 0,
                                            decryptedTlvData.length - 1);
                                    byte actualCRC = decryptedTlvData[decryptedTlvData.length - 1];

                                    if (crc != actualCRC) {
                                        decryptedData = singleByte(253);
                                    } else {

                                        // The rebuilt packet is 7 + dataLen + 1 bytes, the same
                                        // size as packetLength. It keeps the original header, so
                                        // extractCardFields and extractTlvFields find the
                                        // plaintext at index 7, exactly where the ciphertext was.
                                        // Example: dataLen 288 gives 296 bytes.
                                        byte[] fullDecryptedData = new byte[headerTagLength
                                                + dataLen + 1];

                                        System.arraycopy(data, 0,
                                                fullDecryptedData, 0,
                                                headerTagLength);
                                        System.arraycopy(decryptedTlvData, 0,
                                                fullDecryptedData,
                                                headerTagLength,
                                                decryptedTlvData.length);

                                        decryptedData = fullDecryptedData;

                                    }
                                }
                            } else {
                                // Unencrypted packets are copied at exactly packetLength, which
                                // drops any trailing bytes that came with the buffer.
                                decryptedData = new byte[packetLength];
                                System.arraycopy(data, 0, decryptedData, 0,
                                        decryptedData.length);
                            }

                            // The hex text drops its first and last byte (two hex characters
                            // each): the type byte and the checksum. Example: packet 34 00 00 7F
                            // becomes "3400007F" and then "0000".
                            String dataStr = ReaderSettings
                                    .bytesToHex(decryptedData);
                            // A one-byte status result such as 0xFD gives just two hex characters.
                            // It is left unstripped, cannot match the all-zero test and is
                            // returned as is.
                            if (dataStr.length() > 2) {
                                dataStr = dataStr.substring(2, dataStr.length() - 2);
                            }

                            // a payload of only zeros counts as a failed swipe
                            String pattern = "0{" + dataStr.length() + "}";

                            // The regex asks for exactly as many zeros as there are characters.
                            // "0000" matches "0{4}", so a packet with an all-zero body becomes
                            // 0xFF.
                            if (Pattern.matches(pattern, dataStr)) {
                                return singleByte(255);
                            }
                            return decryptedData;
                        }
                        // The loop keeps running, but no other type can match, so control moves on
                        // to the fallbacks.
                        shouldReturnCRCError = true;
                    }
                }
            }

            // Reached only when the packet was not returned above: its first byte is not a
            // MessageType, or a known packet was short or failed its checksum.
            if (isErrorResponse(data)) {
                return singleByte(240);
            }
            if (isFailResponse(data)) {
                return singleByte(255);
            }
        }

        // A checksum failure outranks the generic comm error, but only once the error and fail
        // tests have not matched.
        if (shouldReturnCRCError) {
            return singleByte(254);
        }
        // Covers an unknown first byte, an empty array and a truncated packet of a known type.
        return singleByte(253);
    }

    /**
     * Turns the one-byte codes from unwrapResponse into DecodeResult values: {0xFF} gives
     * DECODE_SWIPE_FAIL, {0xFE} gives DECODE_CRC_ERROR and {0xFD} gives DECODE_COMM_ERROR.
     * Everything else gives DECODE_UNKNOWN_ERROR, including the 0xF0 error code, a full valid
     * packet, null and an empty array, so the result only means something for failure codes.
     */
    static CSwiperController.DecodeResult toDecodeResult(byte[] data) {
        if (data != null && data.length != 0) {
            if (isFailResponse(data)) {
                return CSwiperController.DecodeResult.DECODE_SWIPE_FAIL;
            } else if ((data[0] & 0xff) == 0xfe) {
                return CSwiperController.DecodeResult.DECODE_CRC_ERROR;
            } else if ((data[0] & 0xff) == 0xfd) {
                return CSwiperController.DecodeResult.DECODE_COMM_ERROR;
            } else {
                return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
            }
        } else {
            return CSwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
    }

    /**
     * Reads byte 2 without a bounds check, the same byte getCommandSub reads.
     */
    static int getSubCode(byte[] data) {
        return (data[2] & 0xff);
    }

    /**
     * Reads byte 3 without a bounds check, the same byte getCommandStatus reads.
     */
    static int getStatusByte(byte[] data) {
        return (data[3] & 0xff);
    }

    /**
     * Decodes a device-info response. Byte 1 is the info version and decides which optional fields
     * follow: three version bytes, then the format byte, then a product ID from version 4 on, then
     * 5 settings bytes from version 5 on. Arrays under 7 bytes give null. The map always holds all
     * four keys, and "firmwareSettings" is null below version 5 or when the bytes are missing.
     */
    static HashMap<String, String> parseFirmwareInfo(byte[] data) {
        if (data.length < 7) {
            return null;
        }

        int currIndex = 2;

        // decides which optional fields follow the format ID
        final byte infoVersion = data[1];
        // The version bytes are not masked, so a byte of 0x80 or above shows as a negative number
        // in the dotted string, for example "1.-2.3".
        final int firmwareVersionMajor = data[currIndex++];
        final int firmwareVersioMinor = data[currIndex++];
        final int firmwareVersionPatch = data[currIndex++];

        String firmwareVersion = Integer.toString(firmwareVersionMajor)
                + "." + Integer.toString(firmwareVersioMinor) + "."
                + Integer.toString(firmwareVersionPatch);
        // Adding 0x100 forces three hex digits so that substring(1) leaves a zero-padded pair.
        // Example: 0x05 becomes "105" and then "05".
        String formatID = Integer.toString((data[currIndex++] & 0xff) + 0x100, 16)
                .substring(1);

        // A default of "0" is used when the info version is below 4 and no product byte is sent.
        String productID = "0";
        if (infoVersion >= 4) {
            // The product ID is also signed, and it is read at index 6, which the 7-byte minimum
            // guarantees.
            productID = Integer.toString(data[currIndex++]);
        }

        String firmwareSettings = null;
        if (infoVersion >= 5) {
            // The settings start at index 7, so at least 12 bytes are needed; otherwise
            // extractHexField returns null.
            firmwareSettings = extractHexField(data, currIndex, 5);
        }

        HashMap<String, String> collectedTags = new HashMap<String, String>();
        collectedTags.put("firmwareVersion", firmwareVersion);
        collectedTags.put("formatID", formatID);
        collectedTags.put("productID", productID);
        collectedTags.put("firmwareSettings", firmwareSettings);
        return collectedTags;
    }

    /**
     * Reads a big-endian millivolt value from bytes 2 and 3 and converts it to volts. Example:
     * 0x0F 0xA0 is 4000 mV, giving 4.0. Returns -1.0 when fewer than 4 bytes are present.
     */
    static double getBatteryVoltage(byte[] data) {
        if (4 <= data.length) {
            int voltageByteLSB = data[3] & 0xff;
            int voltageByteMSB = data[2] & 0xff;

            int batteryVoltageInMillivolt = (voltageByteMSB << 8)
                    | voltageByteLSB;
            return batteryVoltageInMillivolt / 1000.0;
        }
        return -1.0;
    }

    static int getCommandSub(byte[] data) {
        return (data[2] & 0xff);
    }

    static int getCommandStatus(byte[] data) {
        return (data[3] & 0xff);
    }

    /**
     * Decodes an exchange-data response. Bytes 2-3 hold a length L and bytes 4-5 a command-set ID;
     * L-3 payload bytes start at index 6, followed by a data checksum at index L+3. Example: L =
     * 10 puts the payload at indices 6..12 and the checksum at 13, while index 14 holds the packet
     * checksum. Returns null for another type or a mismatch. The map holds an Integer and a hex
     * String, in the shape parseTlvData expects.
     */
    static HashMap<String, Object> parseCmdSetData(byte[] data) {

        if ((data[0] & 0xff) == MessageType.COMMAND_EXCHANGE_DATA.getCode()) {
            int dataLen = ((data[2] & 0xff) << 8) | (data[3] & 0xff);

            int checksumRecv = (data[5 + dataLen - 2] & 0xff);
            // Checksum.dataChecksum returns an int that is compared with the unsigned received
            // byte; it covers only the payload, not the ID bytes.
            int checksumCalc = Checksum.dataChecksum(data, 6, dataLen - 3);

            if (checksumRecv == checksumCalc) {

                int cmdSetID = ((data[4] & 0xff) << 8) | (data[5] & 0xff);

                String cmdData = ReaderSettings.bytesToHexRange(data, 6, dataLen - 3);

                HashMap<String, Object> rtn = new HashMap<String, Object>();
                rtn.put("cmdSetID", cmdSetID);
                rtn.put("data", cmdData);
                return rtn;
            }
        }

        return null;
    }

    /**
     * Byte 1 gives the APDU response length in bytes, and that many bytes from index 2 are
     * returned as hex. Other message types give null.
     */
    static String getApduData(byte[] data) {
        String rtn = null;
        if ((data[0] & 0xff) == MessageType.COMMAND_EXCHANGE_APDU.getCode() || (data[0] & 0xff)
                == MessageType.COMMAND_BATCH_EXCHANGE_APDU.getCode()) {
            int apduResponseLength = data[1] & 0xff;
            rtn = ReaderSettings.bytesToHexRange(data, 2, apduResponseLength);
        }
        return rtn;
    }

    /**
     * Byte 1 normally sets how many KSN bytes, starting at index 2, are converted to hex. Other
     * message types give null.
     */
    static String getKsnData(byte[] data) {
        String rtn = null;
        if ((data[0] & 0xff) == MessageType.COMMAND_GET_KSN.getCode()) {
            int ksnLength = data[1] & 0xff;
            // limit hex ksn length to 8
            if (DeviceConfig.isVariant(DeviceConfig.variant)) ksnLength = 8;
            rtn = ReaderSettings.bytesToHexRange(data, 2, ksnLength);
        }
        return rtn;
    }

    /**
     * Decodes an external-encryption response in one of three layouts chosen by byte 1. A value of
     * 24 means an 8-byte random number at 2 and 16 encrypted bytes at 10. Any other value except
     * 0xFF means a 16-byte KSN at 2, a 16-byte working key at 18, and the remaining length-32
     * bytes at 34. 0xFF selects the extended form handled below. Returns null for another type, or
     * when the extended form has bit 7 clear.
     */
    static HashMap<String, String> parseExternalData(byte[] data) {
        if ((data[0] & 0xff) == MessageType.COMMAND_ENCRYPT_EXTERNAL_DATA.getCode()) {
            int dataLength = data[1] & 0xff;

            HashMap<String, String> collectedTags = new HashMap<String, String>();

            if (dataLength != 0xff) {
                if (dataLength == 24) {
                    collectedTags.put("randomNumber", ReaderSettings.bytesToHexRange(data, 2, 8));
                    collectedTags.put("encData", ReaderSettings.bytesToHexRange(data, 10, 16));
                    return collectedTags;
                }
                collectedTags.put("ksn", ReaderSettings.bytesToHexRange(data, 2, 16));
                collectedTags.put("encWorkingKey", ReaderSettings.bytesToHexRange(data, 18, 16));
                // Example: a length byte of 48 leaves 48 - 32 = 16 bytes of encrypted data,
                // starting at index 34.
                collectedTags.put("encData", ReaderSettings.bytesToHexRange(data, 34, dataLength - 32));
                return collectedTags;
            }

            // In the extended form, byte 2 is the length the same way getPacketLength reads it,
            // and byte 3 is a status byte.
            int encDataLength = (data[2] & 0xff) - 1;
            int encStatus = data[3] & 0xff;

            byte encDataResult[] = new byte[encDataLength];

            System.arraycopy(data, 4, encDataResult, 0, encDataResult.length);

            // Bit 7 of the status marks encrypted data that is present. Byte 4 gives its length,
            // and the data follows from index 5.
            if (isBitSet(encStatus, 7)) {
                collectedTags.put("encData", ReaderSettings.bytesToHexRange(data, 5,
                        (data[4] & 0xff)));

                return collectedTags;
            }
        }
        return null;
    }

    /**
     * Reads the map built by parseCmdSetData, so the map must hold a non-null Integer "cmdSetID"
     * and a hex "data" string, or the unboxing and cast fail. Only command set 2 is decoded; any
     * other ID gives null.
     */
    static HashMap<String, String> parseTlvData(HashMap<String, Object> cmdSetInfo) {
        int cmdSetID = (Integer) cmdSetInfo.get("cmdSetID");
        String data = (String) cmdSetInfo.get("data");

        if (cmdSetID == 2) {
            HashMap<String, String> collectedTags = new HashMap<String, String>();
            byte[] encResult = ReaderSettings.hexToBytes(data);

            byte tag;
            int i, tlvLen;
            // Walks tag, length and value triples until the data ends or a 0xFF tag appears.
            // Example: 02 04 AA BB CC DD FF stores the four bytes AA BB CC DD as "randomNumber"
            // and then stops.
            for (i = 0; i < encResult.length; ) {
                tag = encResult[i++];
                if (tag == (byte) 0xFF) {
                    break;
                }

                // The length is read unsigned, so value lengths from 128 to 255 are not treated as
                // negative.
                tlvLen = encResult[i++] & 0xff;
                if (tag == 0x02) {
                    collectedTags.put("randomNumber", ReaderSettings.bytesToHexRange(
                            encResult, i, tlvLen));
                } else if (tag == 0x06) {
                    collectedTags.put("encData", ReaderSettings.bytesToHexRange(encResult,
                            i, tlvLen));
                } else if (tag == 0x07) {
                    collectedTags.put("mac", ReaderSettings.bytesToHexRange(encResult,
                            i, tlvLen));
                }
                // Unknown tags still advance by their length, so later tags stay aligned.
                i = i + tlvLen;
            }
            return collectedTags;
        }

        return null;
    }

    private static int getFormatId(byte[] data) {
        return data[0] & 0xff;
    }

    /**
     * Returns null for an empty array or a range that runs past the end. Example: offset 10 and
     * length 5 on a 14-byte array gives null. The null is then stored in the map, where
     * hasRequiredFields counts it as missing and removeInvalidFields drops it.
     */
    private static String extractHexField(byte[] data, int offset, int len) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + len > data.length) {
                return null;
            } else {
                return ReaderSettings.bytesToHexRange(data, offset, len);
            }
        }
    }

    /**
     * Same bounds rule as extractHexField, but the bytes are turned into characters by
     * ReaderSettings.bytesToStringRange.
     */
    private static String extractAsciiField(byte[] data, int offset, int len) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + len > data.length) {
                return null;
            } else {
                return ReaderSettings.bytesToStringRange(data, offset, len);
            }
        }
    }

    /**
     * Gives the format byte as two lower-case hex digits, using the same +0x100 trick as
     * parseFirmwareInfo. Example: 0x41 becomes "41". Codes 0x06 and 0x08 are reported as "36" and
     * "38".
     */
    private static String getFormatIdString(byte[] data) {
        String formatID = Integer.toString((data[0] & 0xff) + 0x100, 16).substring(1);
        if (formatID.equalsIgnoreCase("06")) {
            formatID = "36";
        } else if (formatID.equalsIgnoreCase("08")) {
            formatID = "38";
        }
        return formatID;
    }

    /**
     * Decodes a length-prefixed packed-BCD field. The byte at offset is the digit count n, and the
     * next ceil(n/2) bytes hold digits with the high nibble first. Example: 05 12 34 5F gives
     * "12345", and the trailing F nibble is never read. The whole maxLength window must fit in the
     * array, or the method returns null. A count of zero gives "".
     */
    private static String decodeBcdDigits(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                int realLength = data[offset] & 0xff;
                if (offset + (int) Math.ceil(realLength / (double) 2) > data.length) {
                    return null;
                } else {
                    String result = "";
                    int startIndex = offset + 1;
                    for (int i = 0; i < realLength; i++) {
                        // Even digit positions take the high nibble and odd positions the low
                        // nibble; both use byte startIndex + i/2.
                        if (i % 2 == 0) {
                            result = result
                                    + (char) (0x30 + ((data[startIndex + i / 2] & 0xf0) >> 4));
                        } else {
                            result = result + (char) (0x30 + (data[startIndex + i / 2] & 0xf));
                        }
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Builds a masked PAN. The first byte is the total digit count; encPanLen clear BCD bytes
     * follow (3 for a 6-byte field, 2 for a 5-byte field, else maxLength-1), then 2 BCD bytes
     * holding the last four digits. Hidden digits become 'X'. Example, 6-byte field with count 16
     * and bytes 41 11 11 22 33: "411111" + 6 X + "2233". A count below encPanLen+2 gives "".
     */
    private static String decodeMaskedPan(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                // The post-increment moves offset onto the first PAN byte, so the reads below are
                // relative to that byte.
                int realLength = data[offset++] & 0xff;

                int encPanLen = maxLength == 6 ? 3 : maxLength == 5 ? 2 : (maxLength - 1);
                if (realLength < (encPanLen) + 2) {
                    return "";
                } else {
                    String result = "";
                    for (int i = 0; i < encPanLen; i++) {
                        // 0xFF bytes are padding and are skipped, so a shorter leading part adds
                        // no digits for them.
                        if (data[offset + i] == (byte) 0xff) {
                            continue;
                        }
                        result = result
                                + (char) (0x30 + ((data[offset + i] & 0xf0) >> 4));
                        result = result + (char) (0x30 + (data[offset + i] & 0xf));
                    }

                    // The number of X characters is the count minus the clear leading digits minus
                    // the four trailing digits; for a count of 16 with 3 clear bytes that is
                    // 16-6-4 = 6. A zero or negative result adds none.
                    for (int i = 0; i < realLength - (encPanLen << 1) - 4; i++) {
                        result = result + 'X';
                    }

                    // The two bytes after the leading part always give four digits, even when the
                    // count would mean fewer hidden digits.
                    for (int i = 0; i < 2; i++) {
                        result = result + (char) (0x30 + ((data[offset + encPanLen + i] & 0xf0) >> 4));
                        result = result + (char) (0x30 + (data[offset + encPanLen + i] & 0xf));
                    }
                    return result;
                }
            }
        }
    }

    /**
     * Reads two BCD bytes in reverse order, second byte first. Example: bytes 12 25 give "2512".
     * An all-zero field gives "" instead of "0000". Format 0x60 swaps the halves again after this
     * call.
     */
    private static String decodeExpiryDate(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                String result = "";
                result = result
                        + (char) (0x30 + ((data[offset + 1] & 0xf0) >> 4));
                result = result + (char) (0x30 + (data[offset + 1] & 0xf));
                result = result + (char) (0x30 + ((data[offset] & 0xf0) >> 4));
                result = result + (char) (0x30 + (data[offset] & 0xf));
                if (result.equalsIgnoreCase("0000")) {
                    return "";
                }
                return result;
            }
        }
    }

    /**
     * Returns -1 when the index is out of range. Callers store it as "-1", which hasRequiredFields
     * treats as missing and removeInvalidFields deletes.
     */
    private static int readUnsignedByte(byte[] data, int index) {
        if (data == null || data.length == 0) {
            return -1;
        } else {
            if (index + 1 > data.length) {
                return -1;
            } else {
                return data[index] & 0xff;
            }
        }
    }

    /**
     * Returns the encrypted-track block as hex; by default the block is maxLength bytes. It relies
     * on data being the whole packet: data[0] must be the format byte, and the two bytes just
     * before offset must be the track-length bytes. If both lengths are 0xFF it returns null; a
     * single 0xFF counts as zero. The bounds check uses maxLength, not the recomputed size.
     */
    private static String decodeEncTracks(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {

                int bytes = maxLength;

                if ((data[0] & 0xff) == MessageType.FORMAT_ID_41.getCode()) {
                    // In format 0x41 these are the track 2 and track 3 length bytes, which
                    // extractCardFields reads right before the track block.
                    int encLength2 = data[offset - 2] & 0xff;
                    int encLength3 = data[offset - 1] & 0xff;

                    if (encLength2 == 0xFF && encLength3 == 0xFF) {
                        return null;
                    }
                    if (encLength2 == 0xFF) encLength2 = 0;
                    if (encLength3 == 0xFF) encLength3 = 0;
                    // Each length is rounded up to whole bytes; 4 is added and the sum is rounded
                    // up to a multiple of 8, written as +7 then /8 then <<3. Example: 37 and 0
                    // give 19 + 0 + 4 = 23, which becomes 24 bytes.
                    bytes =
                            ((encLength2 + 1) / 2)
                                    + ((encLength3 + 1) / 2)
                                    + 4 + 7;
                    bytes = ((bytes / 8) << 3); // shift left by 3 to perform multiply

                } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_43.getCode()) {
                    int encLength2 = data[offset - 2] & 0xff;
                    int encLength3 = data[offset - 1] & 0xff;

                    if (encLength2 == 0xFF && encLength3 == 0xFF) {
                        return null;
                    }
                    if (encLength2 == 0xFF) encLength2 = 0;
                    if (encLength3 == 0xFF) encLength3 = 0;
                    // For 0x43 the two lengths are added first and rounded up to bytes once.
                    // Example: 37 + 0 gives (37+1)/2 = 19, rounded up to 24 bytes.
                    bytes = (encLength2 + encLength3 + 1) / 2;
                    bytes = (((bytes + 7) / 8) << 3); // shift left by 3 to perform multiply
                }

                return ReaderSettings.bytesToHexRange(data, offset, bytes);
            }
        }
    }

    /**
     * Format 0x46 sends the track as character bytes: the hex text goes through
     * ReaderSettings.hexToString to become readable characters. Every other format returns plain
     * hex. The format test reads data[0], which is the format byte only when data is the whole
     * packet.
     */
    private static String decodeTrack2Data(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                if ((data[0] & 0xff) == MessageType.FORMAT_ID_46.getCode()) {
                    return ReaderSettings.hexToString(ReaderSettings.bytesToHexRange(data, offset, maxLength));
                }
                return ReaderSettings.bytesToHexRange(data, offset, maxLength);
            }
        }
    }

    /**
     * Same rule as decodeTrack2Data, applied to track 3.
     */
    private static String decodeTrack3Data(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                if ((data[0] & 0xff) == MessageType.FORMAT_ID_46.getCode()) {
                    return ReaderSettings.hexToString(ReaderSettings.bytesToHexRange(data, offset, maxLength));
                }
                return ReaderSettings.bytesToHexRange(data, offset, maxLength);
            }
        }
    }

    /**
     * Gives the first three hex digits of the field. Example: bytes 20 1F give "201F" and then
     * "201". Returns null when the field yields fewer than four hex digits, which happens whenever
     * maxLength is below 2.
     */
    private static String decodeServiceCode(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                String serviceCodeStr = extractHexField(data, offset, maxLength);
                if (serviceCodeStr == null || serviceCodeStr.length() < 4) {
                    return null;
                }
                return serviceCodeStr.substring(0, 3);
            }
        }
    }

    /**
     * Turns a fixed-width byte range into characters with ReaderSettings.bytesToStringRange,
     * without trimming padding.
     */
    private static String decodeRawField(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                return ReaderSettings.bytesToStringRange(data, offset, maxLength);
            }
        }
    }

    /**
     * Decodes the field as characters and cuts it at the first '^'. Example: "ABC^123" becomes
     * "ABC". A field with no '^' is returned whole, padding included.
     */
    private static String decodeCardholderName(byte[] data, int offset, int maxLength) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            if (offset + maxLength > data.length) {
                return null;
            } else {
                String cardholderName = decodeRawField(data, offset, maxLength);
                if (cardholderName == null) {
                    return null;
                } else {
                    int k = cardholderName.indexOf("^");
                    if (k != -1)
                        cardholderName = cardholderName.substring(0, k); // drop everything from '^' on
                    return cardholderName;
                }

            }
        }
    }

    /**
     * Bit 0 is the least significant. Passing a byte sign-extends it, but that changes only bits
     * above 7, so tests of bits 0 to 7 still work.
     */
    private static boolean isBitSet(int flag, int bit) {
        return (flag & (1 << bit)) != 0;
    }

    /**
     * Decodes format 0x65 after unwrapResponse has rebuilt it: bytes 5-6 give the plaintext length
     * and the TLV data starts at index 7. Each decoder gets the value's own length as its window,
     * so a 6-byte tag-1 value uses the 3-byte clear-prefix rule of decodeMaskedPan. A truncated
     * TLV throws, and extractCardFields then clears the whole map.
     */
    private static void extractTlvFields(byte[] data, HashMap<String, String> collectedTags) throws Exception {
        int dataLen = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
        byte[] tlvData = new byte[dataLen];
        System.arraycopy(data, 7, tlvData, 0, dataLen);
        collectedTags.put("formatID", getFormatIdString(data));

        byte tag;
        int len;
        int i;

        // Walks tag, length, value until the end or a 0xFF tag; tags above 11 are skipped by their
        // length.
        for (i = 0; i < tlvData.length; ) {
            tag = tlvData[i++];
            if (tag == (byte) 0xFF) {
                break;
            }
            len = tlvData[i++] & 0xff;

            // Tags 0, 3 and 4 advance the index but add no key to the map.
            if (tag == 0) {
                // tag not extracted
            } else if (tag == 1) {
                collectedTags.put("maskedPAN", decodeMaskedPan(tlvData, i, len));
            } else if (tag == 2) {
                collectedTags.put("pan", decodeBcdDigits(tlvData, i, len));
            } else if (tag == 3) {
                // tag not extracted
            } else if (tag == 4) {
                // tag not extracted
            } else if (tag == 5) {
                collectedTags.put("expiryDate", decodeExpiryDate(tlvData, i, len));
            } else if (tag == 6) {
                collectedTags.put("cardholderName", decodeCardholderName(tlvData, i, len));
            } else if (tag == 7) {
                collectedTags.put("serviceCode", decodeServiceCode(tlvData, i, len));
            } else if (tag == 8) {
                collectedTags.put("ksn", extractHexField(tlvData, i, len));
            } else if (tag == 9) {
                collectedTags.put("encTrack1", extractHexField(tlvData, i, len));
            } else if (tag == 10) {
                collectedTags.put("encTrack2", extractHexField(tlvData, i, len));
            } else if (tag == 11) {
                collectedTags.put("encTrack3", extractHexField(tlvData, i, len));
            }
            // Moves past the value so that the next tag byte is read.
            i = i + len;
        }
    }

    /**
     * Fills rtn according to the format byte. Most branches walk an idx array of field widths: i
     * adds up the widths so each decoder gets its field's start and width. The widths plus one
     * checksum byte match the MessageType length; for 0x34 that is 173 + 1 = 174. Formats not
     * listed leave rtn untouched. Any exception prints its stack trace and clears rtn, so a bad
     * packet gives an empty map.
     */
    static void extractCardFields(byte[] data, HashMap<String, String> rtn) {
        int formatID = 0;

        try {
            formatID = getFormatId(data);

            if (formatID == MessageType.FORMAT_ID_34.getCode()) {
                // Layout for 0x34: format, masked PAN (6), expiry (2), KSN (10), track 2 length,
                // track 3 length, encrypted tracks (152).
                int[] idx = {1, 6, 2, 10, 1, 1, 152};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
            } else if (formatID == MessageType.FORMAT_ID_36.getCode()) {
                // Layout for 0x36: the 26-byte cardholder field follows the expiry date, and the
                // length bytes are for tracks 1 and 2 instead of 2 and 3; the total is 167 + 1 =
                // 168.
                int[] idx = {1, 6, 2, 26, 10, 1, 1, 15 * 8};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_38.getCode()) {
                // 0x38 uses exactly the same layout as 0x36 and also adds up to 168.
                int[] idx = {1, 6, 2, 26, 10, 1, 1, 15 * 8};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_39.getCode()) {
                // The KSN width is 8 or 16 depending on DeviceConfig.isVariant, and every later
                // offset shifts with it.
                int ksnLen = DeviceConfig.isVariant(DeviceConfig.variant) ? 8 : 16;
                int[] idx = {1, 6, 2, 8, ksnLen, 1, 1, 80};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("randomNumber", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];

                if (!DeviceConfig.isVariant(DeviceConfig.variant)) {
                    rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
                } else {
                    // encrypted track size follows from the two track lengths unless both are 0xFF
                    int encTrackTotalBytesLen = idx[7];
                    // Same size rule as the 0x41 case in decodeEncTracks: each track rounded up to
                    // bytes, plus 4, rounded up to 8. The length bytes are at i-2 and i-1. When
                    // both are 0xFF, the fixed 80 is kept and decodeEncTracks returns null.
                    int encTrackTotalNibbleLen;
                    int encTrackNibbleLen2 = data[i - 2] & 0xff;
                    int encTrackNibbleLen3 = data[i - 1] & 0xff;
                    if (encTrackNibbleLen2 != 0xFF || encTrackNibbleLen3 != 0xFF) {
                        if (encTrackNibbleLen2 == 0xFF) encTrackNibbleLen2 = 0;
                        if (encTrackNibbleLen3 == 0xFF) encTrackNibbleLen3 = 0;
                        encTrackTotalNibbleLen =
                                ((encTrackNibbleLen2 + 1) / 2)
                                        + ((encTrackNibbleLen3 + 1) / 2)
                                        + 4 + 7;
                        encTrackTotalBytesLen = ((encTrackTotalNibbleLen / 8) << 3); // shift left by 3 to perform multiply

                    }

                    rtn.put("encTracks", decodeEncTracks(data, i, encTrackTotalBytesLen));
                }
            } else if (formatID == MessageType.FORMAT_ID_40.getCode()) {
                // From 0x40 on, several formats carry an 11-byte BCD PAN field instead of the
                // 6-byte masked form; 1+11+2+10+1+1+152 = 178, plus the checksum gives 179.
                int[] idx = {1, 11, 2, 10, 1, 1, 152};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
            } else if (formatID == MessageType.FORMAT_ID_41.getCode()) {
                // Format 0x41 has a 16-byte KSN slot, but only its first 8 bytes are converted
                // (idx[4] / 2), while i still moves past all 16; 192 + 1 = 193.
                int[] idx = {1, 11, 2, 8, 16, 1, 1, 152};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("randomNumber", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4] / 2));
                i += idx[4];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                // For 0x41, decodeEncTracks ignores 152 and works out the size from the two length
                // bytes just read.
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_42.getCode()) {
                // 0x42: BCD PAN with cardholder name and track 1/2 lengths; 172 + 1 = 173.
                int[] idx = {1, 11, 2, 26, 10, 1, 1, 15 * 8};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_43.getCode()) {
                // 0x43 adds an 8-byte MAC after a 72-byte track block, whose real size
                // decodeEncTracks recomputes; 108 + 1 = 109.
                int[] idx = {1, 11, 2, 12, 1, 1, 72, 8};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
                i += idx[6];
                rtn.put("mac", extractHexField(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_44.getCode()) {
                // 0x44 reads both lengths first and stores them afterwards; 98 + 1 = 99.
                int[] idx = {1, 11, 2, 10, 1, 1, 72};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                int track2Len = readUnsignedByte(data, i);
                i += idx[4];
                int track3Len = readUnsignedByte(data, i);
                i += idx[5];
                rtn.put("track2Length", Integer.toString(track2Len));
                rtn.put("track3Length", Integer.toString(track3Len));
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
            } else if (formatID == MessageType.FORMAT_ID_46.getCode()) {
                // 0x46 keeps tracks 2 and 3 in separate fixed regions of 40 and 108 bytes. A
                // region is decoded only when its length is neither 0 nor 0xFF, and i moves past
                // it either way so the random number at the end stays aligned; 182 + 1 = 183.
                int[] idx = {1, 11, 2, 10, 1, 1, 40, 108, 8};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                int track2Len = readUnsignedByte(data, i);
                i += idx[4];
                int track3Len = readUnsignedByte(data, i);
                i += idx[5];
                rtn.put("track2Length", Integer.toString(track2Len));
                rtn.put("track3Length", Integer.toString(track3Len));
                if (track2Len != 0xFF && track2Len > 0) {
                    // The track 2 window is the length byte's value plus 2, read from the start of
                    // its 40-byte region.
                    rtn.put("encTrack2", decodeTrack2Data(data, i, track2Len + 2));
                }
                i += idx[6];
                if (track3Len != 0xFF && track3Len > 0) {
                    rtn.put("encTrack3", decodeTrack3Data(data, i, track3Len + 4));
                }
                i += idx[7];
                rtn.put("randomNumber", extractHexField(data, i, idx[8]));
            } else if (formatID == MessageType.FORMAT_ID_47.getCode()) {
                // 0x47 has no KSN; each track window is its length rounded up to a multiple of 8,
                // for example 37 becomes 40, inside the 40- and 112-byte regions; 168 + 1 = 169.
                int[] idx = {1, 11, 2, 1, 1, 40, 112};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                int track2Len = readUnsignedByte(data, i);
                i += idx[3];
                int track3Len = readUnsignedByte(data, i);
                i += idx[4];
                rtn.put("track2Length", Integer.toString(track2Len));
                rtn.put("track3Length", Integer.toString(track3Len));
                if (track2Len != 0xFF && track2Len > 0) {
                    rtn.put("encTrack2", decodeTrack2Data(data, i, ((track2Len + 7) / 8) << 3));
                }
                i += idx[5];
                if (track3Len != 0xFF && track3Len > 0) {
                    rtn.put("encTrack3", decodeTrack3Data(data, i, ((track3Len + 7) / 8) << 3));
                }
            } else if (formatID == MessageType.FORMAT_ID_48.getCode()) {
                // 0x48 has the same layout and total as 0x34.
                int[] idx = {1, 6, 2, 10, 1, 1, 152};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
            } else if (formatID == MessageType.FORMAT_ID_50.getCode()) {
                // 0x50 puts a 16-byte random number before a 16-byte KSN; 200 + 1 = 201.
                int[] idx = {1, 11, 2, 16, 16, 1, 1, 152};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("randomNumber", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_51.getCode()) {
                // 0x51 uses a 5-byte masked PAN field (2 clear bytes). Its 26-byte region is
                // decoded twice, once raw as "partialTrack" and once cut at '^' as
                // "cardholderName"; 111 + 1 = 112.
                int[] idx = {1, 5, 2, 26, 10, 1, 1, 64, 1};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("partialTrack", decodeRawField(data, i, idx[3]));
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_52.getCode()) {
                // 0x52 is the 0x36 layout plus a 2-byte service code after the tracks; 169 + 1 =
                // 170.
                int[] idx = {1, 6, 2, 26, 10, 1, 1, 15 * 8, 2};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
                i += idx[7];
                rtn.put("serviceCode", decodeServiceCode(data, i, idx[8]));
            } else if (formatID == MessageType.FORMAT_ID_53.getCode()) {
                // 0x53 skips the byte after the format byte and decodes 72 track bytes from index
                // 2; 74 + 1 = 75.
                int[] idx = {1, 1, 72};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("encTracks", decodeEncTracks(data, i + idx[1], idx[2]));
            } else if (formatID == MessageType.FORMAT_ID_55.getCode()) {
                // 0x55 carries a 16-byte encrypted working key before the KSN, and separate track
                // regions of 40 and 104 bytes decoded as in 0x47; 192 + 1 = 193.
                int[] idx = {1, 11, 2, 16, 16, 1, 1, 40, 104};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeBcdDigits(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("encWorkingKey", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                int track2Len = readUnsignedByte(data, i);
                i += idx[5];
                int track3Len = readUnsignedByte(data, i);
                i += idx[6];
                rtn.put("track2Length", Integer.toString(track2Len));
                rtn.put("track3Length", Integer.toString(track3Len));
                if (track2Len != 0xFF && track2Len > 0) {
                    rtn.put("encTrack2", decodeTrack2Data(data, i, ((track2Len + 7) / 8) << 3));
                }
                i += idx[7];
                if (track3Len != 0xFF && track3Len > 0) {
                    rtn.put("encTrack3", decodeTrack3Data(data, i, ((track3Len + 7) / 8) << 3));
                }
            } else if (formatID == MessageType.FORMAT_ID_56.getCode()) {
                // 0x56 is the 0x34 layout plus a 2-byte service code; 175 + 1 = 176.
                int[] idx = {1, 6, 2, 10, 1, 1, 152, 2};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
                i += idx[6];
                rtn.put("serviceCode", decodeServiceCode(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_57.getCode()) {
                // 0x57 repeats the 0x52 layout.
                int[] idx = {1, 6, 2, 26, 10, 1, 1, 15 * 8, 2};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
                i += idx[7];
                rtn.put("serviceCode", decodeServiceCode(data, i, idx[8]));
            } else if (formatID == MessageType.FORMAT_ID_58.getCode()) {
                // 0x58 repeats the 0x56 layout.
                int[] idx = {1, 6, 2, 10, 1, 1, 152, 2};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
                i += idx[6];
                rtn.put("serviceCode", decodeServiceCode(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_59.getCode()) {
                // 0x59 widens the track block to 160 bytes; 183 + 1 = 184.
                int[] idx = {1, 6, 2, 10, 1, 1, 20 * 8, 2};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("ksn", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[4];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[6]));
                i += idx[6];
                rtn.put("serviceCode", decodeServiceCode(data, i, idx[7]));
            } else if (formatID == MessageType.FORMAT_ID_60.getCode()) {
                // Format 0x60 is decoded from the plaintext that unwrapResponse put at index 7.
                // Fields appear in a fixed order, each only when its bit is set, so i advances
                // only past fields that are present.
                rtn.put("formatID", getFormatIdString(data));

                // bit masks telling which fields are present
                byte permissions = data[5];
                byte description = data[6];
                // The length is read from the same bytes getPacketLength used for this format.
                int dataLen = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
                byte[] tlvData = new byte[dataLen];
                System.arraycopy(data, 7, tlvData, 0, dataLen);

                int i = 0;
                byte flag1 = 0;
                // The optional two-byte block is only read here; flag1 keeps its first byte, and
                // it stays 0 when the block is absent.
                if (isBitSet(permissions, 7)) {
                    flag1 = tlvData[i];
                    i += 2;
                }
                if (isBitSet(permissions, 6)) {
                    rtn.put("maskedPAN", decodeMaskedPan(tlvData, i, 6));
                    i += 6;
                }
                if (isBitSet(permissions, 5)) {
                    // decodeExpiryDate reverses the two bytes, and swapping the halves undoes
                    // that. Example: bytes 12 25 give "2512", which becomes "1225".
                    String expDate = decodeExpiryDate(tlvData, i, 2);
                    if (expDate != null && expDate.length() == 4)
                        expDate = expDate.substring(2) + expDate.substring(0, 2);
                    rtn.put("expiryDate", expDate);
                    i += 2;
                }
                if (isBitSet(permissions, 4)) {
                    rtn.put("cardholderName", decodeCardholderName(tlvData, i, 26));
                    i += 26;
                }
                if (isBitSet(permissions, 3)) {
                    rtn.put("serviceCode", decodeServiceCode(tlvData, i, 2));
                    i += 2;
                }
                if (isBitSet(permissions, 2)) {
                    // The prefix byte is halved to get the byte count. Example: 20 gives 10 KSN
                    // bytes, then i moves past them.
                    int ksnLength = ((tlvData[i++] & 0xff) / 2);
                    rtn.put("ksn", extractHexField(tlvData, i, ksnLength));
                    i += ksnLength;
                }
                if (isBitSet(permissions, 1)) {
                    int track1Length = tlvData[i] & 0xff;
                    // Track 1 is one length byte followed by a fixed 80-byte block, 81 bytes in
                    // all.
                    String encTrack1 = extractHexField(tlvData, i + 1, 80);
                    rtn.put("track1Length", Integer.toString(track1Length));
                    rtn.put("encTrack1", encTrack1);
                    i += 81;
                }
                if (isBitSet(permissions, 0)) {
                    int track2Length = tlvData[i] & 0xff;
                    // Bit 6 of flag1 selects a 49-byte track 2 block instead of 41. One byte is
                    // the length, and the rest (48 or 40 bytes) is decoded.
                    int encTrack2Length = (flag1 & 0x40) == 0x40 ? 49 : 41;
                    String encTrack2 = decodeTrack2Data(tlvData, i + 1, encTrack2Length - 1);
                    rtn.put("track2Length", Integer.toString(track2Length));
                    rtn.put("encTrack2", encTrack2);
                    i += encTrack2Length;
                }
                // The description byte's bit 7 adds track 3 as one length byte plus 112 bytes.
                if (isBitSet(description, 7)) {
                    int track3Length = tlvData[i] & 0xff;
                    String encTrack3 = decodeTrack3Data(tlvData, i + 1, 112);
                    rtn.put("track3Length", Integer.toString(track3Length));
                    rtn.put("encTrack3", encTrack3);
                    i += 113;
                }
                if (isBitSet(description, 6)) {
                    // An 11-byte BCD PAN at the end replaces any masked PAN stored earlier under
                    // the same key.
                    rtn.put("maskedPAN", decodeBcdDigits(tlvData, i, 11));
                }
            } else if (formatID == MessageType.FORMAT_ID_61.getCode()) {
                // 0x61 fields are found by a running offset. Track 2 length is at 6, track 3
                // length at 7 (0xFF becomes 0 when isVariant is true), and the ASCII PAN length at
                // 10. The encrypted tracks start at 11 and run for track2Length + track3Length
                // bytes, followed by a 4-byte random number, an 18-byte KSN, the PAN, a
                // 4-character expiry and an 8-byte MAC. Example: lengths 19 and 0 give tracks
                // 11..29, random 30..33, KSN 34..51 and PAN from 52.
                int offset = 6, track2Length = 0, track3Length = 0, randomNumberLength = 4, ksnLength = 18, trackLength = -1;
                track2Length = readUnsignedByte(data, offset);
                trackLength = readUnsignedByte(data, ++offset);
                track3Length = DeviceConfig.isVariant(DeviceConfig.variant) && trackLength == 255 ? 0 : trackLength;
                // Reads byte 10 (offset is 7 here), the length of the ASCII PAN read later.
                trackLength = readUnsignedByte(data, offset + 3);
                offset++;
                // track2Length, track3Length
                int encryptedTrackLength = track2Length + track3Length;
                // final message
                rtn.put("formatID", getFormatIdString(data));
                // Byte 1 gives the length of a block starting at index 2, stored whole as hex.
                rtn.put("finalMessage", extractHexField(data, 2, readUnsignedByte(data, 1)));
                rtn.put("track2Length", Integer.toString(track2Length));
                rtn.put("track3Length", Integer.toString(track3Length));
                // encrypted track
                rtn.put("encTracks", decodeEncTracks(data, offset += 3, encryptedTrackLength));
                offset += encryptedTrackLength;
                // random number
                rtn.put("randomNumber", extractHexField(data, offset, randomNumberLength));
                offset += randomNumberLength;
                // KSN
                rtn.put("ksn", extractHexField(data, offset, ksnLength));
                offset += ksnLength;
                // masked PAN
                rtn.put("maskedPAN", extractAsciiField(data, offset, trackLength));
                offset += trackLength;
                // expiry date
                rtn.put("expiryDate", extractAsciiField(data, offset, 4));
                offset += 4;
                // MAC
                rtn.put("mac", extractHexField(data, offset, 8));
            } else if (formatID == MessageType.FORMAT_ID_64.getCode()) {
                // 0x64 has no KSN; it carries fixed-width hex fields after the expiry date, and
                // two track blocks of 24 and 56 bytes; 115 + 1 = 116.
                int[] idx = {1, 6, 2, 8, 8, 4, 4, 1, 1, 24, 56};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));

                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("randomNumber", extractHexField(data, i, idx[3]));
                i += idx[3];
                rtn.put("psamNo", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("terminalNo", extractHexField(data, i, idx[5]));
                i += idx[5];
                rtn.put("iccNo", extractHexField(data, i, idx[6]));
                i += idx[6];
                // track2Length, track3Length
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[7];
                rtn.put("track3Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[8];
                // encrypted tracks
                rtn.put("encTrack2", extractHexField(data, i, idx[9]));
                // The += inside the call moves i past the 24-byte track 2 block before track 3 is
                // read.
                rtn.put("encTrack3", extractHexField(data, i += idx[9], idx[10]));
            } else if (formatID == MessageType.FORMAT_ID_65.getCode()) {
                extractTlvFields(data, rtn);
            } else if (formatID == MessageType.FORMAT_ID_66.getCode()) {
                // 0x66 is the 0x51 layout with a 6-byte masked PAN (3 clear bytes); 112 + 1 = 113.
                int[] idx = {1, 6, 2, 26, 10, 1, 1, 64, 1};
                int i = 0;

                rtn.put("formatID", getFormatIdString(data));
                i += idx[0];
                rtn.put("maskedPAN", decodeMaskedPan(data, i, idx[1]));
                i += idx[1];
                rtn.put("expiryDate", decodeExpiryDate(data, i, idx[2]));
                i += idx[2];
                rtn.put("partialTrack", decodeRawField(data, i, idx[3]));
                rtn.put("cardholderName", decodeCardholderName(data, i, idx[3]));
                i += idx[3];
                rtn.put("ksn", extractHexField(data, i, idx[4]));
                i += idx[4];
                rtn.put("track1Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[5];
                rtn.put("track2Length", Integer.toString(readUnsignedByte(data, i)));
                i += idx[6];
                rtn.put("encTracks", decodeEncTracks(data, i, idx[7]));
            }

        } catch (Exception e) {
            // A partly filled map is never returned: any index or parse exception empties rtn.
            e.printStackTrace();
            rtn.clear();
        }
    }

    /**
     * Reports whether rtn holds every key the packet's format must produce. A "-1" length string
     * from readUnsignedByte counts as missing. Because removeInvalidFields turns those entries
     * into absent keys, the result is the same whether it runs before or after this check. Formats
     * not listed return false.
     */
    static boolean hasRequiredFields(byte[] data, HashMap<String, String> rtn) {
        String ksn = rtn.get("ksn");
        String encTracks = rtn.get("encTracks");
        String track1Length = rtn.get("track1Length");
        String track2Length = rtn.get("track2Length");
        String track3Length = rtn.get("track3Length");
        String randomNumber = rtn.get("randomNumber");
        String mac = rtn.get("mac");
        String maskedPAN = rtn.get("maskedPAN");
        String expiryDate = rtn.get("expiryDate");
        String cardholderName = rtn.get("cardholderName");
        String partialTrack = rtn.get("partialTrack");
        String workingKey = rtn.get("encWorkingKey");

        if ((data[0] & 0xff) == MessageType.FORMAT_ID_36.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_38.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_42.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_52.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_57.getCode()) {
            // Formats with cardholder name and track 1/2 lengths need both lengths, but not track
            // 3.
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null
                    || cardholderName == null ||
                    track1Length == null || track1Length.equalsIgnoreCase("-1") ||
                    track2Length == null || track2Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_34.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_40.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_48.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_58.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_59.getCode()) {
            // Formats with track 2/3 lengths and a combined encrypted block.
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null ||
                    track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_46.getCode()) {
            // 0x46 stores its tracks as encTrack2 and encTrack3, so encTracks is not required
            // here.
            if (ksn == null || maskedPAN == null || expiryDate == null || randomNumber == null
                    || track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_51.getCode()) {
            // 0x51 does not check its lengths at all, only that the decoded strings are present.
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null
                    || cardholderName == null || partialTrack == null) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_39.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_41.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_50.getCode()) {
            // Formats that also carry a random number.
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null
                    || randomNumber == null
                    || track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_43.getCode()) {
            // 0x43 also needs the MAC that follows its track block.
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null
                    || mac == null ||
                    track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_47.getCode()) {
            // 0x47 has no KSN or encTracks key, so only the PAN, the expiry and both lengths are
            // checked.
            if (maskedPAN == null || expiryDate == null ||
                    track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_53.getCode()) {
            if (encTracks == null) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_55.getCode()) {
            // 0x55 needs the encrypted working key in place of encTracks.
            if (ksn == null || maskedPAN == null || expiryDate == null || workingKey == null ||
                    track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_56.getCode()) {
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null ||
                    track2Length == null || track2Length.equalsIgnoreCase("-1") ||
                    track3Length == null || track3Length.equalsIgnoreCase("-1")) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_44.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_60.getCode()
                || (data[0] & 0xff) == MessageType.FORMAT_ID_65.getCode()) {
            // These formats are accepted whatever extractCardFields produced, even an empty map.
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_61.getCode()) {
            // For 0x61 only "finalMessage" is checked.
            if (rtn.get("finalMessage") == null) {
                return false;
            }
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_64.getCode()) {
            return true;
        } else if ((data[0] & 0xff) == MessageType.FORMAT_ID_66.getCode()) {
            if (ksn == null || encTracks == null || maskedPAN == null || expiryDate == null ||
                    cardholderName == null || partialTrack == null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when both EPB keys, which parseEpbData writes, are present and non-null.
     */
    static boolean hasEpbFields(HashMap<String, String> cardData) {
        String ksnForEPB = cardData.get("ksnForEPB");
        String epb = cardData.get("epb");

        return ksnForEPB != null && epb != null;
    }


    /**
     * Adds EPB fields to a card-data map, chosen by status byte 1. With 0x12: a 10-byte KSN at 2
     * and an 8-byte EPB at 12. With 0x1b: an 8-byte KSN at 2, an EPB at 12, an 8-byte random
     * number at 20 and a PIN-length byte at 28. With 0xFF: a flag byte at 3 selects optional
     * fields that follow from index 4. Other statuses and other types add nothing.
     */
    static void parseEpbData(byte[] data, HashMap<String, String> cardData) {
        if ((data[0x00] & 0xff) == MessageType.COMMAND_GET_EPB.getCode()) {
            int commandStatus = data[1] & 0xff;

            if (commandStatus == 0x12) {
                // Indices 2..11 hold the KSN, so the EPB starts right after it at 12.
                cardData.put("ksnForEPB", ReaderSettings.bytesToHexRange(data, 0x02, 0x0a));
                cardData.put("epb", ReaderSettings.bytesToHexRange(data, 0x0c, 0x08));

            } else if (commandStatus == 0x1b) {
                // Only 8 KSN bytes are taken, but the EPB is still read at 12, so bytes 10 and 11
                // are skipped.
                cardData.put("ksnForEPB", ReaderSettings.bytesToHexRange(data, 0x02, 0x08));
                cardData.put("epb", ReaderSettings.bytesToHexRange(data, 0x0c, 0x08));
                cardData.put("randomNumber", ReaderSettings.bytesToHexRange(data, 0x14, 0x08));
                cardData.put("pinLength", Integer.toString(data[0x1c] & 0xff));

            } else if (commandStatus == 0xff) {
                try {
                    int tlvStartIndex = 4;
                    byte encFlag = data[3];

                    // Bit 7: a length-prefixed KSN. The cursor moves past both the prefix and the
                    // value.
                    if (isBitSet(encFlag, 7)) {
                        int ksnForEPBLength = data[tlvStartIndex] & 0xff;
                        tlvStartIndex++;
                        cardData.put("ksnForEPB", ReaderSettings.bytesToHexRange(data, tlvStartIndex, ksnForEPBLength));
                        tlvStartIndex += ksnForEPBLength;
                    }
                    if (isBitSet(encFlag, 6)) {
                        cardData.put("epb", ReaderSettings.bytesToHexRange(data, tlvStartIndex, 0x08));
                        tlvStartIndex += 8;
                    }
                    // Bit 5: one tag byte and one length byte. Tag 0 stores the value as
                    // "randomNumber"; any other tag stores it as "encWorkingKeyForEPB".
                    if (isBitSet(encFlag, 5)) {
                        int tag = data[tlvStartIndex++] & 0xff;
                        int tagLength = data[tlvStartIndex++] & 0xff;
                        if (tag == 0) {
                            cardData.put("randomNumber", ReaderSettings.bytesToHexRange(data,
                                    tlvStartIndex, tagLength));
                        } else {
                            cardData.put("encWorkingKeyForEPB",
                                    ReaderSettings.bytesToHexRange(data, tlvStartIndex, tagLength));
                        }
                        tlvStartIndex += tagLength;
                    }
                    // Bit 4: one final byte holding the PIN length, stored as an unsigned decimal
                    // string.
                    if (isBitSet(encFlag, 4)) {
                        byte pinLength = data[tlvStartIndex++];
                        cardData.put("pinLength", Integer.toString(pinLength & 0xff));
                    }
                } catch (Exception e) {
                    // Exceptions are only printed, so fields stored before the failure stay in
                    // cardData.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * First collects the keys whose value is null or "-1", then removes them in a second pass so
     * the entry set is not changed while it is being iterated. After that, a track length of "0"
     * or "255" also drops the matching encTrack2 or encTrack3; the combined encTracks entry is
     * never removed this way.
     */
    static void removeInvalidFields(HashMap<String, String> rtn) {
        Set<String> toRemove = new HashSet<String>();
        for (Map.Entry<String, String> entry : rtn.entrySet()) {
            if (entry.getValue() == null) {
                toRemove.add(entry.getKey());
            } else if (entry.getValue().equalsIgnoreCase("-1")) {
                toRemove.add(entry.getKey());
            }
        }
        // Removes the keys from a snapshot array of the collected set.
        for (Object x : toRemove.toArray()) {
            rtn.remove(x);
        }

        String track2Length = rtn.get("track2Length");
        String track3Length = rtn.get("track3Length");

        // track length 0 or 0xFF(255): remove the matching encrypted track from the result
        if (track2Length != null && (track2Length.equalsIgnoreCase("0")
                || track2Length.equalsIgnoreCase("255"))) {
            // remove encTrack2 from result
            rtn.remove("encTrack2");
        }
        if (track3Length != null && (track3Length.equalsIgnoreCase("0")
                || track3Length.equalsIgnoreCase("255"))) {
            // remove encTrack3 from result
            rtn.remove("encTrack3");
        }
    }

    /**
     * The static initializer uses only four of these entries, picked by index arithmetic on the
     * array length (10, 9, 6 and 4 for twelve entries). Adding or removing entries changes which
     * ones are picked.
     */
    private static final String[] KEY_PARTS = new String[]{
            "645872474c4145655976733d0a",
            "4f43527631714c395378673d0a",
            "67346e6e437638586d49773d0a",
            "346d784c4c4472366d64593d0a",
            "4e515952452b52453542633d0a",
            "63563138597453555956493d0a",
            "446250757768485974614d3d0a",
            "4c644c44594a6355356b6f3d0a",
            "435a4a69714641737855383d0a",
            "435a704c63556e6c4d43413d0a",
            "735a6b352b6142575670343d0a",
            "2f4375344436316d6864673d0a",
    };

    /**
     * The 16-byte key used by unwrapResponse to decrypt format 0x60 and 0x65 payloads; it is set
     * once in the static initializer.
     */
    private static final byte[] DEVICE_KEY;


    static {
        // the key is assembled from four 4-byte pieces taken from KEY_PARTS
        byte[] deviceKey = new byte[16];
        // Each entry is passed through ReaderSettings.hexToBytes and then Base64.decode with flag
        // 0. The first four decoded bytes are copied, so an entry that decodes to fewer than four
        // bytes makes arraycopy throw and class initialization fail.
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(KEY_PARTS[KEY_PARTS.length - 2]), 0), 0, deviceKey, 0, 4);
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(KEY_PARTS[KEY_PARTS.length - 3]), 0), 0, deviceKey, 4, 4);
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(KEY_PARTS[KEY_PARTS.length / 2]), 0), 0, deviceKey, 8, 4);
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(KEY_PARTS[KEY_PARTS.length / 3]), 0), 0, deviceKey, 12, 4);
        DEVICE_KEY = deviceKey;
    }

    /**
     * Ties each message's first byte (code) to a byte count (length). For fixed-size swipe formats
     * that count is the whole packet including the checksum, as the extractCardFields layouts add
     * up to. For commands and formats 0x60 and 0x65, getPacketLength reads the length from the
     * header, so in the shown code their table length feeds only durationOf.
     */
    enum MessageType {
        COMMAND_GET_DEVICE_INFO(0x00, 0x08),
        COMMAND_GET_BATTERY_VOLTAGE(0x09, 0x05),
        COMMAND_GET_KSN(0x02, 0x0d),

        COMMAND_GET_PIN(0x98, 0x04),
        COMMAND_GET_EPB(0x99, 0x15),
        COMMAND_ENCRYPT_EXTERNAL_DATA(0x1A, 0x63),

        COMMAND_EXCHANGE_APDU(0x1B, 0x103),
        COMMAND_BATCH_EXCHANGE_APDU(0x21, 0x103),

        COMMAND_EXCHANGE_DATA(0x22, 0x107), // flexible length

        COMMAND_ACK(0xF1, 0x05),

        FORMAT_ID_34(0x34, 0xAE), // 0xAE = 174
        FORMAT_ID_36(0x36, 0xA8), // 0xA8 = 168
        FORMAT_ID_38(0x38, 0xA8), // 0xA8 = 168
        FORMAT_ID_39(0x39, 0xBC), // 0xBC = 188
        FORMAT_ID_40(0x40, 0xB3), // 0xB3 = 179
        FORMAT_ID_41(0x41, 0xC1), // 0xC1 = 193
        FORMAT_ID_42(0x42, 0xAD), // 0xAD = 173

        FORMAT_ID_43(0x43, 0x6D), // 0x6D = 109

        FORMAT_ID_44(0x44, 0x63), // 0x63 = 99

        FORMAT_ID_46(0x46, 0xB7), // 0xB7 = 183

        FORMAT_ID_47(0x47, 0xA9), // 0xA9 = 169

        FORMAT_ID_48(0x48, 0xAE), // 0xAE = 174

        FORMAT_ID_50(0x50, 0xC9), // 0xC9 = 201

        FORMAT_ID_51(0x51, 0x70), // 0x70 = 112

        FORMAT_ID_52(0x52, 0xAA), // 0xAA = 170

        FORMAT_ID_53(0x53, 0x4B), // 0x4B = 75

        FORMAT_ID_55(0x55, 0xC1), // 0xC1 = 193

        FORMAT_ID_56(0x56, 0xB0), // 0xB0 = 176

        FORMAT_ID_57(0x57, 0xAA), // 0xAA = 170

        FORMAT_ID_58(0x58, 0xB0), // 0xB0 = 176

        FORMAT_ID_59(0x59, 0xB8), // 0xB8 = 184

        FORMAT_ID_60(0x60, 0x136), // 0x136 = 310

        FORMAT_ID_61(0x61, 0x92), // 0x92 = 146

        FORMAT_ID_64(0x64, 0x74), // 0x74 = 116

        FORMAT_ID_65(0x65, 0x136), // 0x136 = 310
        FORMAT_ID_66(0x66, 0x71); // 0x71 = 113

        /**
         * The raw code as an int, compared against data[0] & 0xff throughout the parser.
         */
        final int getCode() {
            return code;
        }

        private final int code;
        private final int length;

        MessageType(final int code, final int length) {
            this.code = code;
            this.length = length;
        }

        /**
         * Because + binds tighter than <<, this computes (17 + length + 1) << 3, then divides by
         * 2000.0. Example: 0x34 gives (17 + 174 + 1) * 8 = 1536, and 1536 / 2000 = 0.768. Unknown
         * codes give 0.
         */
        static double durationOf(int code) {
            for (MessageType t : values())
                if (t.code == code) return (17 + t.length + 1 << 3) / 2000.0;
            return 0;
        }

        /**
         * Returns 0 for an unknown code; getPacketLength passes that on and unwrapResponse rejects
         * it as not positive.
         */
        static int lengthOf(int code) {
            for (MessageType t : values())
                if (t.code == code) return t.length;
            return 0;
        }

        /**
         * Returns true for every code that is not one of the ten command codes, including bytes
         * that match no constant at all, such as 0xF0 and 0xFF. getPacketLength relies on this to
         * choose between its format and command branches.
         */
        static boolean isFormatId(int code) {
            return
                    !(code == COMMAND_GET_DEVICE_INFO.code
                            || code == COMMAND_GET_BATTERY_VOLTAGE.code
                            || code == COMMAND_GET_KSN.code
                            || code == COMMAND_GET_PIN.code
                            || code == COMMAND_GET_EPB.code
                            || code == COMMAND_ENCRYPT_EXTERNAL_DATA.code
                            || code == COMMAND_EXCHANGE_APDU.code
                            || code == COMMAND_BATCH_EXCHANGE_APDU.code
                            || code == COMMAND_EXCHANGE_DATA.code
                            || code == COMMAND_ACK.code);
        }
    }
}
