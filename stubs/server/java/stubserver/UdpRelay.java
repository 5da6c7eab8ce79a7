/*
 * Stand-in for the sPlant app's UDP relay on port 5012 and the Wi-Fi set-up answer of its devices
 * (part of the stub server in this folder): checks each 0xBB frame and its order CRC, hands the
 * order to the addressed device and sends its 0xAA replies back, or the 5-byte status datagram
 * (10001, device offline) for a device it does not know or that is not activated; answers a
 * SMARTLINK text datagram by activating the device waiting for its Wi-Fi.
 */
package stubserver;

import com.galdedex.splant.ProtocolLevel.CRC16;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The relay socket and its receive thread.
 */
final class UdpRelay implements Runnable {

    static final int PORT = 5012;
    static final int DEVICE_OFFLINE = 10001;
    private static final String SMARTLINK = "SMARTLINK\n";

    private final StubServer server;
    private final DatagramSocket socket;
    private final Thread thread;

    UdpRelay(StubServer server) throws IOException {
        this.server = server;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        thread = new Thread(this, "stub-server-udp");
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                for (byte[] reply : handle(data)) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    server.log("udp: " + e);
                }
            } catch (RuntimeException e) {
                server.log("udp: error handling a datagram: " + e);
            }
        }
    }

    /**
     * @return the datagrams to send back to the sender, in order
     */
    private List<byte[]> handle(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.startsWith(SMARTLINK)) {
            String[] parts = text.split("\n", -1);
            String ssid = parts.length > 1 ? parts[1] : "";
            String mac = server.smartLink(ssid);
            return mac == null ? Collections.<byte[]>emptyList()
                    : Collections.singletonList(("LINKED\n" + mac).getBytes(StandardCharsets.UTF_8));
        }
        // 21-byte header, then the order: 0x55, id (16), command, payload length (2), payload, CRC (2).
        if (data.length < 43 || data[0] != (byte) 0xBB || data[21] != 0x55) {
            server.log("udp: dropped a datagram of " + data.length + " bytes that is no frame");
            return Collections.emptyList();
        }
        int length = (data[21 + 18] & 0xFF) << 8 | (data[21 + 19] & 0xFF);
        int orderEnd = 21 + 20 + length + 2;
        if (orderEnd > data.length || !CRC16.checkCRC(Arrays.copyOfRange(data, 21, orderEnd))) {
            server.log("udp: dropped a frame whose order CRC fails");
            return Collections.emptyList();
        }
        StringBuilder id = new StringBuilder();
        for (int i = 22; i < 38; i++) {
            id.append(String.format("%02X", data[i] & 0xFF));
        }
        int userId = (data[1] & 0xFF) | (data[2] & 0xFF) << 8 | (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 24;
        int command = data[21 + 17] & 0xFF;
        byte[] payload = Arrays.copyOfRange(data, 21 + 20, 21 + 20 + length);
        List<byte[]> replies = server.deviceOrder(id.toString(), userId, command, payload);
        if (replies == null) {
            return Collections.singletonList(status(DEVICE_OFFLINE));
        }
        return replies;
    }

    /** 5-byte status datagram: [0] 0xAA, [1..4] the status, little-endian. */
    static byte[] status(int value) {
        return new byte[]{(byte) 0xAA, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
