/*
 * Opens a loopback server on a free port, hands it to one background thread, and returns the port
 * at once so that a client can connect. The TCP peer accepts one connection, writes back what its
 * first read got (up to 4096 bytes), then closes both sockets. The UDP peer sends one datagram
 * back to its sender, or gives up after 5 s. Any error ends the thread quietly, and each server
 * closes after one exchange.
 */
package com.renberex.unet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Echo peers on 127.0.0.1: TCP answers one read and then closes; UDP answers one datagram. */
public final class EchoServer {
    public static int tcpOnce() throws Exception {
        // Port 0 picks a free port and the backlog is 1, since only one client is expected.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket peer = s.accept()) {
                byte[] data = new byte[4096];
                int n = peer.getInputStream().read(data);
                // A read at end of stream returns -1, and Math.max turns that into an empty write.
                peer.getOutputStream().write(data, 0, Math.max(n, 0));
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    public static int udpOnce() throws Exception {
        DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The timeout ends the thread if no datagram arrives, so it cannot block forever.
        server.setSoTimeout(5000);
        new Thread(() -> {
            try (DatagramSocket s = server) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                s.receive(packet);
                s.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }
}
