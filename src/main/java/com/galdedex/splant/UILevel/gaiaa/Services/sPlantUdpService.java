/*
 * Filters packets received by UdpService and passes accepted ones to recvHandler. A 5-byte packet
 * is forwarded at once as message 0x02, carrying byteToInt of the bytes from index 1, with no CRC
 * check. Any other packet must pass CRC16.checkCRC, start with 0xAA and be longer than 20 bytes.
 * The hex id built from getPartBytes(recvBytes, 3, 18) must also equal the selected device's
 * getDevicesid before the whole packet goes out as message 0x03.
 */
package com.galdedex.splant.UILevel.gaiaa.Services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ProtocolLevel.CRC16;
import com.galdedex.splant.SystemDefinedLevel.Services.UdpService;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;

public class sPlantUdpService extends UdpService {

    /**
     * Set through the service the binder returns; while it is null, no 0x03 packets are forwarded.
     */
    private Device device;

    public void setDevice(Device device) {
        this.device = device;
    }

    public class sPlantUdpBinder extends Binder {
        public sPlantUdpService getService() {
            return sPlantUdpService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new sPlantUdpBinder();
    }

    @Override
    public void handleRecvMsg(byte[] recvBytes) {
        if(recvBytes.length == 5){
            int state = System_DataType_Util.byteToInt(recvBytes, 1);
            if (recvHandler != null) {
                recvHandler.obtainMessage(0x02, state).sendToTarget();
            }
            return;
        }

        if (!CRC16.checkCRC(recvBytes) || recvBytes[0] != (byte) 0xAA) {
            return;
        }

        if (recvBytes.length <= 20) {
            return;
        }

        String deviceID = System_DataType_Util.bytesToHexString(
                System_DataType_Util.getPartBytes(recvBytes, 3, 18), "");

        //只转发当前选中设备的数据
        if (recvHandler != null && device != null && device.getDevicesid().equals(deviceID)){
            recvHandler.obtainMessage(0x03, recvBytes).sendToTarget();
        }
    }

}
