package com.solsavia.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * The database server names its encoding by number (NSStringEncoding numbering). Encoding 7 is
 * non-lossy ASCII: characters below 128 as they are, a backslash doubled, one from 128 to 255 as a
 * backslash and three octal digits, any other character as a backslash, 'u' and four hex digits.
 */
public class OB_EncodingUtilities {
    public static final int NON_LOSSY_ASCII = 7;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static int getDatabaseEncodingType(String encoding) {
        try {
            return Integer.parseInt(encoding.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Unknown numbers fall back to ISO-8859-1, the protocol's own one byte a character.
     */
    public static String getJavaEncoding(String encoding) {
        switch (getDatabaseEncodingType(encoding)) {
        case 1:
        case NON_LOSSY_ASCII:
            return "US-ASCII";
        case 3:
            return "EUC-JP";
        case 4:
            return "UTF-8";
        case 8:
            return "Shift_JIS";
        case 9:
            return "ISO-8859-2";
        case 10:
            return "UTF-16";
        case 11:
            return "windows-1251";
        case 12:
            return "windows-1252";
        case 13:
            return "windows-1253";
        case 14:
            return "windows-1254";
        case 15:
            return "windows-1250";
        case 21:
            return "ISO-2022-JP";
        case 30:
            return "x-MacRoman";
        default:
            return "ISO-8859-1";
        }
    }

    public static String toNonLossyASCII(String text) {
        return toNonLossyASCII(text, true);
    }

    /**
     * With escapeBackslash false a backslash goes as it is, for SQL text in which it is the SQL's
     * own escape and a doubled one already stands for one backslash.
     */
    public static String toNonLossyASCII(String text, boolean escapeBackslash) {
        StringBuilder buffer = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && escapeBackslash) {
                buffer.append("\\\\");
            } else if (c < 128) {
                buffer.append(c);
            } else if (c < 256) {
                buffer.append('\\').append(Integer.toOctalString(c));
            } else {
                buffer.append("\\u");
                for (int shift = 12; shift >= 0; shift -= 4) {
                    buffer.append(HEX_DIGITS[(c >> shift) & 0xF]);
                }
            }
        }
        return buffer.toString();
    }

    public static byte[] toNonLossyASCII(char[] chars, int length) {
        return toNonLossyASCII(new String(chars, 0, length)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Reverses toNonLossyASCII over length bytes from offset. A backslash not followed by a
     * backslash or a complete escape is kept as it is.
     */
    public static String getStringNonLossyEncoding(byte[] bytes, int offset, int length) {
        StringBuilder buffer = new StringBuilder(length);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            char c = (char) (bytes[i] & 0xFF);
            if (c == '\\' && i + 1 < end) {
                char next = (char) (bytes[i + 1] & 0xFF);
                if (next == '\\') {
                    i++;
                } else if (next == 'u' && i + 5 < end) {
                    try {
                        c = (char) Integer.parseInt(new String(bytes, i + 2, 4, StandardCharsets.ISO_8859_1), 16);
                        i += 5;
                    } catch (NumberFormatException e) {
                    }
                } else if (next >= '0' && next <= '3' && i + 3 < end) {
                    try {
                        c = (char) Integer.parseInt(new String(bytes, i + 1, 3, StandardCharsets.ISO_8859_1), 8);
                        i += 3;
                    } catch (NumberFormatException e) {
                    }
                }
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
