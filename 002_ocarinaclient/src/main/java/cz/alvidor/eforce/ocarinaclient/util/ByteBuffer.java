package cz.alvidor.eforce.ocarinaclient.util;

/**
 * Growable circular byte queue. pointer is where the next read starts, and size bytes follow it,
 * wrapping past the end of the array back to index 0.
 */
public class ByteBuffer {
    private volatile byte[] buffer;
    private volatile int pointer = 0; // the buffer READ pointer
    private volatile int size = 0; // the size of actual data in the buffer

    public ByteBuffer(int initialSize) {
        this.buffer = new byte[initialSize];
    }

    // READ methods
    public synchronized byte read() {
        return read(1)[0];
    }

    /**
     * Removes and returns the oldest length bytes. Asking for more than size throws and leaves the
     * buffer unchanged. Example: capacity 8, pointer 6, length 4 copies indices 6–7 then 0–1 and
     * leaves pointer at 2.
     */
    public synchronized byte[] read(int length) {
        if (length > size)
            throw new IndexOutOfBoundsException("Length > size (" + length + ">" + size + ")");
        byte[] out = new byte[length];
        if (pointer + length <= buffer.length) { // the data is continuous
            System.arraycopy(buffer, pointer, out, 0, length);
        } else { // the data is split in the buffer
            System.arraycopy(buffer, pointer, out, 0, buffer.length - pointer);
            System.arraycopy(buffer, 0, out, buffer.length - pointer, pointer + length - buffer.length);
        }
        pointer += length;
        pointer = pointer % buffer.length;
        size -= length;
        return out;
    }

    // WRITE methods
    public synchronized void write(byte[] newData) {
        int length = newData.length;
        // Grows by the smallest whole multiple that fits everything. Capacity 512, size 500,
        // writing 600 needs 1100, so times becomes 3 and capacity 1536.
        if (size + length > buffer.length) { // more data then space in buffer
            int times = 2;
            while (size + length > buffer.length * times) times++;
            increaseBufferSize(times);
        }
        if ((pointer + size) % buffer.length + length <= buffer.length) { // data can be copied at once
            System.arraycopy(newData, 0, buffer, (pointer + size) % buffer.length, length);
        } else { // the data will be split
            System.arraycopy(newData, 0, buffer, pointer + size, buffer.length - (pointer + size));
            System.arraycopy(newData, buffer.length - (pointer + size), buffer, 0, pointer + size + length - buffer.length);
        }
        size += length;
    }

    /**
     * Copies the unread bytes, unwrapped, to the start of the new array.
     */
    private synchronized void increaseBufferSize(int times) {
        byte[] tmp = buffer;
        buffer = new byte[tmp.length * times];
        if (pointer + size <= tmp.length) {
            System.arraycopy(tmp, pointer, buffer, 0, size);
        } else {
            System.arraycopy(tmp, pointer, buffer, 0, tmp.length - pointer);
            System.arraycopy(tmp, 0, buffer, tmp.length - pointer, pointer + size - tmp.length);
        }
        // the data now starts at the beginning of the new buffer
        pointer = 0;
    }

    /**
     * Not synchronized; size is volatile, so the latest written value is seen.
     */
    public int getSize() {
        return size;
    }
}
