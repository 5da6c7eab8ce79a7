/*
 * Builds fixed-layout byte frames for device commands and reads soil values out of received byte
 * arrays. The singleton returned by getInstance keeps a 21-byte header, filled by
 * setChangelessBytes, that holds the head byte, the user id bytes and 16 device id bytes. Each
 * builder copies that header into a new array and then writes the output of CRC16.addCrc16Bytes
 * from index 21. That output covers a command made of 0x55, the device id, a command byte, a
 * two-byte payload length and the payload. setChangelessBytes must run before any builder, or
 * frames carry the header's initial values.
 */
package com.galdedex.splant.ProtocolLevel;

import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;

/**
 * The communication protocol of sPlant
 */
@SuppressWarnings("unused")
public class sPlantCProtocol {

    /**
     * Becomes byte 0 of every frame through changelessBytes.
     */
    public static final byte HEAD_HEX = (byte) 0xBB;

    public static final int UNFIND_USER = 10000;
    public static final int DEVICE_OFFLINE = 10001;
    public static final int DEVICE_BUSY = 10002;

    private static sPlantCProtocol protocol;

    /**
     * Lazily creates the single instance while holding a lock on the class, so concurrent first
     * calls receive the same object.
     */
    public static sPlantCProtocol getInstance() {
        synchronized (sPlantCProtocol.class) {
            if (protocol == null) {
                protocol = new sPlantCProtocol();
            }
        }
        return protocol;
    }

    /**
     * Static, so it belongs to the class rather than the instance; it holds the 16 device id bytes
     * that each command copies to indexes 1 through 16.
     */
    private static byte[] deviceIdBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The 21-byte frame header: index 0 is HEAD_HEX, the user id bytes start at index 1, and the
     * device id bytes fill indexes 5 through 20.
     */
    private byte[] changelessBytes = {HEAD_HEX, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0};

    /* change设备id bytes */
    public void setChangelessBytes(int userId, String deviceId) {
        // Writes the user id bytes from index 1 in the order that intToBytesSmallEndian returns
        // them.
        byte[] bytes = System_DataType_Util.intToBytesSmallEndian(userId);
        for (int i = 0; i < bytes.length; i++) {
            changelessBytes[i + 1] = bytes[i];
        }
        // Only a 32-character hex id, which gives 16 bytes, updates the device id. Any other
        // length keeps the previous device id bytes while the user id is still replaced. A null
        // deviceId throws here.
        if (deviceId.length() == 32) {
            byte[] dBytes = System_DataType_Util.hexStringToBytes(deviceId);
            for (int i = 0; i < dBytes.length; i++) {
                deviceIdBytes[i] = dBytes[i];
                changelessBytes[i + 5] = dBytes[i];
            }
        }
    }

    public byte[] getGrossParas() {
        // The size is 43 = 21 header bytes + 20 command bytes + 2 more, so the array from
        // CRC16.addCrc16Bytes must be at most 22 bytes long, or the copy starting at index 21
        // throws.
        byte[] gParasBytes = new byte[43];
        for (int i = 0; i < changelessBytes.length; i++) {
            gParasBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[20];
        // Layout shared by every builder: 0x55, the device id at indexes 1 to 16, a command byte
        // at 17, and a length at 18 and 19, high byte first. The length always equals the number
        // of payload bytes after index 19. Here it is 0 because this command has no payload.
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x24;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x0;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            gParasBytes[i + 21] = deviceOrder_crc[i];
        }

        return gParasBytes;
    }

    /**
     * Builds the same 43-byte, no-payload frame as getGrossParas, with 0x0c as the command byte.
     */
    public byte[] getSoilParas() {
        byte[] soilParasBytes = new byte[43];
        for (int i = 0; i < changelessBytes.length; i++) {
            soilParasBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[20];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x0c;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x0;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            soilParasBytes[i + 21] = deviceOrder_crc[i];
        }

        return soilParasBytes;
    }

    /**
     * Builds the same 43-byte, no-payload frame as getGrossParas, with 0x0a as the command byte.
     */
    public byte[] getAmbParas() {
        byte[] ambParasBytes = new byte[43];
        for (int i = 0; i < changelessBytes.length; i++) {
            ambParasBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[20];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x0a;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x0;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            ambParasBytes[i + 21] = deviceOrder_crc[i];
        }

        return ambParasBytes;
    }

