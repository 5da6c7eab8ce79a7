/*
 * Stateless static helpers that pack ints into little-endian bytes, render bytes as hex or bit
 * strings, and slice or join byte arrays. byteToInt and intToBytesSmallEndian are inverses of each
 * other.
 */
package com.galdedex.splant.SystemDefinedLevel.Utils;

/**
 * Conversions between bytes, bits, ints and hex strings.
 */
public class System_DataType_Util {

    /**
     * @return the 8 bits of b as '0'/'1', most significant first.
     */
    public static String byteToBit(byte b) {
        StringBuilder bits = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            // The byte is sign-extended to int, but shifting by at most 7 and masking with 1 still
            // yields its own bits; (byte) 0x80 gives "10000000".
            bits.append((b >> i) & 1);
        }
        return bits.toString();
    }

    /**
     * @return the little-endian int in bytes[offset..offset+3].
     */
    public static int byteToInt(byte[] bytes, int offset) {
        // Masking with 0xFF stops sign extension; bytes {0x01, 0x02, 0, 0} give 0x0201 = 513.
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * @return value as 4 bytes, low byte first.
     */
    public static byte[] intToBytesSmallEndian(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * @return upper-case hex digits of each byte, joined by separator.
     */
    public static String bytesToHexString(byte[] bytes, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                hex.append(separator);
            }
            // {0x0A, (byte) 0xFF} with separator ":" gives "0A:FF"; an empty array gives "".
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    /**
     * @return the bytes written by two hex digits each.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last digit, and a non-hex pair throws NumberFormatException;
        // "0AFF" gives {10, -1}, since 255 cast to byte is -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return bytes[start..end], both included.
     */
    public static byte[] getPartBytes(byte[] bytes, int start, int end) {
        // The end is inclusive: start 2, end 4 copies 3 bytes, and an end one below start gives an
        // empty array.
        byte[] part = new byte[end - start + 1];
        System.arraycopy(bytes, start, part, 0, part.length);
        return part;
    }

    /**
     * @return the first length bytes.
     */
    public static byte[] getPartBytes(byte[] bytes, int length) {
        return getPartBytes(bytes, 0, length - 1);
    }

    public static byte[] mergeBytes(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public static boolean isEmptyOrNull(String text) {
        return text == null || text.length() == 0;
    }
}
