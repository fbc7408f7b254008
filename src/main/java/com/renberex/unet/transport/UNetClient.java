/*
 * Base for non-blocking transport clients driven by a UNetEngine: subclasses own the channel and
 * implement connect, the writes and the onOpen/onRead/onWrite/onClose callbacks, while this class
 * keeps the shared state. Outgoing data is pulled through the engine from the region given by
 * setReadBuffer, and incoming data is pushed to the region given by setWriteBuffer. close zeroes
 * both regions and the handler address.
 */
package com.renberex.unet.transport;

import com.renberex.unet.UNetEngine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;

public abstract class UNetClient {

    protected final UNetEngine mEngine;
    /**
     * Capacity in bytes of both staging buffers, 65536.
     */
    protected final int MAX_BUFFER_SIZE = 64 * 1024;
    /**
     * Passed to the engine's trigger calls; set by connect and zeroed by close.
     */
    protected long mHandlerAddress;
    protected ByteBuffer mReadBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
    /**
     * Staging area for outgoing bytes; the TCP subclass keeps unsent bytes queued here between
     * calls.
     */
    protected ByteBuffer mWriteBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
    private long mReadBufferAddress;
    private int mReadBufferSize;
    private long mWriteBufferAddress;
    private int mWriteBufferSize;
    private Object mAttachment;
    /**
     * Scratch array for write(int); it starts at 512 bytes, is replaced when a request is larger,
     * and never shrinks.
     */
    private byte[] tempReadBuffer = new byte[512];

    protected UNetClient(UNetEngine engine) {
        mEngine = engine;
    }

    public abstract Channel channel();

    public abstract void connect(String host, int port, long handler) throws IOException;

    public abstract String localAddress() throws IOException;

    public abstract String remoteAddress() throws IOException;

    public abstract int write(byte[] buffer, int offset, int size);

    public abstract int write(ByteBuffer source);

    public abstract void onOpen() throws IOException;

    public abstract void onWrite() throws IOException;

    public abstract void onClose(Exception error) throws IOException;

    public abstract void onRead() throws IOException;

    public Object attachment() {
        return mAttachment;
    }

    public void setAttachment(Object object) {
        mAttachment = object;
    }

    public void setReadBuffer(long address, int size) {
        mReadBufferAddress = address;
        mReadBufferSize = size;
    }

    public long getReadBufferAddress() {
        return mReadBufferAddress;
    }

    public int getReadBufferSize() {
        return mReadBufferSize;
    }

    public void setWriteBuffer(long address, int size) {
        mWriteBufferAddress = address;
        mWriteBufferSize = size;
    }

    public long getWriteBufferAddress() {
        return mWriteBufferAddress;
    }

    public int getWriteBufferSize() {
        return mWriteBufferSize;
    }

    /**
     * The engine copies up to dataLen bytes from the read region into the scratch array, and only
     * the count it returns is passed to the subclass write, so a count of 0 or less sends nothing
     * and yields 0; synchronized so two callers cannot share the scratch array.
     */
    public synchronized int write(int dataLen) {
        if (dataLen > tempReadBuffer.length) {
            tempReadBuffer = new byte[dataLen];
        }

        int retSize = mEngine.readBytes(getReadBufferAddress(), getReadBufferSize(), tempReadBuffer, 0, dataLen);
        if (retSize > 0) {
            return write(tempReadBuffer, 0, retSize);
        }

        return 0;
    }

    /**
     * Subclasses close their channel first and then call this, so no later engine call gets the
     * old addresses or handler.
     */
    public synchronized void close() {
        mWriteBufferAddress = 0;
        mReadBufferAddress = 0;
        mWriteBufferSize = 0;
        mReadBufferSize = 0;
        mHandlerAddress = 0;
    }
}
