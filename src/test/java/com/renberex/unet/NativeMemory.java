package com.renberex.unet;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import sun.misc.Unsafe;

/**
 * Native memory as the game's side holds it: buffers, and handlers laid out as stubs/native/unet.c's
 * struct unet_handler (opens, datas, data_bytes, closes, reason[240]).
 */
public final class NativeMemory {
    public static final int HANDLER_SIZE = 256;
    private static final Unsafe U;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            U = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static long allocate(int size) {
        long address = U.allocateMemory(size);
        U.setMemory(address, size, (byte) 0);
        return address;
    }

    public static void put(long address, byte[] data) {
        for (int i = 0; i < data.length; i++) U.putByte(address + i, data[i]);
    }

    public static byte[] get(long address, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = U.getByte(address + i);
        return data;
    }

    public static int opens(long handler) { return U.getIntVolatile(null, handler); }

    public static int datas(long handler) { return U.getIntVolatile(null, handler + 4); }

    public static int dataBytes(long handler) { return U.getIntVolatile(null, handler + 8); }

    public static int closes(long handler) { return U.getIntVolatile(null, handler + 12); }

    public static String reason(long handler) {
        byte[] text = get(handler + 16, HANDLER_SIZE - 16);
        int end = 0;
        while (end < text.length && text[end] != 0) end++;
        return new String(text, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * Gives a client native send and receive buffers of 256 bytes and a handler, and connects it to
     * 127.0.0.1:port. Returns {handler, send buffer, receive buffer}.
     */
    public static long[] connect(com.renberex.unet.transport.UNetClient client, int port) throws java.io.IOException {
        long[] memory = {allocate(HANDLER_SIZE), allocate(256), allocate(256)};
        client.setReadBuffer(memory[1], 256);
        client.setWriteBuffer(memory[2], 256);
        client.connect("127.0.0.1", port, memory[0]);
        return memory;
    }

    /** Waits up to 5 s for a count to reach at least n. */
    public static boolean await(java.util.function.IntSupplier count, int n) throws InterruptedException {
        for (int i = 0; i < 500 && count.getAsInt() < n; i++) Thread.sleep(10);
        return count.getAsInt() >= n;
    }
}
