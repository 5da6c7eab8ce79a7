/*
 * Wraps one DatagramSocket, bound to a free local port when it is constructed. send addresses each
 * frame by host name and port. receive returns the next datagram that reaches that same port, so
 * replies to sent frames come back through it. Call setSoTimeout before receive to bound the wait;
 * close ends the socket for every caller.
 */
package com.galdedex.splant.CommunicationLevel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * One UDP socket: sends frames and receives the replies sent back to it.
 */
public class UDPClient {
    private final DatagramSocket socket;
    /**
     * Every receive call reuses this buffer. A datagram longer than 2048 bytes is cut to its first
     * 2048.
     */
    private final byte[] buffer = new byte[2048];

    public UDPClient() throws IOException {
        socket = new DatagramSocket();
    }

    public void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    public void send(String host, int port, byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    /**
     * Blocks until a datagram comes.
     *
     * @return exactly its bytes.
     */
    public byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        // The copy keeps the returned bytes intact when the next receive overwrites the shared
        // buffer.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /**
     * Closes the socket; a receive blocked on it ends with an exception.
     */
    public void close() {
        socket.close();
    }
}
