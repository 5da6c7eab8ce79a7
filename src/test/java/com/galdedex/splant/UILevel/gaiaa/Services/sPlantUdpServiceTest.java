/*
 * Exercises sPlantUdpService over real loopback UDP under Robolectric, with a local DatagramSocket
 * on port 5012 acting as the device: it receives the orders the service sends and answers them
 * with framed replies. Each test binds the service through its binder, gives it a Device and a
 * Handler on the main looper, and checks which replies reach that handler as Messages. Replies are
 * dispatched only when the main looper is idled, so waitForMessages must run before any assertion
 * on received. tearDown destroys the service before it closes the peer socket.
 */
package com.galdedex.splant.UILevel.gaiaa.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galdedex.splant.ModelLevel.Device;
import com.galdedex.splant.ProtocolLevel.CRC16;
import com.galdedex.splant.ProtocolLevel.sPlantCProtocol;
import com.galdedex.splant.SystemDefinedLevel.Utils.System_DataType_Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class sPlantUdpServiceTest {
    /**
     * Thirty-two hex digits, which deviceReply turns into the 16 bytes it copies into each frame;
     * only replies carrying this id are expected to reach the handler.
     */
    static final String DEVICE_ID = "0123456789ABCDEF0011223344556677";

    private DatagramSocket peer;
    private ServiceController<sPlantUdpService> controller;
    private sPlantUdpService service;
    /**
     * Filled by the handler on the main looper, so it grows only while waitForMessages idles that
     * looper.
     */
    private final List<Message> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The service reads this property for its destination host, so pointing it at loopback
        // makes every order land on the peer socket below.
        System.setProperty("splant.udp.host", "127.0.0.1");
        peer = new DatagramSocket(null);
        // Set before bind so the fixed port 5012 can be bound again by each test.
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.1", 5012));
        // A five-second timeout makes receiveOrder throw SocketTimeoutException instead of
        // blocking forever when no order arrives.
        peer.setSoTimeout(5000);
        controller = Robolectric.buildService(sPlantUdpService.class).create();
        // The binder returned by onBind hands back the same service instance that
        // controller.create() built.
        service = ((sPlantUdpService.sPlantUdpBinder) controller.get().onBind(new Intent())).getService();
        Device device = new Device();
        device.setDevicesid(DEVICE_ID);
        service.setDevice(device);
        service.setRecvHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns, which would
                // clear what and obj before the assertions read them.
                received.add(Message.obtain(msg));
            }
        });
        Thread.sleep(300); // the receive thread opens the socket
    }

    @After
    public void tearDown() {
        controller.destroy();
        peer.close();
    }

    private DatagramPacket receiveOrder() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        peer.receive(packet);
        return packet;
    }

    private void reply(DatagramPacket to, byte[] bytes) throws Exception {
        // Answers to the sender's address and port, so the reply reaches the service's own socket
        // rather than a fixed port.
        peer.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }

    private void waitForMessages(int count, long millis) throws Exception {
        // Gives up silently at the deadline, and the caller's size assertion then reports the
        // missing message.
        long deadline = System.currentTimeMillis() + millis;
        while (received.size() < count && System.currentTimeMillis() < deadline) {
            // Runs the handler callbacks queued on the paused main looper; without this, received
            // never grows.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static byte[] deviceReply(String deviceId, int code) {
        // Builds a 30-byte body with 0xAA at index 0, the 16-byte id at 3 to 18, the code at 19
        // and zeros elsewhere, then passes it through CRC16.addCrc16Bytes, whose result is what
        // the service validates.
        byte[] body = new byte[30];
        body[0] = (byte) 0xAA;
        System.arraycopy(System_DataType_Util.hexStringToBytes(deviceId), 0, body, 3, 16);
        body[19] = (byte) code;
        return CRC16.addCrc16Bytes(body);
    }

    @Test
    public void sendsOrdersAndHandsOnRepliesForTheSelectedDevice() throws Exception {
        sPlantCProtocol.getInstance().setChangelessBytes(9, DEVICE_ID);
        byte[] order = sPlantCProtocol.getInstance().getGrossParas();
        service.sendSingleOrder(order);
        DatagramPacket sent = receiveOrder();
        assertArrayEquals(order, Arrays.copyOf(sent.getData(), sent.getLength()));

        // A well-formed reply from another id must be dropped, so only the next reply should
        // count.
        reply(sent, deviceReply("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 24));
        byte[] answer = deviceReply(DEVICE_ID, 24);
        reply(sent, answer);
        // Waiting here makes the valid reply the first message, before the bad frames are sent.
        waitForMessages(1, 3000);
        byte[] broken = deviceReply(DEVICE_ID, 5);
        // Flipping one bit inside the 30-byte body leaves the checksum stale, so this frame must
        // produce no message.
        broken[25] ^= 1;
        reply(sent, broken);
        // A five-byte frame, far shorter than the device layout, is still expected to surface, as
        // message what 2 carrying 10001.
        reply(sent, new byte[]{(byte) 0xAA, 0x11, 0x27, 0, 0});
        waitForMessages(2, 3000);
        service.finishTask();

        // Exactly two messages: the matching reply as what 3 with its raw bytes, and the short
        // frame as what 2; the foreign and corrupted replies yield nothing.
        assertEquals(2, received.size());
        assertEquals(3, received.get(0).what);
        assertArrayEquals(answer, (byte[]) received.get(0).obj);
        assertEquals(2, received.get(1).what);
        assertEquals(10001, received.get(1).obj);
    }

    @Test
    public void sendsEveryOrderOfAListAndDestroyFreesTheSocketAndThread() throws Exception {
        sPlantCProtocol.getInstance().setChangelessBytes(9, DEVICE_ID);
        byte[] status = sPlantCProtocol.getInstance().getGrossParas();
        byte[] soil = sPlantCProtocol.getInstance().getSoilParas();
        service.sendOrderList(Arrays.asList(status, soil));
        DatagramPacket first = receiveOrder();
        assertArrayEquals(status, Arrays.copyOf(first.getData(), first.getLength()));
        DatagramPacket second = receiveOrder();
        assertArrayEquals(soil, Arrays.copyOf(second.getData(), second.getLength()));
        service.finishTask();

        // Counted before destroy, so the check compares against whatever receive threads are alive
        // right now.
        int receivers = receiveThreads();
        controller.destroy();
        long deadline = System.currentTimeMillis() + 3000;
        // Polls for up to three seconds, because the thread ends after destroy returns rather than
        // during it.
        while (receiveThreads() == receivers && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Destroy must end exactly one CommThread.
        assertEquals(receivers - 1, receiveThreads());
        new DatagramSocket(first.getPort()).close(); // the service's port is free again
    }

    private static int receiveThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by the suffix of the class name, since the nested thread class is never
            // referenced directly.
            count += thread.isAlive() && thread.getClass().getName().endsWith("UdpService$CommThread") ? 1 : 0;
        }
        return count;
    }
}
