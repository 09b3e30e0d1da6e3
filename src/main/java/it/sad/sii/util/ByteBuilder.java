/*
 * Growable byte buffer that collects single bytes, 24-bit integers and array slices, and copies
 * out the filled part on toByteArray. Each append that would fill the buffer replaces it with one
 * of the needed size plus 100 spare bytes. reset only clears the length, so the buffer is reused.
 */
package it.sad.sii.util;

public final class ByteBuilder {
    private int length = 0;
    private byte[] buffer = new byte[100];

    public final ByteBuilder reset() {
        length = 0;
        return this;
    }

    public final ByteBuilder append(byte value) {
        // The >= check grows the buffer even when the new byte would exactly fill it.
        if (length + 1 >= buffer.length) {
            byte[] newBuffer = new byte[length + 1 + 100];
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
        }

        buffer[length++] = value;

        return this;
    }

    public final ByteBuilder appendInt24(int value) {
        if (length + 3 >= buffer.length) {
            byte[] newBuffer = new byte[length + 3 + 100];
            System.arraycopy(buffer, 0, newBuffer, 0, length);
            buffer = newBuffer;
        }

        // Stores the low three bytes least significant first and drops the top byte: 0x123456
        // becomes 56 34 12.
        for (int i = 0; i < 3; ++i) {
            buffer[length + i] = (byte) (value >> (8 * i));
        }

        length += 3;

        return this;
    }

    public final ByteBuilder append(byte[] bytes, int offset, int length) {
        if (this.length + length >= buffer.length) {
            byte[] newBuffer = new byte[this.length + length + 100];
            System.arraycopy(buffer, 0, newBuffer, 0, this.length);
            buffer = newBuffer;
        }

        System.arraycopy(bytes, offset, buffer, this.length, length);
        this.length += length;

        return this;
    }

    public final byte[] toByteArray() {
        // Returns a copy, so later appends or resets do not change arrays already handed out.
        byte[] array = new byte[length];
        System.arraycopy(buffer, 0, array, 0, length);

        return array;
    }
}
