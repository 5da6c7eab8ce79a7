/*
 * Runs a UDP exchange as a bound Android service. One thread blocks on receive and posts each
 * packet to a caller-set Handler as RECV_UDPDATAS, while each send runs on its own short-lived
 * thread. The orders last sent stay in sendBytesList. A Timer re-sends them every RESEND_INV ms
 * until finishTask clears the list or the retry limit is spent; in the second case SEND_TIMEOUT is
 * posted. A failure in the first send round posts SEND_ERROR instead. Clients bind, get the
 * instance through UdpBinder, call setRecvHandler, then send.
 */
package com.galdedex.splant.SystemDefinedLevel.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galdedex.splant.CommunicationLevel.UDPClient;
import com.galdedex.splant.R;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UdpService extends Service implements IUdpService {
    public static final int SEND_TIMEOUT = 100001;
    public static final int SEND_ERROR = 100002;
    public static final int RECV_UDPDATAS = 100000;
    //发送重试次数
    protected final int RESEND_COUNT = 2;
    //发送重试时间
    protected final int RESEND_INV = 2000;

    /**
     * Gets RECV_UDPDATAS with the bytes as obj, plus SEND_ERROR and SEND_TIMEOUT. While it is
     * null, received data is dropped and SEND_ERROR falls back to the toast handler.
     */
    protected Handler recvHandler;
    //命令发送时间
    private long sendTime;
    /**
     * Number of completed send rounds for the current list. It is reset to 0 by each new send call
     * and on timeout.
     */
    private int sendCount;
    /**
     * Orders still awaiting a reply. The list is synchronized because the caller's thread, the
     * send threads and the timer thread all read or clear it.
     */
    private List<byte[]> sendBytesList = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Fallback handler bound to the thread that constructs the service. It only reacts to
     * SEND_ERROR, by showing a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_ERROR) {
                Toast.makeText(UdpService.this, getString(R.string.gaiaa_network_error_txt), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void setRecvHandler(Handler recvHandler) {
        // A null argument is ignored, so once set, the handler can be replaced but never cleared.
        if (recvHandler != null) {
            this.recvHandler = recvHandler;
        }
    }

    private CommThread commThread;
    private CommTimerTask commTimerTask;
    private Timer commTimer;

    @Override
    public void onCreate() {
        try {
            // The null check starts the receive thread and the retry timer at most once per
            // instance. Exceptions are swallowed and leave both unset.
            if (commThread == null) {
                commThread = new CommThread();
                commThread.start();
                //启动计数定时器
                commTimerTask = new CommTimerTask();
                // First check runs after 50 ms, then every RESEND_INV.
                commTimer = new Timer();
                commTimer.schedule(commTimerTask, 50, RESEND_INV);
            }
        } catch (Exception e) {

        }
    }

    private UDPClient udpClient;

    public void sendSingleOrder(byte[] orderBytes) {
        sendCount = 0;
        // Dropping the old list restarts the retry cycle, so an earlier unanswered order is no
        // longer re-sent.
        sendBytesList.clear();
        sendBytesList.add(orderBytes);
        sendDatas(orderBytes);
    }

    public void sendOrderList(List<byte[]> bytesList) {
        sendCount = 0;
        sendBytesList.clear();
        sendBytesList.addAll(bytesList);
        // Every order of the list goes out, one after another; an empty bytesList sends nothing.
        sendDatas(bytesList.toArray(new byte[0][]));
    }

    private void sendDatas(final byte[]... sendBytes) {
        // Each call spawns a new thread, so sends from back-to-back calls can overlap. A failure
        // to start the thread is only printed.
        try {
            SendDatasThread sendDatasThread = new SendDatasThread(sendBytes);
            sendDatasThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void handleRecvMsg(byte[] recvBytes) {
        if (recvHandler != null) {
            // Runs on the receive thread; posting through recvHandler moves the bytes to that
            // handler's thread.
            recvHandler.obtainMessage(RECV_UDPDATAS, recvBytes).sendToTarget();
        }
    }

    public void finishTask() {
        // Call this once a reply has arrived. With the list empty, the next timer tick only resets
        // sendCount and posts no timeout.
        sendBytesList.clear();
    }

    public class UdpBinder extends Binder {
        public UdpService getService() {
            return UdpService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder returns this same service instance.
        return new UdpBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting first means the receive loop exits once its pending receive returns or
        // fails. Cancelling the timer stops any further re-sends.
        commThread.interrupt();
        commTimerTask.cancel();
        commTimer.cancel();
        // Closing the socket ends the receive that blocks the receive thread.
        if (udpClient != null) {
            udpClient.close();
        }
    }

    private class SendDatasThread extends Thread {
        private byte[][] sendDatas;

        public SendDatasThread(byte[]... sendDatas) {
            this.sendDatas = sendDatas;
        }

        @Override
        public void run() {
            try {
                for (byte[] datas : sendDatas) {
                    // The host comes from a system property with a built-in default, and the port
                    // is fixed. Each order is logged as hex only after its send returns without
                    // error.
                    udpClient.send(System.getProperty("splant.udp.host", "203.0.113.10"), 5012, datas);
                    Log.i("CommData", System_DataType_Util.bytesToHexString(datas, " "));
                }
                // Counted once per round, after all its orders went out; sendTime starts the
                // resend interval.
                sendCount++;
                sendTime = System.currentTimeMillis();
            } catch (Exception ex) {
                // Only a failure in the first round reports SEND_ERROR. A failing re-send just
                // clears the list, so the timer then finds nothing and stays silent.
                if (sendCount == 0) {
                    if (recvHandler != null) {
                        recvHandler.sendEmptyMessage(SEND_ERROR);
                    } else {
                        handler.sendEmptyMessage(SEND_ERROR);
                    }
                }
                sendBytesList.clear();
            }
        }
    }

    private class CommThread extends Thread {
        @Override
        public void run() {
            try {
                // If the client cannot be created, this thread ends and udpClient stays null.
                // Later sends then throw and land in the catch of SendDatasThread.
                if (udpClient == null) {
                    udpClient = new UDPClient();
                    //设置超时，单位毫秒ms
                    udpClient.setSoTimeout(0);
                }
            } catch (Exception ex) {
                return;
            }
            while (!isInterrupted()) {
                try {
                    // Any exception from receive is swallowed and the loop tries again. The loop
                    // ends only when the thread is interrupted.
                    byte[] bytes = udpClient.receive();
                    Log.i("CommData", System_DataType_Util.bytesToHexString(bytes, " "));
                    handleRecvMsg(bytes);
                } catch (Exception ex) {

                }
            }
            udpClient.close();
        }
    }

    private class CommTimerTask extends TimerTask {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            // sendTime starts at 0, so before any send this check always passes.
            if (curTime - sendTime >= RESEND_INV) {
                // One copy of the pending list, so a clear by another thread between the checks
                // and the sends cannot fail this task.
                List<byte[]> pending = new ArrayList<>(sendBytesList);
                // Example: sendSingleOrder sets sendCount to 0 and its send makes it 1. Two later
                // ticks re-send, making it 2 and then 3. The next tick sees 3 > 2, so it takes the
                // else branch.
                if ((pending.size() > 0) && (sendCount <= RESEND_COUNT)) {
                    sendDatas(pending.toArray(new byte[0][]));
                } else {
                    // Reached when the list is empty or the retries are spent. SEND_TIMEOUT goes
                    // out only in the second case, when the list still holds orders.
                    sendCount = 0;
                    if (recvHandler != null && pending.size() > 0) {
                        recvHandler.sendEmptyMessage(SEND_TIMEOUT);
                    }
                    sendBytesList.clear();
                }
            }
        }
    }
}
