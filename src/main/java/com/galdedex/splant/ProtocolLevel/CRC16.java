/*
 * Computes a 16-bit CRC over a prefix of a byte array, appends it to outgoing frames and checks it
 * on incoming ones. addCrc16Bytes and checkCRC both rest on crc16, so the sending and checking
 * sides use the same byte order.
 */
package com.galdedex.splant.ProtocolLevel;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF), written low byte first.
 * Shared by the app's frames and the device they go to.
 */
public class CRC16 {

    /**
     * length lets checkCRC cover everything except the trailing two bytes. With length 0 the
     * result is 0xFFFF.
     */
    public static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * @return a new array: the bytes followed by their CRC, low byte first.
     */
    public static byte[] addCrc16Bytes(byte[] bytes) {
        byte[] result = new byte[bytes.length + 2];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        int crc = crc16(bytes, bytes.length);
        // A crc of 0x1234 is written as 0x34 and then 0x12.
        result[bytes.length] = (byte) crc;
        result[bytes.length + 1] = (byte) (crc >> 8);
        return result;
    }

    /**
     * @return whether the last two bytes are the CRC of the rest; false for fewer than 3 bytes.
     */
    public static boolean checkCRC(byte[] bytes) {
        if (bytes == null || bytes.length < 3) {
            return false;
        }
        int n = bytes.length - 2;
        int crc = crc16(bytes, n);
        // Both sides are compared as signed bytes, so values above 0x7F still match.
        return bytes[n] == (byte) crc && bytes[n + 1] == (byte) (crc >> 8);
    }
}
