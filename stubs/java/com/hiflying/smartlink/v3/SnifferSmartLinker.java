/*
 * Stand-in for the HiFlying SmartLink SDK (com.hiflying.smartlink): hands the Wi-Fi SSID and
 * password to the device. The stand-in sends them in one UDP datagram to the device stand-in at
 * system property "splant.udp.host" (default 203.0.113.10), port 5012, and waits for its answer.
 */
package com.hiflying.smartlink.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * Sends "SMARTLINK\n&lt;ssid&gt;\n&lt;password&gt;" (UTF-8) every second for up to 10 s until a datagram
 * "LINKED\n&lt;mac&gt;" comes back. A new start ends the run before it without any callback.
 */
public class SnifferSmartLinker {
    private static final int PORT = 5012;
    private static final int RESEND_MS = 1000;
    private static final int TIMEOUT_MS = 10000;
    private static final String ANSWER = "LINKED\n";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static SnifferSmartLinker instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnSmartLinkListener listener;
    private DatagramSocket runSocket;

    private SnifferSmartLinker() {
    }

    public static synchronized SnifferSmartLinker getInstence() {
        if (instance == null) {
            instance = new SnifferSmartLinker();
        }
        return instance;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a run on a background thread; the listener is told the result on the main thread.
     *
     * @throws Exception if no UDP socket can be opened
     */
    public synchronized void start(Context context, String password, String ssid) throws Exception {
        if (runSocket != null) {
            runSocket.close();
        }
        final DatagramSocket socket = new DatagramSocket();
        runSocket = socket;
        final byte[] data = ("SMARTLINK\n" + ssid + "\n" + password).getBytes(UTF8);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mac = null;
                try {
                    mac = link(socket, data);
                } catch (Exception e) {
                    // Unknown host, no network or socket closed: no answer.
                }
                synchronized (SnifferSmartLinker.this) {
                    if (runSocket != socket) {
                        return;
                    }
                    runSocket = null;
                }
                socket.close();
                report(mac);
            }
        }, "SnifferSmartLinker").start();
    }

    /**
     * Returns the MAC of the first answer, or null after TIMEOUT_MS.
     */
    private static String link(DatagramSocket socket, byte[] data) throws Exception {
        InetAddress host = InetAddress.getByName(System.getProperty("splant.udp.host", "203.0.113.10"));
        DatagramPacket request = new DatagramPacket(data, data.length, host, PORT);
        byte[] buffer = new byte[512];
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            socket.send(request);
            long slotEnd = Math.min(System.currentTimeMillis() + RESEND_MS, end);
            long left;
            while ((left = slotEnd - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String text = new String(reply.getData(), reply.getOffset(), reply.getLength(), UTF8);
                if (text.startsWith(ANSWER)) {
                    return text.substring(ANSWER.length()).trim();
                }
            }
        }
        return null;
    }

    /** Posts onLinked and onCompleted, or onTimeOut when mac is null. */
    private void report(final String mac) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnSmartLinkListener l = listener;
                if (l == null) {
                    return;
                }
                if (mac != null) {
                    l.onLinked(new SmartLinkedModule(mac));
                    l.onCompleted();
                } else {
                    l.onTimeOut();
                }
            }
        });
    }
}
