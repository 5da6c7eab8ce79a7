package com.galdedex.splant.ProtocolLevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class sPlantCProtocolTest {
    static final String DEVICE_ID = "0123456789ABCDEF0011223344556677";

    @Test
    public void everyBuilderFramesItsOrderBehindTheHeaderWithACheckedCrc() {
        sPlantCProtocol protocol = sPlantCProtocol.getInstance();
        protocol.setChangelessBytes(0x01020304, DEVICE_ID);
        // command byte and payload of each kind of frame
        Map<byte[], byte[]> frames = new LinkedHashMap<>();
        frames.put(protocol.getGrossParas(), new byte[]{0x24});
        frames.put(protocol.getSoilParas(), new byte[]{0x0C});
        frames.put(protocol.getAmbParas(), new byte[]{0x0A});
        frames.put(protocol.setWaterState(1), new byte[]{0x03, 0, 16, 1});
        frames.put(protocol.setSpray(1), new byte[]{0x02, 0, 16, 1});
        frames.put(protocol.setWorkMode(2), new byte[]{0x09, 0, 1, 2});
        frames.put(protocol.setPoleDownUp(1), new byte[]{0x1D, 0, 1, 1});
        frames.put(protocol.setLightValue(80), new byte[]{0x01, 0, 8, 80});
        frames.put(protocol.setLightTime(6, 20), new byte[]{0x27, 0, 6, 6, 0, 0, 20});
        frames.put(protocol.setLightMode(2), new byte[]{0x29, 0, 1, 2});
        frames.put(protocol.startFlz(16), new byte[]{0x2B, 0, 1, 16});
        frames.put(protocol.setFlzTime(3, 9), new byte[]{0x27, 0, 6, 3, 0, 0, 9});
        byte[] id = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
                0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
        for (Map.Entry<byte[], byte[]> entry : frames.entrySet()) {
            byte[] frame = entry.getKey();
            byte[] expected = entry.getValue();
            assertEquals((byte) 0xBB, frame[0]);
            assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(frame, 1, 5));
            assertArrayEquals(id, Arrays.copyOfRange(frame, 5, 21));
            assertEquals(0x55, frame[21]);
            assertArrayEquals(id, Arrays.copyOfRange(frame, 22, 38));
            if (expected.length == 1) {
                assertArrayEquals(new byte[]{expected[0], 0, 0}, Arrays.copyOfRange(frame, 38, 41));
            } else {
                assertArrayEquals(expected, Arrays.copyOfRange(frame, 38, 38 + expected.length));
                assertEquals(41 + expected[2] + 2, frame.length);
            }
            byte[] order = Arrays.copyOfRange(frame, 21, frame.length);
            assertTrue(CRC16.checkCRC(order));
            order[order.length / 2] ^= 0x10;
            assertFalse(CRC16.checkCRC(order));
        }
    }

    @Test
    public void crcIsModbusLowByteFirstAndShortFramesFail() {
        byte[] framed = CRC16.addCrc16Bytes("123456789".getBytes());
        assertEquals((byte) 0x37, framed[9]);
        assertEquals((byte) 0x4B, framed[10]);
        assertFalse(CRC16.checkCRC(new byte[]{1, 2}));
    }

    @Test
    public void deviceIdOfAnotherLengthKeepsThePreviousOne() {
        sPlantCProtocol protocol = sPlantCProtocol.getInstance();
        protocol.setChangelessBytes(7, DEVICE_ID);
        protocol.setChangelessBytes(7, "ABCD");
        byte[] frame = protocol.getGrossParas();
        assertEquals((byte) 0x01, frame[5]);
        assertEquals((byte) 0x77, frame[20]);
    }

    @Test
    public void soilReadingsComeFromEachProbeOrTheLastValidOne() {
        sPlantCProtocol protocol = sPlantCProtocol.getInstance();
        byte[] reply = new byte[40];
        // probes 1..4: moisture at 23, 26, 29, 32; nutrient one byte later
        reply[23] = 40;
        reply[24] = 7;
        reply[26] = 55;
        reply[27] = 9;
        reply[29] = (byte) 200;
        reply[30] = (byte) 0xF0;
        assertEquals(55, protocol.getSoilmoisture(reply, 2));
        assertEquals(7, protocol.getSoilnutrient(reply, 1));
        assertEquals(-56, protocol.getSoilmoisture(reply, 3));
        // position 0: the last probe above 0, skipping the negative and empty ones
        assertEquals(55, protocol.getSoilmoisture(reply, 0));
        assertEquals(9, protocol.getSoilnutrient(reply, 0));
        assertEquals(0, protocol.getSoilmoisture(new byte[40], 0));
    }
}
