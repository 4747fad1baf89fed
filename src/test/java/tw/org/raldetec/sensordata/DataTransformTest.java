/*
 * Checks DataTransform's byte helpers: hex text must decode to raw bytes, buildPacket must frame a
 * name into 20-slot packets, and a byte pair must read high-byte-first.
 */
package tw.org.raldetec.sensordata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataTransformTest {

    @Test
    public void hexToBytesKeepsBytesAbove7F() {
        // 0xA3 and 0x88 exceed 0x7F, so they must come back as negative Java bytes.
        assertArrayEquals(new byte[] { (byte) 0xA3, (byte) 0x88, 0x00, 0x0D }, DataTransform.hexToBytes("A388000D"));
    }

    @Test
    public void buildPacketSplitsAStringPast18Bytes() {
        short[] shortOne = DataTransform.buildPacket(1, "ab", (byte) 0x51);
        assertArrayEquals(new short[] { 0x51, 1, 'a', 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, shortOne);
        String name = "abcdefghijklmnopqrXY";
        short[] first = DataTransform.buildPacket(1, name, (byte) 0x51);
        // Each packet holds the code, the index, then 18 characters, so index 2 gets just "XY",
        // zero-padded.
        short[] second = DataTransform.buildPacket(2, name, (byte) 0x51);
        assertEquals(1, first[1]);
        assertEquals('r', first[19]);
        assertArrayEquals(new short[] { 0x51, 2, 'X', 'Y', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, second);
    }

    @Test
    public void wordsTakeTheFirstByteAsHigh() {
        assertEquals(0xFF38, DataTransform.unsignedWord((byte) 0xFF, (byte) 0x38));
        // Signed, 0xFF38 is 65336 - 65536 = -200.
        assertEquals(-200, DataTransform.signedWord((byte) 0xFF, (byte) 0x38));
    }
}
