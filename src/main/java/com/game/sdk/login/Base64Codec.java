/*
 * Converts between byte arrays and standard Base64 text, using the A–Z, a–z, 0–9, '+' and '/'
 * alphabet with '=' padding. A static initializer fills two lookup tables once. decodeTable maps
 * each ASCII code to its 6-bit value, or to -1 if the character is not in the alphabet, and
 * encodeTable maps each 6-bit value back to its character. decode first removes whitespace from a
 * copy of the input, then turns each group of four characters into three bytes, checking padding
 * only in the last group. encode works three bytes at a time and pads the final partial group;
 * both methods return null for null input.
 */
package com.game.sdk.login;

public final class Base64Codec {
    /**
     * Sized by the char literal '@' (code 64), which gives one slot for each 6-bit value from 0 to
     * 63.
     */
    private static final char[] encodeTable = new char['@'];
    /**
     * Indexed by character code and covering ASCII only, so callers must check that a code is
     * below 128 before looking it up.
     */
    private static final byte[] decodeTable = new byte[128];

    private static boolean isBase64Char(char c) {
        // The range test comes first so that non-ASCII characters never index past the 128-entry
        // table; '=' maps to -1 here, so padding is not counted as a data character.
        if ((c < 128) && (decodeTable[c] != -1)) {
            return true;
        }
        return false;
    }

    private static boolean isPadding(char c) {
        if (c == 61) {
            return true;
        }
        return false;
    }

    private static boolean isWhitespace(char c) {
        if ((c == 32) || (c == 13) || (c == 10) || (c == 9)) {
            return true;
        }
        return false;
    }

    static {
        int i;
        // Every code starts out invalid, so isBase64Char accepts only the alphabet entries set
        // below.
        for (i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }
        for (i = 90; i >= 65; i--) {
            decodeTable[i] = ((byte) (i - 65));
        }
        for (i = 122; i >= 97; i--) {
            decodeTable[i] = ((byte) (i - 97 + 26));
        }
        for (i = 57; i >= 48; i--) {
            decodeTable[i] = ((byte) (i - 48 + 52));
        }
        decodeTable[43] = 62;
        decodeTable[47] = 63;
        // encodeTable is the inverse of decodeTable: for example, 'T' decodes to 19 and
        // encodeTable[19] is 'T'.
        for (i = 0; i <= 25; i++) {
            encodeTable[i] = ((char) (65 + i));
        }
        i = 0;
        for (int j = 26; j <= 51; j++) {
            encodeTable[j] = ((char) (97 + i));
            i++;
        }
        i = 0;
        for (int j = 52; j <= 61; j++) {
            encodeTable[j] = ((char) (48 + i));
            i++;
        }
        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }

    /**
     * Moves the non-whitespace characters left within the same array and returns how many were
     * kept. Entries past that count still hold stale characters, so callers must use the returned
     * length rather than the array length; null yields 0.
     */
    private static int stripWhitespace(char[] chars) {
        if (chars == null) {
            return 0;
        }
        int length = chars.length;
        int kept = 0;
        int source = 0;
        while (source < length) {
            if (!isWhitespace(chars[source])) {
                chars[kept++] = chars[source];
            }
            source++;
        }
        return kept;
    }

    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }

        char[] chars = text.toCharArray();
        int length = stripWhitespace(chars);

        // The length without whitespace must be a multiple of four: "TWF" gives null, while "" or
        // input that is only whitespace gives an empty array just below.
        if (length % 4 != 0) {
            return null;
        }

        int groupCount = length / 4;

        if (groupCount == 0) {
            return new byte[0];
        }

        byte d1;
        byte d2;
        byte d3;
        byte d4;
        char c1;
        char c2;
        char c3;
        char c4;

        byte[] bytes = new byte[groupCount * 3];
        int charIndex = 0;
        int byteIndex = 0;

        // Stops one group early so the last group can be handled on its own, since it is the only
        // group allowed to contain '=' padding.
        for (int i = 0; i < groupCount - 1; i++) {
            c1 = chars[charIndex++];
            c2 = chars[charIndex++];
            c3 = chars[charIndex++];
            c4 = chars[charIndex++];

            if (!isBase64Char(c1) || !isBase64Char(c2) || !isBase64Char(c3) || !isBase64Char(c4)) {
                return null;
            } else {
                d1 = decodeTable[c1];
                d2 = decodeTable[c2];
                d3 = decodeTable[c3];
                d4 = decodeTable[c4];
                // Packs four 6-bit values into three bytes. "TWFu" gives 19, 22, 5 and 46, which
                // yield 77, 97 and 366; the byte cast truncates 366 to 110, so the result is
                // "Man".
                bytes[byteIndex++] = (byte) (d1 << 2 | d2 >> 4);
                bytes[byteIndex++] = (byte) ((d2 & 0xf) << 4 | 0xf & d3 >> 2);
                bytes[byteIndex++] = (byte) (d3 << 6 | d4);
            }
        }

        c1 = chars[charIndex++];
        c2 = chars[charIndex++];
        if (!isBase64Char(c1) || !isBase64Char(c2)) {
            return null;
        } else {
            c3 = chars[charIndex++];
            c4 = chars[charIndex++];
            d1 = decodeTable[c1];
            d2 = decodeTable[c2];
            byte[] result;
            if (isBase64Char(c3) && isBase64Char(c4)) {
                d3 = decodeTable[c3];
                d4 = decodeTable[c4];
                bytes[byteIndex++] = (byte) (d1 << 2 | d2 >> 4);
                bytes[byteIndex++] = (byte) ((d2 & 0xf) << 4 | 0xf & d3 >> 2);
                bytes[byteIndex++] = (byte) (d3 << 6 | d4);
                result = bytes;
            } else if (isPadding(c3) && isPadding(c4)) {
                // With "==" only one byte is encoded, so the low four bits of the second value
                // must be zero; otherwise the text is rejected.
                if ((d2 & 0xf) != 0) {
                    return null;
                } else {
                    result = new byte[byteIndex + 1];
                    System.arraycopy(bytes, 0, result, 0, byteIndex);
                    result[byteIndex] = (byte) (d1 << 2 | d2 >> 4);
                }
            } else {
                // A single trailing '=' carries two bytes, so the third character must be data and
                // its low two bits must be zero.
                if (!isPadding(c3) && isPadding(c4)) {
                    d3 = decodeTable[c3];
                    if ((d3 & 3) != 0) {
                        return null;
                    } else {
                        result = new byte[byteIndex + 2];
                        System.arraycopy(bytes, 0, result, 0, byteIndex);
                        result[byteIndex++] = (byte) (d1 << 2 | d2 >> 4);
                        result[byteIndex] = (byte) ((d2 & 0xf) << 4 | 0xf & d3 >> 2);
                    }
                } else {
                    // Any other mix, such as '=' followed by a data character, is rejected.
                    return null;
                }
            }
            return result;
        }
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }

        int bitCount = data.length * 8;
        if (bitCount == 0) {
            return "";
        }
        int remainderBits = bitCount % 24;
        int fullGroups = bitCount / 24;
        // Rounds up to whole 24-bit groups: 1 byte is 8 bits, one group and 4 characters, while 4
        // bytes are 32 bits, two groups and 8 characters.
        int groupCount = remainderBits != 0 ? fullGroups + 1 : fullGroups;
        char[] chars = new char[groupCount * 4];
        byte b1;
        byte b2;
        byte b3;
        byte low1;
        byte low2;
        byte high1;
        byte high2;
        byte high3;
        int charIndex = 0;
        int byteIndex = 0;
        for (int i = 0; i < fullGroups; i++) {
            b1 = data[byteIndex++];
            b2 = data[byteIndex++];
            b3 = data[byteIndex++];
            low1 = (byte) (b2 & 0xF);
            low2 = (byte) (b1 & 3);

            // Shifting a negative byte carries its sign bits down, so the XOR together with the
            // byte cast keeps only the top six bits of the original byte; for 0xFF this gives 63.
            high1 = (byte) ((b1 & -128) == 0 ? b1 >> 2 : (b1 >> 2) ^ 192);
            high2 = (byte) ((b2 & -128) == 0 ? b2 >> 4 : (b2 >> 4) ^ 240);
            high3 = (byte) ((b3 & -128) == 0 ? b3 >> 6 : (b3 >> 6) ^ 252);
            chars[charIndex++] = encodeTable[high1];
            // Combines the low two bits of the first byte with the high four bits of the second.
            // For "Man" (77, 97, 110) the four indexes come out as 19, 22, 5 and 46, which gives
            // "TWFu".
            chars[charIndex++] = encodeTable[high2 | (low2 << 4)];
            chars[charIndex++] = encodeTable[high3 | (low1 << 2)];
            chars[charIndex++] = encodeTable[b3 & 63];
        }

        // One leftover byte yields two characters followed by "=="; two leftover bytes yield three
        // characters followed by one '='.
        if (remainderBits == 8) {
            b1 = data[byteIndex];
            low1 = (byte) (b1 & 3);
            high1 = (byte) ((b1 & -128) == 0 ? b1 >> 2 : (b1 >> 2) ^ 192);
            chars[charIndex++] = encodeTable[high1];
            chars[charIndex++] = encodeTable[low1 << 4];
            chars[charIndex++] = 61;
            chars[charIndex++] = 61;
        } else if (remainderBits == 16) {
            b1 = data[byteIndex++];
            b2 = data[byteIndex];
            low2 = (byte) (b1 & 3);
            low1 = (byte) (b2 & 0xf);

            high1 = (byte) ((b1 & -128) == 0 ? b1 >> 2 : (b1 >> 2) ^ 192);
            high2 = (byte) ((b2 & -128) == 0 ? b2 >> 4 : (b2 >> 4) ^ 240);
            chars[charIndex++] = encodeTable[high1];
            chars[charIndex++] = encodeTable[high2 | (low2 << 4)];
            chars[charIndex++] = encodeTable[low1 << 2];
            chars[charIndex++] = 61;
        }
        return new String(chars);
    }

}