    /* 水位,浇水 */
    public byte[] setWaterState(int state) {
        // The size is 59 = 21 + a 36-byte command + 2. The length 0x00 0x10 declares 16 payload
        // bytes: the state at index 20 and 15 zero bytes after it.
        byte[] waterStateBytes = new byte[59];
        for (int i = 0; i < changelessBytes.length; i++) {
            waterStateBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[36];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x03; // 0003
        deviceOrder[18] = 0x00;
        deviceOrder[19] = 0x10;
        // The cast keeps only the low 8 bits, so a state of 300 becomes 44 and 255 is stored as
        // the signed byte -1.
        deviceOrder[20] = (byte) state;
        // new byte[] already zero-fills these bytes, so this loop only makes the padding explicit.
        for (int i = 0; i < 15; i++) {
            deviceOrder[i + 21] = 0x00;
        }

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            waterStateBytes[i + 21] = deviceOrder_crc[i];
        }

        return waterStateBytes;
    }

    /* 喷淋,浇水 */
    public byte[] setSpray(int state) {
        // Same frame shape as setWaterState, with 0x02 as the command byte instead of 0x03.
        byte[] sprayBytes = new byte[59];
        for (int i = 0; i < changelessBytes.length; i++) {
            sprayBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[36];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x02; // 0002
        deviceOrder[18] = 0x00;
        deviceOrder[19] = 0x10;
        deviceOrder[20] = (byte) state;
        for (int i = 0; i < 15; i++) {
            deviceOrder[i + 21] = 0x00;
        }

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            sprayBytes[i + 21] = deviceOrder_crc[i];
        }

        return sprayBytes;
    }

    public byte[] setWorkMode(int mode) {
        // The size is 44 = 21 + a 21-byte command + 2, carrying one payload byte (the mode)
        // declared by the length 0x00 0x01.
        byte[] workModeBytes = new byte[44];
        for (int i = 0; i < changelessBytes.length; i++) {
            workModeBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[21];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x09;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x01;
        deviceOrder[20] = (byte) mode;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            workModeBytes[i + 21] = deviceOrder_crc[i];
        }

        return workModeBytes;
    }

    /* 升降杆 */
    public byte[] setPoleDownUp(int state) {
        // Same one-byte-payload shape as setWorkMode, with 0x1d as the command byte and the state
        // as the payload.
        byte[] poleDownUpBytes = new byte[44];
        for (int i = 0; i < changelessBytes.length; i++) {
            poleDownUpBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[21];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x1d; // 001d
        deviceOrder[18] = 0x00;
        deviceOrder[19] = 0x01;
        deviceOrder[20] = (byte) state;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            poleDownUpBytes[i + 21] = deviceOrder_crc[i];
        }

        return poleDownUpBytes;
    }

    public byte[] setLightValue(int value) {
        // The size is 51 = 21 + a 28-byte command + 2. The length 0x00 0x08 covers the value byte
        // at index 20 plus seven zero bytes.
        byte[] lightValue = new byte[51];
        for (int i = 0; i < changelessBytes.length; i++) {
            lightValue[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[28];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x01;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x08;
        deviceOrder[20] = (byte) value;
        for (int i = 0; i < 7; i++) {
            deviceOrder[i + 21] = 0x0;
        }

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            lightValue[i + 21] = deviceOrder_crc[i];
        }

        return lightValue;
    }

    /* 灯光时间 */
    public byte[] setLightTime(int startTime, int endTime) {
        // The size is 49 = 21 + a 26-byte command + 2. The six payload bytes are the start time,
        // two zeros, the end time and two more zeros.
        byte[] lightTimeBytes = new byte[49];
        // Each time is cut to one byte, so only 0 to 255 survive unchanged; for example, 1000
        // becomes -24.
        byte stime = (byte) startTime;
        byte etime = (byte) endTime;
        for (int i = 0; i < changelessBytes.length; i++) {
            lightTimeBytes[i] = changelessBytes[i];
        }


        /* 设备命令 */
        byte[] deviceOrder = new byte[26];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x27;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x06;
        deviceOrder[20] = stime;
        deviceOrder[21] = 0x0;
        deviceOrder[22] = 0x0;
        deviceOrder[23] = etime;
        deviceOrder[24] = 0x0;
        deviceOrder[25] = 0x0;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            lightTimeBytes[i + 21] = deviceOrder_crc[i];
        }

        return lightTimeBytes;
    }

