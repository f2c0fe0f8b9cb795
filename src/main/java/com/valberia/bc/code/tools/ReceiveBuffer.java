/*
 * FIFO of received bytes: append copies into a longer array, and read(n) removes the first n
 * bytes. Every method locks the buffer, so appends and reads never interleave.
 */
package com.valberia.bc.code.tools;

import java.util.Arrays;

/**
 * 接收缓冲区: the link appends while the receive thread reads.
 */
public class ReceiveBuffer {
    private byte[] data = new byte[0];

    public synchronized void append(byte[] value) {
        byte[] joined = Arrays.copyOf(data, data.length + value.length);
        System.arraycopy(value, 0, joined, data.length, value.length);
        data = joined;
    }

    public synchronized int available() {
        return data.length;
    }

    /**
     * Both peek on an empty buffer and read(n) past available() throw, so callers check
     * available() first.
     */
    public synchronized byte peek() {
        return data[0];
    }

    public synchronized byte[] read(int n) {
        byte[] head = Arrays.copyOf(data, n);
        data = Arrays.copyOfRange(data, n, data.length);
        return head;
    }

    public synchronized void clear() {
        data = new byte[0];
    }
}
