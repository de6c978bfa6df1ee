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

    private static boolean isBase64Char(char param) {
        // The range test comes first so that non-ASCII characters never index past the 128-entry
        // table; '=' maps to -1 here, so padding is not counted as a data character.
        if ((param < 128) && (decodeTable[param] != -1)) {
            return true;
        }
        return false;
    }

    private static boolean isPadding(char param) {
        if (param == 61) {
            return true;
        }
        return false;
    }

    private static boolean isWhitespace(char param) {
        if ((param == 32) || (param == 13) || (param == 10) || (param == 9)) {
            return true;
        }
        return false;
    }

    static {
        int i3;
        // Every code starts out invalid, so isBase64Char accepts only the alphabet entries set
        // below.
        for (i3 = 0; i3 < 128; i3++) {
            decodeTable[i3] = -1;
        }
        for (i3 = 90; i3 >= 65; i3--) {
            decodeTable[i3] = ((byte) (i3 - 65));
        }
        for (i3 = 122; i3 >= 97; i3--) {
            decodeTable[i3] = ((byte) (i3 - 97 + 26));
        }
        for (i3 = 57; i3 >= 48; i3--) {
            decodeTable[i3] = ((byte) (i3 - 48 + 52));
        }
        decodeTable[43] = 62;
        decodeTable[47] = 63;
        // encodeTable is the inverse of decodeTable: for example, 'T' decodes to 19 and
        // encodeTable[19] is 'T'.
        for (i3 = 0; i3 <= 25; i3++) {
            encodeTable[i3] = ((char) (65 + i3));
        }
        i3 = 0;
        for (int i4 = 26; i4 <= 51; i4++) {
            encodeTable[i4] = ((char) (97 + i3));
            i3++;
        }
        i3 = 0;
        for (int i4 = 52; i4 <= 61; i4++) {
            encodeTable[i4] = ((char) (48 + i3));
            i3++;
        }
        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }

    /**
     * Moves the non-whitespace characters left within the same array and returns how many were
     * kept. Entries past that count still hold stale characters, so callers must use the returned
     * length rather than the array length; null yields 0.
     */
    private static int stripWhitespace(char[] param) {
        if (param == null) {
            return 0;
        }
        int count = param.length;
        int i = 0;
        int sourceCount = 0;
        while (sourceCount < count) {
            if (!isWhitespace(param[sourceCount])) {
                param[i++] = param[sourceCount];
            }
            sourceCount++;
        }
        return i;
    }

    public static byte[] decode(String param) {
        if (param == null) {
            return null;
        }

        char[] sArray = param.toCharArray();
        int sLength = stripWhitespace(sArray);

        // The length without whitespace must be a multiple of four: "TWF" gives null, while "" or
        // input that is only whitespace gives an empty array just below.
        if (sLength % 4 != 0) {
            return null;
        }

        int numberQuadruple = sLength / 4;

        if (numberQuadruple == 0) {
            return new byte[0];
        }

        byte d1;
        byte d2;
        byte d3;
        byte d4;
        char sChar1;
        char sChar2;
        char sChar3;
        char sChar4;

        byte[] dArr = new byte[numberQuadruple * 3];
        int counter1 = 0;
        int counter2 = 0;

        // Stops one group early so the last group can be handled on its own, since it is the only
        // group allowed to contain '=' padding.
        for (int i = 0; i < numberQuadruple - 1; i++) {
            sChar1 = sArray[counter1++];
            sChar2 = sArray[counter1++];
            sChar3 = sArray[counter1++];
            sChar4 = sArray[counter1++];

            if (!isBase64Char(sChar1) || !isBase64Char(sChar2) || !isBase64Char(sChar3) || !isBase64Char(sChar4)) {
                return null;
            } else {
                d1 = decodeTable[sChar1];
                d2 = decodeTable[sChar2];
                d3 = decodeTable[sChar3];
                d4 = decodeTable[sChar4];
                // Packs four 6-bit values into three bytes. "TWFu" gives 19, 22, 5 and 46, which
                // yield 77, 97 and 366; the byte cast truncates 366 to 110, so the result is
                // "Man".
                dArr[counter2++] = (byte) (d1 << 2 | d2 >> 4);
                dArr[counter2++] = (byte) ((d2 & 0xf) << 4 | 0xf & d3 >> 2);
                dArr[counter2++] = (byte) (d3 << 6 | d4);
            }
        }

        sChar1 = sArray[counter1++];
        sChar2 = sArray[counter1++];
        if (!isBase64Char(sChar1) || !isBase64Char(sChar2)) {
            return null;
        } else {
            sChar3 = sArray[counter1++];
            sChar4 = sArray[counter1++];
            d1 = decodeTable[sChar1];
            d2 = decodeTable[sChar2];
            byte[] data;
            if (isBase64Char(sChar3) && isBase64Char(sChar4)) {
                d3 = decodeTable[sChar3];
                d4 = decodeTable[sChar4];
                dArr[counter2++] = (byte) (d1 << 2 | d2 >> 4);
                dArr[counter2++] = (byte) ((d2 & 0xf) << 4 | 0xf & d3 >> 2);
                dArr[counter2++] = (byte) (d3 << 6 | d4);
                data = dArr;
            } else if (isPadding(sChar3) && isPadding(sChar4)) {
                // With "==" only one byte is encoded, so the low four bits of the second value
                // must be zero; otherwise the text is rejected.
                if ((d2 & 0xf) != 0) {
                    return null;
                } else {
                    data = new byte[counter2 + 1];
                    System.arraycopy(dArr, 0, data, 0, counter2);
                    data[counter2] = (byte) (d1 << 2 | d2 >> 4);
                }
            } else {
                // A single trailing '=' carries two bytes, so the third character must be data and
                // its low two bits must be zero.
                if (!isPadding(sChar3) && isPadding(sChar4)) {
                    d3 = decodeTable[sChar3];
                    if ((d3 & 3) != 0) {
                        return null;
                    } else {
                        data = new byte[counter2 + 2];
                        System.arraycopy(dArr, 0, data, 0, counter2);
                        data[counter2++] = (byte) (d1 << 2 | d2 >> 4);
                        data[counter2] = (byte) ((d2 & 0xf) << 4 | 0xf & d3 >> 2);
                    }
                } else {
                    // Any other mix, such as '=' followed by a data character, is rejected.
                    return null;
                }
            }
            return data;
        }
    }

    public static String encode(byte[] param) {
        if (param == null) {
            return null;
        }

        int param_len = param.length * 8;
        if (param_len == 0) {
            return "";
        }
        int param_len_mod = param_len % 24;
        int param_len_div = param_len / 24;
        // Rounds up to whole 24-bit groups: 1 byte is 8 bits, one group and 4 characters, while 4
        // bytes are 32 bits, two groups and 8 characters.
        int len = param_len_mod != 0 ? param_len_div + 1 : param_len_div;
        char[] sArr = new char[len * 4];
        byte bit1;
        byte bit2;
        byte bit3;
        byte low1;
        byte low2;
        byte bit4;
        byte bit5;
        byte bit6;
        int counter2 = 0;
        int counter1 = 0;
        for (int i = 0; i < param_len_div; i++) {
            bit1 = param[counter1++];
            bit2 = param[counter1++];
            bit3 = param[counter1++];
            low1 = (byte) (((int) bit2 & 0xF));
            low2 = (byte) (((int) bit1 & 3));

            // Shifting a negative byte carries its sign bits down, so the XOR together with the
            // byte cast keeps only the top six bits of the original byte; for 0xFF this gives 63.
            bit4 = (byte) ((bit1 & -128) == 0 ? (int) bit1 >> 2 : ((int) bit1 >> 2) ^ 192);
            bit5 = (byte) ((bit2 & -128) == 0 ? (int) bit2 >> 4 : ((int) bit2 >> 4) ^ 240);
            bit6 = (byte) ((bit3 & -128) == 0 ? (int) bit3 >> 6 : ((int) bit3 >> 6) ^ 252);
            sArr[counter2++] = encodeTable[bit4];
            // Combines the low two bits of the first byte with the high four bits of the second.
            // For "Man" (77, 97, 110) the four indexes come out as 19, 22, 5 and 46, which gives
            // "TWFu".
            sArr[counter2++] = encodeTable[((int) bit5 | ((int) ((int) low2 << 4)))];
            sArr[counter2++] = encodeTable[((int) bit6 | ((int) ((int) low1 << 2)))];
            sArr[counter2++] = encodeTable[((int) bit3 & 63)];
        }

        // One leftover byte yields two characters followed by "=="; two leftover bytes yield three
        // characters followed by one '='.
        if (param_len_mod == 8) {
            bit1 = param[counter1];
            low1 = (byte) ((int) bit1 & 3);
            bit4 = (byte) ((bit1 & -128) == 0 ? ((int) bit1) >> 2 : ((int) bit1 >> 2) ^ 192);
            sArr[counter2++] = encodeTable[bit4];
            sArr[counter2++] = encodeTable[((int) ((int) low1 << 4))];
            sArr[counter2++] = 61;
            sArr[counter2++] = 61;
        } else if (param_len_mod == 16) {
            bit1 = param[counter1++];
            bit2 = param[counter1];
            low2 = (byte) ((int) bit1 & 3);
            low1 = (byte) ((int) bit2 & 0xf);

            bit4 = (byte) ((bit1 & -128) == 0 ? (int) bit1 >> 2 : ((int) bit1 >> 2) ^ 192);
            bit5 = (byte) ((bit2 & -128) == 0 ? (int) bit2 >> 4 : ((int) bit2 >> 4) ^ 240);
            sArr[counter2++] = encodeTable[bit4];
            sArr[counter2++] = encodeTable[(int) bit5 | ((int) ((int) low2 << 4))];
            sArr[counter2++] = encodeTable[((int) ((int) low1 << 2))];
            sArr[counter2++] = 61;
        }
        return new String(sArr);
    }

}
