/*
 * Pool of byte buffers whose sizes are rounded up to multiples of 64K. Released buffers form a
 * linked stack headed by recyclerTop: obtain pops from it and recycle pushes onto it, all under
 * one lock. The stack holds at most maxRecycled buffers. When the stack has nothing usable, a new
 * buffer is allocated.
 */
package com.synenia.castscreen.screenshare.utils;

public class BufferRecycler {

    /**
     * 缓冲区大小以64K为单位对齐
     */
    private static final int ALIGIN_SIZE = 64 * 1024;

    private final int BufferSize, maxRecycled;

    private Buffer recyclerTop;
    private final Object lock = new Object();
    private int recyclerUsed;

    public BufferRecycler(int size, int max) {
        // Rounds up to a multiple of 64K: 100000 becomes 131072, 65536 stays 65536, and 0 stays 0.
        BufferSize = (size + ALIGIN_SIZE - 1) & (~(ALIGIN_SIZE - 1));
        // The cap never falls below 5.
        maxRecycled = max < 5 ? 5 : max;
    }

    public Buffer obtain() {
        Buffer buffer;
        synchronized (lock) {
            // Takes the top buffer without checking its size.
            if (recyclerTop != null) {
                buffer = recyclerTop;
                recyclerTop = recyclerTop.next;
                recyclerUsed--;
            } else {
                return new Buffer(BufferSize);
            }
        }
        buffer.next = null;
        return buffer;
    }

    public Buffer obtain(int size) {
        Buffer buffer, last = null;
        // First fit: a request of 70000 rounds to 131072, so a pooled 65536 buffer is skipped and
        // a 196608 one is taken.
        size = (size + ALIGIN_SIZE - 1) & (~(ALIGIN_SIZE - 1));
        synchronized (lock) {
            buffer = recyclerTop;
            while (buffer != null) {
                if (buffer.getLength() >= size) {
                    if (last == null) {
                        recyclerTop = buffer.next;
                    } else {
                        last.next = buffer.next;
                    }
                    buffer.next = null;
                    recyclerUsed--;
                    return buffer;

                }
                last = buffer;
                buffer = last.next;
            }
        }
        // A fresh buffer gets the rounded requested size, not the pool's default size.
        return new Buffer(size);
    }

    /**
     * Unlinks every pooled buffer so the pool no longer refers to any of them, and sets the count
     * to zero.
     */
    public void release() {
        synchronized (lock) {
            while (recyclerTop != null) {
                Buffer buffer = recyclerTop;
                recyclerTop = recyclerTop.next;
                buffer.next = null;
            }
            recyclerUsed = 0;
        }
    }

    /**
     * Inner class, so that recycle can use the pool's lock and stack.
     */
    public class Buffer {

        private byte[] data;
        /**
         * Count of valid bytes, set by the user of the buffer; it is separate from the capacity
         * returned by getLength.
         */
        private int availableLength;
        private Buffer next;

        private Buffer(int length) {
            data = new byte[length];
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return data.length;
        }

        public int getAvailableLength() {
            return availableLength;
        }

        public void setAvailableLength(int length) {
            availableLength = length;
        }

        public void recycle() {
            synchronized (lock) {
                // When the pool is full, the buffer is simply not kept.
                if (recyclerUsed < maxRecycled) {
                    recyclerUsed++;
                    next = recyclerTop;
                    recyclerTop = this;
                    availableLength = 0;
                }
            }
        }
    }
}
