package com.solsavia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class OB_EncodingUtilitiesTest {

    /** Non-lossy ASCII: octal for 128 to 255, \\u from 256 up, a doubled backslash, ASCII as it is. */
    @Test
    void writesAndReadsBothNonLossyEscapes() {
        String text = "caf\u00e9 5\u20ac a\\b";
        String encoded = "caf\\351 5\\u20ac a\\\\b";
        assertEquals(encoded, OB_EncodingUtilities.toNonLossyASCII(text));
        byte[] bytes = encoded.getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(text, OB_EncodingUtilities.getStringNonLossyEncoding(bytes, 0, bytes.length));
    }
}
