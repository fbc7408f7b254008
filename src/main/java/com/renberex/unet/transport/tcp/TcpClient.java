/*
 * Non-blocking TCP client: connect registers for connect and read events, onOpen completes the
 * handshake, onRead drains the socket into the engine's region, and write either sends directly or
 * queues bytes. Between calls the write buffer stays in fill mode and holds only unsent bytes.
 * write and onWrite flip it to send and compact it afterwards. They also switch OP_WRITE interest
 * on and off, so the selector calls onWrite only while bytes are queued.
 */
package com.renberex.unet.transport.tcp;

import android.os.Build;
import android.util.Log;

import com.renberex.unet.UNetEngine;
import com.renberex.unet.transport.UNetClient;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class TcpClient extends UNetClient {
    private final SocketChannel mSocketChannel;

    public TcpClient(UNetEngine engine, SocketChannel channel) {
        super(engine);
        mSocketChannel = channel;
    }

    @Override
    public Channel channel() {
        return mSocketChannel;
    }

    @Override
    public void connect(String host, int port, long handler) throws IOException {
        mHandlerAddress = handler;
        mReadBuffer.clear();
        mWriteBuffer.clear();
        mSocketChannel.configureBlocking(false);
        mSocketChannel.connect(new InetSocketAddress(host, port));
        mEngine.register(mSocketChannel, SelectionKey.OP_CONNECT | SelectionKey.OP_READ, this);
        Log.d("UNet", String.format("TCP: connect: %s:%d...", host, port));
    }

    @Override
    public String localAddress() throws IOException {
        // getLocalAddress is only called on Android N and newer; older versions get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mSocketChannel.getLocalAddress().toString();
        } else {
            return null;
        }
    }

    @Override
    public String remoteAddress() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mSocketChannel.getRemoteAddress().toString();
        } else {
            return null;
        }
    }

    @Override
    public synchronized int write(byte[] buffer, int offset, int size) {
        mWriteBuffer.flip();

        // Bytes are still queued, so the call appends as many as fit behind them and sends nothing
        // now, which keeps the order; onWrite flushes the queue. For example, with 60000 bytes
        // queued and 10000 offered, 5536 are taken.
        if (mWriteBuffer.hasRemaining()) {
            mWriteBuffer.compact();
            int space = mWriteBuffer.capacity() - mWriteBuffer.position();
            int allowSize = Math.min(size, space);
            mWriteBuffer.put(buffer, offset, allowSize);
            return allowSize;
        }

        int totalSend = 0;
        // The data is sent in chunks of at most 65536 bytes. On a partial send the offset moves
        // only by what the socket took, and the next pass copies the rest again. For example, of
        // 100000 bytes the first 65536 go out; the socket then takes 0 of the remaining 34464,
        // which stay queued, and the result is 100000.
        while (size > 0) {
            mWriteBuffer.clear();
            int allowSize = Math.min(size, mWriteBuffer.capacity());
            mWriteBuffer.put(buffer, offset, allowSize);
            int sendSize;
            try {
                mWriteBuffer.flip();
                sendSize = mSocketChannel.write(mWriteBuffer);
            } catch (Exception e) {
                Log.e("UNet", "write exception", e);
                return -1;
            }

            // Socket buffer full; this chunk stays queued for onWrite and counts as taken.
            if (sendSize == 0) {
                totalSend += allowSize;
                break;
            }

            offset += sendSize;
            size -= sendSize;
            totalSend += sendSize;
        }

        // Returns the buffer to fill mode with any unsent chunk at its start, so position equals
        // the queued byte count.
        mWriteBuffer.compact();

        // Bytes left queued: wait for the socket to become writable again
        if (mWriteBuffer.position() > 0) {
            final SelectionKey key = mSocketChannel.keyFor(mEngine.getSelector());
            if (key.isValid()) {
                // Adding OP_WRITE makes the selector call onWrite once the socket can take more.
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
        }

        return totalSend;
    }

    @Override
    public int write(ByteBuffer buffer) {
        buffer.flip();
        return write(buffer.array(), buffer.position(), buffer.remaining());
    }

    @Override
    public synchronized void close() {
        try {
            mSocketChannel.close();
        } catch (IOException e) {
            Log.e("UNet", "close exception", e);
        }

        super.close();
    }

    @Override
    public void onOpen() throws IOException {
        // Runs on the connect event; a connect that has not finished is reported as EOFException,
        // and Nagle's delay is turned off so small writes go out at once.
        if (!mSocketChannel.finishConnect()) {
            throw new EOFException();
        }
        mSocketChannel.socket().setTcpNoDelay(true);
        Log.d("UNet", "TCP: trigger onOpen...");
        mEngine.triggerOnOpen(mHandlerAddress);
    }

    @Override
    public void onRead() throws IOException {
        // Reads until the socket returns 0 and treats end of stream (-1) as EOFException; each
        // chunk is copied into the engine's write region, and the handler is told only the count
        // the engine accepted.
        do {
            mReadBuffer.clear();
            int readSize = mSocketChannel.read(mReadBuffer);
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

    @Override
    public synchronized void onWrite() throws IOException {
        mWriteBuffer.flip();

        while (mWriteBuffer.hasRemaining()) {
            int sentSize = mSocketChannel.write(mWriteBuffer);
            if (sentSize == 0) {
                break;
            }
        }

        if (!mWriteBuffer.hasRemaining()) {
            final SelectionKey key = mSocketChannel.keyFor(mEngine.getSelector());
            if (key.isValid()) {
                key.interestOps(SelectionKey.OP_READ);
            }
        }

        mWriteBuffer.compact();
    }

    @Override
    public void onClose(Exception error) throws IOException {
        Log.d("UNet", "TCP: trigger onClose: " + ((null != error) ? error.getMessage() : "null"));
        mEngine.triggerOnClose(mHandlerAddress, (null != error) ? error.toString() : "null");
        mSocketChannel.close();
    }
}
