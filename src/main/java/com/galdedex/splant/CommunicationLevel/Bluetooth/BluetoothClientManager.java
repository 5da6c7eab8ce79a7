/*
 * Manages one Bluetooth serial-port (SPP) client link. connect starts a ConnectThread that opens
 * an RFCOMM socket, and on success connected hands that socket to a CommThread, which reads in a
 * loop and writes on request. Connection state lives in mState, is changed under the manager's
 * lock, and each change is reported to the IBluetoothComm callback. Incoming chunks go through
 * crcControlRevc, which joins chunks that arrive close together until a CRC16 check passes, then
 * delivers the frame without its two CRC bytes. getInstance hands out one shared manager, and
 * destroyBluntoothComm stops its threads and clears it.
 */
package com.galdedex.splant.CommunicationLevel.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.galdedex.splant.ProtocolLevel.CRC16;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙客户端管理控制类
 */
public class BluetoothClientManager {
    private String TAG = "Comm";
    /**
     * Null on a device without Bluetooth; open, close and the profile check test for that first.
     */
    private BluetoothAdapter bluetoothApt = BluetoothAdapter.getDefaultAdapter();
    /**
     * 串口服务(SPP)的标准UUID
     */
    private final String UUIDStr = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * 通信管理对象
     */
    public IBluetoothComm iBluetoothComm;

    /**
     * Holds one of the STATE_ constants and is changed through setState after construction.
     */
    private int mState;
    private ConnectThread mConnectThread;
    /**
     * 蓝牙连接服务对象
     */
    private CommThread commThread;
    /**
     * 无状态
     */
    public static final int STATE_NONE = 0;
    /**
     * 正在连接
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * 已经连接
     */
    public static final int STATE_CONNECTED = 2;

    /**
     * Reported when a connect attempt fails or its socket could not be created.
     */
    public static final int STATE_CONNECTFAILURE = 4;

    /**
     * 实例化通信服务对象
     * @param iBluetoothComm - 接收服务通信服务
     */
    public BluetoothClientManager(IBluetoothComm iBluetoothComm){
        this.iBluetoothComm = iBluetoothComm;
        mState = STATE_NONE;
        readBuffer = new byte[READBUFFER_LENGTH];
    }

    private static BluetoothClientManager bluetoothClientManager;
    /**
     * Double-checked creation keeps the first caller's callback, so later calls with another
     * callback still get this manager and the first callback until destroyBluntoothComm clears the
     * field.
     */
    public static BluetoothClientManager getInstance(IBluetoothComm iBluetoothComm){
        if (bluetoothClientManager == null){
            synchronized (BluetoothClientManager.class) {
                if (bluetoothClientManager == null){
                    bluetoothClientManager = new BluetoothClientManager(iBluetoothComm);
                }
            }
        }
        return bluetoothClientManager;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return bluetoothApt.getBondedDevices();
    }

    private synchronized void setState(int state) {
        mState = state;
    }

    public int getConnectState() {
        return mState;
    }

