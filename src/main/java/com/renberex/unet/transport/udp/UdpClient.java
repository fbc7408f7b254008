/*
 * Connected UDP client over a non-blocking DatagramChannel. connect reports the open to the engine
 * at once, since UDP has no handshake, and registers only for read events, so onWrite is not
 * expected to run. Each send is a single datagram write with no queue. onRead drains received
 * datagrams into the engine's region.
 */
package com.renberex.unet.transport.udp;

import android.os.Build;
import android.util.Log;

import com.renberex.unet.UNetEngine;
import com.renberex.unet.transport.UNetClient;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public class UdpClient extends UNetClient {
    private final DatagramChannel mDatagramChannel;

    public UdpClient(UNetEngine engine, DatagramChannel channel) {
        super(engine);
        mDatagramChannel = channel;
    }

    @Override
    public Channel channel() {
        return mDatagramChannel;
    }

    @Override
    public void connect(String host, int port, long handler) throws IOException {
        mHandlerAddress = handler;
        mReadBuffer.clear();
        mWriteBuffer.clear();
        mDatagramChannel.configureBlocking(false);
        mDatagramChannel.connect(new InetSocketAddress(host, port));
        Log.d("UNet", String.format("UDP: connect: %s:%d...", host, port));
        mEngine.triggerOnOpen(mHandlerAddress);
        mEngine.register(mDatagramChannel, SelectionKey.OP_READ, this);
    }

    @Override
    public String localAddress() throws IOException {
        // getLocalAddress is only called on Android N and newer; older versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mDatagramChannel.getLocalAddress().toString();
        } else {
            return null;
        }
    }

    @Override
    public String remoteAddress() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mDatagramChannel.getRemoteAddress().toString();
        } else {
            return null;
        }
    }

    @Override
    public synchronized int write(byte[] buffer, int offset, int size) {
        mWriteBuffer.clear();
        mWriteBuffer.put(buffer, offset, size);

        try {
            mWriteBuffer.flip();
            mDatagramChannel.write(mWriteBuffer);
            return size;
        } catch (IOException e) {
            Log.e("UNet", "write exception", e);
            return -1;
        }
    }

    @Override
    public int write(ByteBuffer buffer) {
        // The caller's buffer must be array-backed and in fill mode; it is flipped here and left
        // in read mode.
        buffer.flip();
        return write(buffer.array(), buffer.position(), buffer.remaining());
    }

    @Override
    public synchronized void close() {
        try {
            mDatagramChannel.close();
        } catch (IOException e) {
            Log.e("UNet", "close exception", e);
        }

        super.close();
    }

    @Override
    public void onOpen() throws IOException {
        Log.d("UNet", "UDP: trigger onOpen");
        mEngine.triggerOnOpen(mHandlerAddress);
    }

    @Override
    public void onWrite() throws IOException {
        throw new IOException("udp don't register write event.");
    }

    @Override
    public void onClose(Exception error) throws IOException {
        Log.d("UNet", "UDP: trigger onClose: " + ((null != error) ? error.getMessage() : "null"));
        mEngine.triggerOnClose(mHandlerAddress, (null != error) ? error.toString() : "null");
        mDatagramChannel.close();
    }

    @Override
    public void onRead() throws IOException {
        do {
            mReadBuffer.clear();
            int readSize = mDatagramChannel.read(mReadBuffer);
            if (-1 == readSize) {
                throw new EOFException();
            }

            if (readSize > 0) {
                mReadBuffer.flip();
                int writeSize = mEngine.writeBytes(getWriteBufferAddress(), getWriteBufferSize(), mReadBuffer.array(), mReadBuffer.position(), mReadBuffer.remaining());
                if (writeSize > 0) {
                    mEngine.triggerOnData(mHandlerAddress, writeSize);
                }
            }

            if (readSize <= 0) {
                break;
            }
        } while (true);
    }
}