    public byte[] setLightMode(int mode) {
        // One-byte-payload frame like setWorkMode, with 0x29 as the command byte.
        byte[] lightModeBytes = new byte[44];
        for (int i = 0; i < changelessBytes.length; i++) {
            lightModeBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[21];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x29; // 0029
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x01;
        deviceOrder[20] = (byte) mode;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            lightModeBytes[i + 21] = deviceOrder_crc[i];
        }

        return lightModeBytes;
    }

    /* postion 0: 取最后一个大于 0 的值 */
    public int getSoilmoisture(byte[] datas, int postion) {
        // Readings sit every 3 bytes from index 23, at 23, 26, 29 and 32. For position 0 the loop
        // keeps the last strictly positive reading and returns 0 if there is none; for example,
        // 40, 0, 35 and -1 give 35. Bytes of 0x80 or above read as negative and are skipped.
        int r = 0;
        if (postion == 0) {
            for (int i = 0; i < 4; i++) {
                int d = datas[i * 3 + 23];
                if (d > 0) {
                    r = d;
                }
            }
        } else {
            // Position n reads index (n - 1) * 3 + 23 directly, so position 2 reads 26. There is
            // no range check, and the result is signed, so a byte of 0xC8 returns -56.
            int p = postion - 1;
            r = datas[p * 3 + 23];
        }
        return r;
    }

    /* postion 0: 取最后一个大于 0 的值 */
    public int getSoilnutrient(byte[] datas, int postion) {
        // Same scheme as getSoilmoisture shifted one byte later: readings at 24, 27, 30 and 33, so
        // position 1 reads index 24.
        int r = 0;
        if (postion == 0) {
            for (int i = 0; i < 4; i++) {
                int d = datas[i * 3 + 24];
                if (d > 0) {
                    r = d;
                }
            }
        } else {
            int p = postion - 1;
            r = datas[p * 3 + 24];
        }
        return r;
    }

    public byte[] startFlz(int minute) {
        // One-byte-payload frame with 0x2b as the command byte. The minute value is cut to its low
        // 8 bits, so 256 becomes 0.
        byte[] startFlzBytes = new byte[44];
        for (int i = 0; i < changelessBytes.length; i++) {
            startFlzBytes[i] = changelessBytes[i];
        }

        /* 设备命令 */
        byte[] deviceOrder = new byte[21];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x2b; // 002b
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x01;
        deviceOrder[20] = (byte) minute;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            startFlzBytes[i + 21] = deviceOrder_crc[i];
        }

        return startFlzBytes;
    }

    /* 风力扇时间 */
    public byte[] setFlzTime(int startTime, int runTime) {
        // Uses command byte 0x27 and the same layout as setLightTime, with runTime in the slot
        // that setLightTime uses for the end time.
        byte[] flzTimeBytes = new byte[49];
        byte stime = (byte) startTime;
        byte rtime = (byte) runTime;
        for (int i = 0; i < changelessBytes.length; i++) {
            flzTimeBytes[i] = changelessBytes[i];
        }


        /* 设备命令 */
        byte[] deviceOrder = new byte[26];
        deviceOrder[0] = 0x55;
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceOrder[i + 1] = deviceIdBytes[i];
        }
        deviceOrder[17] = 0x27;
        deviceOrder[18] = 0x0;
        deviceOrder[19] = 0x06;
        deviceOrder[20] = stime;
        deviceOrder[21] = 0x0;
        deviceOrder[22] = 0x0;
        deviceOrder[23] = rtime;
        deviceOrder[24] = 0x0;
        deviceOrder[25] = 0x0;

        /* 设备命令 CRC 校验 */
        byte[] deviceOrder_crc = CRC16.addCrc16Bytes(deviceOrder);
        for (int i = 0; i < deviceOrder_crc.length; i++) {
            flzTimeBytes[i + 21] = deviceOrder_crc[i];
        }

        return flzTimeBytes;
    }

}
