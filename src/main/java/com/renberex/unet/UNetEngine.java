/*
 * Runs a selector thread that drives non-blocking TCP and UDP channels, and passes network
 * selection on to UNetDetector. openTcp and openUdp create a channel, bind it to the network of an
 * interface type and wrap it in a client. Clients queue selector registrations through register,
 * and the loop thread applies them and then sends ready keys to the attached UNetClient. init must
 * run before register or any open call. close stops the loop and clears that state so init can run
 * again.
 */
package com.renberex.unet;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renberex.unet.transport.UNetClient;
import com.renberex.unet.transport.tcp.TcpClient;
import com.renberex.unet.transport.udp.UdpClient;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public class UNetEngine {
    private static final UNetEngine mInstance;
    private ConcurrentLinkedDeque<ChannelOps> mChannelOps;
    private Context mContext;
    private Thread mThread;
    private Selector mSelector;
    private NetworkRunnable mNetworkRunnable;
    /**
     * The loop thread reads this on each pass. After close sets it false, the loop ends within
     * about one 100 ms select timeout.
     */
    private boolean mRunning;

    static {
        // Loading the library in the static block means the native methods are available as soon
        // as the class is first used.
        System.loadLibrary("UNet");
        mInstance = new UNetEngine();
    }

    public UNetEngine() {
    }

    public static UNetEngine getInstance() {
        return mInstance;
    }

    /**
     * mContext marks the engine as initialized, so a second init is refused until close runs. The
     * thread is started last, after the selector and queue it uses already exist.
     */
    public boolean init(Context context) {
        if (this.mContext != null) {
            Log.e("UNet", "duplicate UNetEngine.init invoked");
            return false;
        } else {
            try {
                this.mSelector = Selector.open();
            } catch (IOException e) {
                Log.e("UNet", "open Selector failed", e);
                return false;
            }

            if (!UNetDetector.getInstance().init(context)) {
                Log.e("UNet", "UNetDetector.init failed");
                return false;
            } else {
                this.mContext = context;
                this.mRunning = true;
                this.mChannelOps = new ConcurrentLinkedDeque<>();
                this.mNetworkRunnable = new NetworkRunnable();
                this.mThread = new Thread(this.mNetworkRunnable);
                this.mThread.setName("UNetJavaThread");
                // The thread starts last, once the selector, queue and runnable it reads have all
                // been assigned.
                this.mThread.start();
                Log.e("UNet", "UNetEngine initialized");
                return true;
            }
        }
    }

    public void close() {
        this.mRunning = false;

        try {
            // The loop sees mRunning at least every 100 ms because of the select timeout, so a 500
            // ms wait normally covers its last pass. If init never ran, the null thread's
            // exception is caught and logged here, and close goes on.
            this.mThread.join(500L);
        } catch (Exception e) {
            Log.e("UNet", "Thread.join failed", e);
        }

        if (this.mSelector != null) {
            try {
                this.mSelector.close();
            } catch (IOException e) {
                Log.e("UNet", "Selector.close failed", e);
            }

            this.mSelector = null;
        }

        this.mNetworkRunnable = null;
        this.mThread = null;
        // Clearing mContext is what allows a later init to succeed.
        this.mContext = null;
        this.mChannelOps = null;
        Log.e("UNet", "UNetEngine closed");
    }

    public boolean hasNetwork(int interfaceType) {
        return UNetDetector.getInstance().hasNetwork(interfaceType);
    }

    public void registerHandler(IUNetHandler handler) {
        UNetDetector.getInstance().registerHandler(handler);
    }

    public int bindSocket(int fd, int interfaceType) {
        return UNetDetector.getInstance().bindSocket(fd, interfaceType);
    }

    public int bindSocket(FileDescriptor fd, int interfaceType) {
        return UNetDetector.getInstance().bindSocket(fd, interfaceType);
    }

    public void addListen(int interfaceType) throws Exception {
        UNetDetector.getInstance().addListen(interfaceType);
    }

    /**
     * The socket's descriptor is bound to the chosen network before any connect, so the channel's
     * traffic uses that network. A nonzero bind code closes the channel and throws UNetException
     * with that code. Any failure closes the channel and rethrows. The ParcelFileDescriptor holds
     * a duplicate descriptor of the same socket, so binding it binds the channel, and closing it
     * in try-with-resources leaves the channel open.
     */
    public TcpClient openTcp(int interfaceType) throws Exception {
        SocketChannel channel = null;

        try {
            channel = SocketChannel.open();
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.fromSocket(channel.socket())) {
                int err = this.bindSocket(fd.getFileDescriptor(), interfaceType);
                if (err != 0) {
                    channel.close();
                    throw new UNetException(err);
                }

                return new TcpClient(this, channel);
            }
        } catch (Exception e) {
            Log.e("UNet", "UNetEngine.dialTcp failed", e);
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException closeException) {
                    Log.e("UNet", "UNetEngine.dialTcp, channel.close failed", closeException);
                }
            }

            throw e;
        }
    }

    /**
     * Follows the same steps as openTcp for a datagram channel, and reports failures the same way.
     */
    public UdpClient openUdp(int interfaceType) throws Exception {
        DatagramChannel channel = null;

        try {
            channel = DatagramChannel.open();
            try (ParcelFileDescriptor df = ParcelFileDescriptor.fromDatagramSocket(channel.socket())) {
                int err = this.bindSocket(df.getFileDescriptor(), interfaceType);
                if (err != 0) {
                    channel.close();
                    throw new UNetException(err);
                }

                return new UdpClient(this, channel);
            }
        } catch (Exception e) {
            Log.e("UNet", "UNetEngine.dialUdp failed", e);
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException closeException) {
                    Log.e("UNet", "UNetEngine.dialUdp, channel.close failed", closeException);
                }
            }

            throw e;
        }
    }

    public Selector getSelector() {
        return this.mSelector;
    }

    /**
     * Registration is queued rather than done here because registering a channel can block while
     * the loop thread sits inside select. wakeUp makes select return so the loop drains the queue
     * right away. init must have run, since the queue and runnable are null before it.
     */
    public void register(SelectableChannel channel, int ops, Object att) {
        ChannelOps channelOps = new ChannelOps();
        channelOps.channel = channel;
        channelOps.ops = ops;
        channelOps.att = att;
        this.mChannelOps.add(channelOps);
        this.mNetworkRunnable.wakeUp();
    }

    public native int readBytes(long address, int size, byte[] buffer, int offset, int length);

    public native int writeBytes(long address, int size, byte[] buffer, int offset, int length);

    public native void triggerOnOpen(long handle);

    public native void triggerOnData(long handle, int length);

    public native void triggerOnClose(long handle, String reason);

    public static class ChannelOps {
        public SelectableChannel channel;
        public int ops;
        public Object att;

        public ChannelOps() {
        }
    }

    private class NetworkRunnable implements Runnable {
        private NetworkRunnable() {
        }

        public void wakeUp() {
            if (UNetEngine.this.mSelector != null) {
                UNetEngine.this.mSelector.wakeup();
            }

        }

        public void run() {
            try {
                while (UNetEngine.this.mRunning) {
                    try {
                        // Without a wakeup, the 100 ms timeout bounds how long the loop takes to
                        // notice that mRunning turned false or that a registration is waiting.
                        int readyCount = UNetEngine.this.mSelector.select(100L);
                        if (readyCount > 0) {
                            Iterator<SelectionKey> iterator = UNetEngine.this.mSelector.selectedKeys().iterator();

                            while (iterator.hasNext()) {
                                SelectionKey key = iterator.next();
                                // The selector never removes keys from its selected set itself, so
                                // a key left in the set would be reported again on the next pass.
                                iterator.remove();
                                // Skips keys cancelled after selection, for example by an earlier
                                // failure in handleEvent.
                                if (key.isValid()) {
                                    this.handleEvent(key);
                                }
                            }
                        }

                        // Register channels queued from other threads on the selector thread
                        while (!UNetEngine.this.mChannelOps.isEmpty()) {
                            ChannelOps op = UNetEngine.this.mChannelOps.pop();
                            op.channel.register(UNetEngine.this.mSelector, op.ops, op.att);
                        }
                    } catch (Exception e) {
                        Log.e("UNet", "UNetEngine select, select failed", e);
                    }
                }
            } catch (Exception e) {
                Log.e("UNet", "UNetEngine.run", e);
            }

        }

        private void handleEvent(SelectionKey key) {
            // Every registered attachment must be a UNetClient. The cast sits outside the try, so
            // a failing cast goes to the loop's catch instead.
            UNetClient client = (UNetClient) key.attachment();

            try {
                // When a key is ready for several operations, connect is handled first, then
                // write, then read.
                if (key.isConnectable()) {
                    client.onOpen();
                }

                if (key.isWritable()) {
                    client.onWrite();
                }

                if (key.isReadable()) {
                    client.onRead();
                }
            } catch (Exception e) {
                Log.e("UNet", "UNetEngine handle event failed", e);

                try {
                    client.onClose(e);
                } catch (Exception closeException) {
                    Log.e("UNet", "client.onClose", closeException);
                }

                try {
                    key.cancel();
                    key.attach(null);
                    key.channel().close();
                } catch (Exception closeException) {
                    Log.e("UNet", "client.close", closeException);
                }
            }

        }
    }
}
