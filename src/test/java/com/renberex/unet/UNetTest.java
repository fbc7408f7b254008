/*
 * Tests the network detector and engine against Robolectric's connectivity shadow and against
 * native memory reached through NativeMemory. Each listen registers one network callback with the
 * ConnectivityManager. The test calls that callback's onAvailable and onLost itself and checks
 * what hasNetwork, bindSocket and the registered handler see. The detector is process-wide, so its
 * context and network records are reset by reflection before each test, and the engine singleton
 * is closed after each one. The socket tests connect clients to local peers with native buffers
 * and check the echoes, the close reason and partial writes.
 */
package com.renberex.unet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.renberex.unet.transport.UNetClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The native network bridge on Robolectric's connectivity shadow and the native stand-in (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class UNetTest {
    private Application app;
    private ConnectivityManager cm;

    @Before
    public void freshDetector() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The process-wide detector keeps its first context and its records: start each test anew.
        Field context = UNetDetector.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // Clearing the stored context lets the next init take this test's application.
        context.set(UNetDetector.getInstance(), null);
        Field networks = UNetDetector.class.getDeclaredField("mNetworks");
        // The network records are cleared so that a network brought up in one test is not seen in
        // the next.
        networks.setAccessible(true);
        ((HashMap<?, ?>) networks.get(UNetDetector.getInstance())).clear();
    }

    @After
    public void closeEngine() {
        // Closing the singleton lets the next test's init return true again.
        UNetEngine.getInstance().close();
    }

    private void grantNetworkPermissions() {
        // Without these grants a detector reports the permission error from bindSocket.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE);
    }

    /** Listens for a type and returns the callback that its request registered with the host. */
    private ConnectivityManager.NetworkCallback listen(UNetEngine engine, int type) throws Exception {
        // Callbacks are copied before and after, and the one new callback is returned; the
        // assertion fails when addListen registers none or more than one.
        List<ConnectivityManager.NetworkCallback> before = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        engine.addListen(type);
        List<ConnectivityManager.NetworkCallback> after = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    @Test
    public void networksFollowTheHostAndReachTheHandler() throws Exception {
        grantNetworkPermissions();
        UNetEngine engine = UNetEngine.getInstance();
        assertTrue(engine.init(app));
        List<String> changes = new ArrayList<>();
        engine.registerHandler((type, available) -> changes.add(type + ":" + available));
        ConnectivityManager.NetworkCallback wifi = listen(engine, UNetDetector.IT_WIFI);
        listen(engine, UNetDetector.IT_ETHERNET);
        listen(engine, UNetDetector.IT_CELLULAR);

        // The network id is arbitrary but has to match between onAvailable and onLost.
        wifi.onAvailable(ShadowNetwork.newInstance(7));
        assertTrue(engine.hasNetwork(UNetDetector.IT_WIFI));
        assertFalse(engine.hasNetwork(UNetDetector.IT_CELLULAR));
        wifi.onLost(ShadowNetwork.newInstance(7));
        assertFalse(engine.hasNetwork(UNetDetector.IT_WIFI));
        // The handler got exactly two calls, both for wifi, up and then down. Ethernet and
        // cellular never came up and sent none.
        assertEquals(List.of("2:true", "2:false"), changes);
    }

    @Test
    public void bindSocketCodesComeInTheirOrder() throws Exception {
        // This detector is built before any permission is granted, so its first check fails on
        // permission.
        UNetDetector unpermitted = new UNetDetector();
        unpermitted.init(app);
        assertEquals(UNetDetector.ERR_PERMISSION, unpermitted.bindSocket(new FileDescriptor(), UNetDetector.IT_WIFI));

        grantNetworkPermissions();
        UNetDetector detector = new UNetDetector();
        detector.init(app);
        // With permission granted, the next check in order is whether the type is listened to.
        assertEquals(UNetDetector.ERR_NOT_LISTEN, detector.bindSocket(new FileDescriptor(), UNetDetector.IT_WIFI));
        try {
            // Only the known interface types are accepted, and 4 is refused with an exception
            // naming it.
            detector.addListen(4);
            fail("an unknown interface type is refused");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("invalid interfaceType: 4"));
        }
        detector.addListen(UNetDetector.IT_CELLULAR);
        assertEquals(UNetDetector.ERR_UNAVAILABLE, detector.bindSocket(new FileDescriptor(), UNetDetector.IT_CELLULAR));
        // Only cellular is listened to here, so the single registered callback is cellular's.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(9));
        // 0 means the socket was bound, once permission, listening and a network are all in place.
        assertEquals(0, detector.bindSocket(new FileDescriptor(), UNetDetector.IT_CELLULAR));
    }

    @Test
    public void engineRefusesASecondInitUntilClosed() {
        // A separate engine keeps this test off the singleton; its selector exists only between
        // init and close.
        UNetEngine engine = new UNetEngine();
        assertTrue(engine.init(app));
        assertFalse(engine.init(app));
        assertNotNull(engine.getSelector());
        engine.close();
        assertNull(engine.getSelector());
        assertTrue(engine.init(app));
        engine.close();
    }

    /**
     * Writes the text through the send buffer, expects write to take every byte, waits for a data
     * count of at least one, and compares the bytes in the receive buffer.
     */
    private static void echo(UNetClient client, long[] memory, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        NativeMemory.put(memory[1], data);
        assertEquals(data.length, client.write(data.length));
        assertTrue(NativeMemory.await(() -> NativeMemory.datas(memory[0]), 1));
        assertEquals(text, new String(NativeMemory.get(memory[2], NativeMemory.dataBytes(memory[0])), StandardCharsets.UTF_8));
    }

    @Test
    public void tcpAndUdpRoundTripThroughTheNativeSide() throws Exception {
        grantNetworkPermissions();
        UNetEngine engine = UNetEngine.getInstance();
        engine.init(app);
        ConnectivityManager.NetworkCallback wifi = listen(engine, UNetDetector.IT_WIFI);
        try {
            // Before any network arrives, openTcp throws a UNetException that carries the
            // unavailable code.
            engine.openTcp(UNetDetector.IT_WIFI);
            fail("no network yet");
        } catch (UNetException e) {
            assertEquals(UNetDetector.ERR_UNAVAILABLE, e.getErr());
        }
        wifi.onAvailable(ShadowNetwork.newInstance(3));

        UNetClient tcp = engine.openTcp(UNetDetector.IT_WIFI);
        long[] memory = NativeMemory.connect(tcp, EchoServer.tcpOnce());
        assertTrue(NativeMemory.await(() -> NativeMemory.opens(memory[0]), 1));
        echo(tcp, memory, "ping over tcp");
        // The TCP peer closes after its echo, and the handler records the close with the exception
        // class name as its reason.
        assertTrue(NativeMemory.await(() -> NativeMemory.closes(memory[0]), 1));
        assertEquals("java.io.EOFException", NativeMemory.reason(memory[0]));

        UNetClient udp = engine.openUdp(UNetDetector.IT_WIFI);
        echo(udp, NativeMemory.connect(udp, EchoServer.udpOnce()), "ping over udp");
        // The UDP peer never closes, so there is no close to wait for; the client is closed here.
        udp.close();
    }

    @Test
    public void aFullSocketTakesEachByteOnce() throws Exception {
        grantNetworkPermissions();
        UNetEngine engine = UNetEngine.getInstance();
        engine.init(app);
        listen(engine, UNetDetector.IT_WIFI).onAvailable(ShadowNetwork.newInstance(5));
        ServerSocket server = new ServerSocket();
        // The small receive buffer is set before bind so that it applies to the accepted socket,
        // and with the small send buffer below the connection fills quickly.
        server.setReceiveBufferSize(4096);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        UNetClient tcp = engine.openTcp(UNetDetector.IT_WIFI);
        ((SocketChannel) tcp.channel()).socket().setSendBufferSize(4096);
        long[] memory = NativeMemory.connect(tcp, server.getLocalPort());
        Socket peer = server.accept();
        assertTrue(NativeMemory.await(() -> NativeMemory.opens(memory[0]), 1));

        // A megabyte patterned by i % 251, a prime that is not a factor of 256, so dropped,
        // shifted or repeated chunks would not match.
        byte[] data = new byte[1 << 20];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
        byte[] received = new byte[data.length];
        // The reader does not start at once, so the socket has to refuse bytes before anyone
        // drains it.
        Thread reader = new Thread(() -> {
            try {
                new DataInputStream(peer.getInputStream()).readFully(received);
            } catch (IOException ignored) {
            }
        });
        // The peer reads once the socket refuses bytes; like the native side, the caller offers
        // again what write did not take.
        for (int offset = 0; offset < data.length; ) {
            // At most 256 bytes are offered at a time, since the send buffer holds 256 bytes.
            int size = Math.min(256, data.length - offset);
            NativeMemory.put(memory[1], Arrays.copyOfRange(data, offset, offset + size));
            // Only the bytes taken move the offset forward, so the rest are put into the buffer
            // again and offered on the next pass.
            int taken = tcp.write(size);
            // The reader starts only on the first short write, which shows the socket is full.
            if (taken < size && reader.getState() == Thread.State.NEW) reader.start();
            offset += taken;
        }
        reader.join(5000);
        // Every byte must arrive exactly once and in order, within the 5 s given to the reader.
        assertArrayEquals(data, received);
        peer.close();
        server.close();
        tcp.close();
    }
}