    /**
     * Looks at the system's profile connections, not at mState or this manager's socket, so it can
     * be true while this manager is not connected.
     */
    public boolean getBluetoothConnectState(){
        boolean connectState = false;
        // 第一个处于已连接状态的配置文件的状态，没有则为-1
        int flag = -1;
        if(bluetoothApt!=null){
            if (bluetoothApt.isEnabled()) {
                int a2dp = bluetoothApt.getProfileConnectionState(BluetoothProfile.A2DP);// a2dp代表A2DP设备
                int headset = bluetoothApt.getProfileConnectionState(BluetoothProfile.HEADSET);// headset代表Headset设备
                int health = bluetoothApt.getProfileConnectionState(BluetoothProfile.HEALTH);// health代表health设备
                int gatt = bluetoothApt.getProfileConnectionState(BluetoothProfile.GATT);// gatt代表gatt设备
                int gattsvr = bluetoothApt.getProfileConnectionState(BluetoothProfile.GATT_SERVER);// gattsvr代表gatt-server设备

                // Returns true when the adapter is on and any of the five profiles reports
                // STATE_CONNECTED, and false when the adapter is missing or off.
                if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                    flag = a2dp;
                } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                    flag = headset;
                } else if (health == BluetoothProfile.STATE_CONNECTED) {
                    flag = health;
                } else if (gatt == BluetoothProfile.STATE_CONNECTED) {
                    flag = gatt;
                }else if (gattsvr == BluetoothProfile.STATE_CONNECTED) {
                    flag = gattsvr;
                }
            }
            // flag is only compared with -1, so which profile matched does not change the result.
            connectState = flag != -1;
        }
        return connectState;
    }

    private BluetoothDevice bluetoothDevice;

    private void setDevice(BluetoothDevice bluetoothDevice){
        this.bluetoothDevice = bluetoothDevice;
    }
    public BluetoothDevice getDevice(){
        return bluetoothDevice;
    }

    public void openBluetooth(){
        if(bluetoothApt != null){
            if(!bluetoothApt.isEnabled()){
                // enable only starts turning the adapter on and returns before it is on, so
                // isEnabled may still be false right after.
                bluetoothApt.enable();
            }
        }
    }

    public void closeBluetooth(){
        if(bluetoothApt != null){
            if(bluetoothApt.isEnabled()){
                bluetoothApt.disable();
            }
        }
    }

    public boolean isEnabled(){
        return bluetoothApt.isEnabled();
    }
    /**
     * 连接对应蓝牙设备
     * @param device
     */
    public synchronized void connect(BluetoothDevice device) {
        //蓝牙连接
        if (mConnectThread != null){
            // Closing the old attempt's socket makes its blocking connect throw; mConnectThread is
            // replaced right after, so the old thread is no longer current and reports no failure.
            mConnectThread.cancel();
            mConnectThread = null;
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();

        setDevice(device);
        setState(STATE_CONNECTING);
        iBluetoothComm.returnCommState(STATE_CONNECTING);
    }


    /**
     * 向蓝牙设备写数据
     * @param datas
     */
    public void writeDatas(byte[] datas){

        CommThread tempService;
        synchronized (this){
            // Writes are dropped silently unless the state is STATE_CONNECTED.
            if (mState != STATE_CONNECTED) return;
            tempService = commThread;
        }

        if (tempService != null){
            // The write runs outside the lock, so a blocking write does not stall connect,
            // connected or the read loop's final state check.
            tempService.writeDatas(datas);
        }

    }

    /**
     * Called from ConnectThread.run once socket.connect succeeds; any earlier CommThread is closed
     * first so that only one thread reads.
     */
    public synchronized void connected(BluetoothSocket socket){
        if (commThread != null){
            commThread.cancel();
            commThread = null;
        }

        commThread = new CommThread(socket);
        commThread.start();
        setState(STATE_CONNECTED);
        iBluetoothComm.returnCommState(STATE_CONNECTED);

    }
    private final int READBUFFER_LENGTH = 2048;
    /**
     * Filled by each CommThread read, so at most 2048 bytes arrive per read call.
     */
    private byte[] readBuffer;
    /**
     * 具体蓝牙通信服务
     *
     */
    private class CommThread extends Thread{
        private BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        /**
         * Cleared only by cancel, which ends the read loop; volatile so the loop sees it.
         */
        private volatile boolean running = true;

        public CommThread(BluetoothSocket socket){
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            mmSocket = socket;
            try {
                // If either getter throws, the matching stream field stays null.
                tmpIn = mmSocket.getInputStream();
                tmpOut = mmSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void writeDatas(byte[] datas){
            try {

                mmOutStream.write(datas);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends the CRC16 bytes through CRC16.addCrc16Bytes; a null array passes through
         * unchanged.
         */
        private byte[] addCrc(byte[] datas){
            if(datas != null){
                datas = CRC16.addCrc16Bytes(datas);
            }
            return datas;
        }

        @Override
        public void run() {
            while (running){
                // cancel may null the field meanwhile, so it is read once per pass.
                BluetoothSocket socket = mmSocket;
                if(socket != null && socket.isConnected()){
                    try {
                        // Blocks until data arrives. A return of -1 at end of stream ends the
                        // loop, as a failed read or a closed socket does.
                        int bytesNum = mmInStream.read(readBuffer);
                        // A read of zero bytes delivers nothing and the loop reads again.
                        if (bytesNum > 0){
                            byte[] revcBytes = System_DataType_Util.getPartBytes(readBuffer, bytesNum);

                            crcControlRevc(revcBytes);
                        } else if (bytesNum < 0){
                            break;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    break;
                }
            }
            // The link was lost rather than cancelled: report the disconnect, unless a newer
            // connect has already moved the state on.
            synchronized (BluetoothClientManager.this){
                if (running && mState == STATE_CONNECTED){
                    setState(STATE_NONE);
                    iBluetoothComm.returnCommState(STATE_NONE);
                }
            }

        }

        /**
         * running is cleared before closing, so when the blocked read throws on close, the loop does
         * not run again.
         */
        public void cancel(){
            try {
                running = false;
                mmSocket.close();
                mmSocket = null;
            } catch (IOException e) {
                Log.e("bluetooth_socket", "关闭异常1" + e.toString());
            }
        }
    }

    /**
     * Largest gap in milliseconds allowed between two chunks of one frame.
     */
    private final int RECV_MAXINV = 100;
    private RecvTask recvTask;
    private byte[] totalRecvDatas;
    private long preRecvDateTime = 0;
    /**
     * Runs on the read thread. Example: a 6-byte chunk and then a 4-byte chunk 30 ms later form 10
     * bytes, and if they pass the check receiveBytes gets the first 8. If the 4-byte chunk came
     * 150 ms later, the 6 bytes would be dropped and only the 4 checked.
     */
    private void crcControlRevc(byte[] revcBytes){
        long curRecvDateTime = System.currentTimeMillis();
        if(totalRecvDatas != null && (curRecvDateTime-preRecvDateTime) > RECV_MAXINV){
            totalRecvDatas = null;
            Log.i(TAG, "接收时间差= "+(curRecvDateTime-preRecvDateTime));
        }
        // Updated for every chunk, so the 100 ms limit is measured from the previous chunk, not
        // from the start of the frame.
        preRecvDateTime = curRecvDateTime;
        if(totalRecvDatas == null){
            totalRecvDatas = revcBytes;
        } else{
            totalRecvDatas = System_DataType_Util.mergeBytes(totalRecvDatas, revcBytes);
        }

        if(CRC16.checkCRC(totalRecvDatas)){
            Log.i(TAG, "收到内容通过CRC: " + System_DataType_Util.bytesToHexString(totalRecvDatas, " "));
            // Removes the two trailing CRC bytes before delivery.
            totalRecvDatas = System_DataType_Util.getPartBytes(totalRecvDatas, totalRecvDatas.length-2);
            iBluetoothComm.receiveBytes(totalRecvDatas);
            totalRecvDatas = null;
        } else{
            // Only the new chunk is logged; the joined bytes are kept so the next chunk can
            // complete the frame.
            Log.i(TAG, "收到内容: " + System_DataType_Util.bytesToHexString(revcBytes, " "));
        }
    }
    /**
     * Gathers chunks by time instead of by CRC. The first chunk starts a RecvTask on a new Timer
     * ticking every 2 ms, chunks that arrive while it runs are appended, and the task delivers the
     * whole buffer as received.
     */
    private void timerControlRevc(byte[] revcBytes){
        if(recvTask == null || !recvTask.getRevcState()){
            recvTask = new RecvTask();
            totalRecvDatas = revcBytes;
            recvTask.setRevcState(true);
            Timer timer = new Timer();
            timer.schedule(recvTask, 0, INTERVAL);
        } else{
            if(totalRecvDatas != null){
                totalRecvDatas = System_DataType_Util.mergeBytes(totalRecvDatas, revcBytes);
            }
        }
    }

    private final int REVCINTERVAL_MAXTIME = 50;
    private final int INTERVAL = 2;
    private class RecvTask extends TimerTask {

        private boolean isRevcState;
        private int recvInterval;
        public boolean getRevcState() {
            return isRevcState;
        }

        public void setRevcState(boolean revcState) {
            this.isRevcState = revcState;
        }

        @Override
        public void run() {
            // recvInterval grows by 2 per tick from 0, so it reaches 50 after 25 ticks and the
            // 26th tick, about 50 ms after the first chunk, delivers and cancels the task.
            if(recvInterval >= REVCINTERVAL_MAXTIME){
                if(totalRecvDatas != null){
                    iBluetoothComm.receiveBytes(totalRecvDatas);
                }
                cancel();
                // Cleared so the next chunk starts a new task with a new buffer.
                isRevcState = false;
            }else{
                recvInterval += INTERVAL;
            }
        }
    }
    /**
     * 连接蓝牙具体处理线程
     *
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private BluetoothDevice mmDevice;

        /**
         * Creates an RFCOMM socket for the SPP UUID; if that throws, mmSocket stays null and run
         * reports a failure.
         */
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            mmDevice = device;
            try {
                /**
                 * 生成Socket对象
                 */
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString(UUIDStr));
            } catch (IOException e) {
                Log.e("bluetooth_socket", "创建scoket异常！");
            }
            mmSocket = tmp;
        }

        public void run() {
            // cancel may null mmSocket while this runs, so the socket is read once. It is null when
            // creating it failed (Bluetooth off) or cancel came before this thread started.
            BluetoothSocket socket = mmSocket;
            // 停止蓝牙的搜索
            bluetoothApt.cancelDiscovery();

            try {
                // 连接蓝牙
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (socket == null){
                    throw new IOException("no socket");
                }
                // Blocks until the link is up or fails; cancel closing the socket makes it throw.
                socket.connect();
                Log.e("bluetooth_socket", "连接成功！");
            } catch (IOException e) {
                // On failure the socket is closed and no comm thread is started. An attempt that
                // a newer connect or destroy has replaced reports nothing.
                synchronized (BluetoothClientManager.this){
                    if (mConnectThread == this){
                        setState(STATE_CONNECTFAILURE);
                        iBluetoothComm.returnCommState(STATE_CONNECTFAILURE);
                    }
                }
                Log.e("bluetooth_socket", "连接异常" + e.toString());
                try {
                    if (socket != null){
                        socket.close();
                    }

                } catch (IOException e2) {
                    Log.e("bluetooth_socket", "关闭异常" + e2.toString());
                }
                return;
            }
            /**
             *开启通信管理服务,并传递对应Socket
             */
            connected(socket);
        }


        /**
         * Closing the socket aborts a pending connect; errors while closing are ignored.
         */
        public void cancel() {
            try {
                if (mmSocket != null){
                    mmSocket.close();
                }
                mmSocket = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * 蓝牙服务接口，向外提供通信数据接口
     *
     */
    public interface IBluetoothComm {

        /**
         * Receives each frame that passed the CRC check with its two CRC bytes removed; on the
         * timer path it receives the gathered bytes unchanged.
         */
        void receiveBytes(byte[] receiveDatas);

        /**
         * Receives the new STATE_ constant each time mState changes.
         */
        void returnCommState(int stateCode);
    }

    /**
     * Clearing the static field makes the next getInstance build a new manager with its new
     * callback. A pending connect attempt is cancelled so it opens nothing on this manager.
     */
    public void destroyBluntoothComm(){
        if(commThread != null){
            Log.i(TAG, "通讯释放");
            commThread.cancel();
            commThread = null;
        }
        if (mConnectThread != null){
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if(recvTask != null){
            // Stops a pending timer task from running again, so its buffer is not delivered.
            recvTask.cancel();
        }
        bluetoothClientManager = null;
    }
}
