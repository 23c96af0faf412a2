/*
 * Round-trips the bytes 0, 10, -1 and 127 through HEX's encoder and decoder, and expects null for
 * text holding a non-hex pair.
 */
package com.cynorix.msdk.tools;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class HEXTest {
    @Test
    public void hexDecodesItsOwnTextAndRefusesANonHexPair() {
        byte[] bytes = {0, 10, -1, 127};
        assertArrayEquals(bytes, HEX.hex2Byte(HEX.byte2Hex(bytes)));
        assertNull(HEX.hex2Byte("0aZZff"));
    }
}
