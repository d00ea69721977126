package com.github.retrooper.packetevents.netty.buffer;

import io.netty.buffer.ByteBuf;

import org.jspecify.annotations.NullMarked;

/**
 * Buffer access for code that holds Netty's buffers as plain objects, and the VarInt form the
 * protocol writes its packet ids and lengths in.
 */
@NullMarked
public final class ByteBufHelper {

    private ByteBufHelper() {
    }

    public static int readerIndex(Object buffer) {
        // Throws ClassCastException for anything but a ByteBuf.
        return ((ByteBuf) buffer).readerIndex();
    }

    public static void readerIndex(Object buffer, int readerIndex) {
        ((ByteBuf) buffer).readerIndex(readerIndex);
    }

    /**
     * Seven bits per byte, lowest group first, 0x80 marking that another byte follows. More than
     * five bytes throws IllegalArgumentException, and a buffer that ends partway through throws
     * IndexOutOfBoundsException.
     */
    public static int readVarInt(ByteBuf buffer) {
        int value = 0;
        // At most five passes, at shifts of 0, 7, 14, 21 and 28 bits. For example, 0xAC 0x02 reads
        // as 300.
        for (int position = 0; position < 35; position += 7) {
            byte currentByte = buffer.readByte();
            value |= (currentByte & 0x7F) << position;
            if ((currentByte & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt is too big");
    }

    public static void writeVarInt(ByteBuf buffer, int value) {
        int remaining = value;
        // A negative value keeps its sign bit, so it always takes five bytes. For example, 768
        // writes 0x80 0x06.
        while ((remaining & ~0x7F) != 0) {
            buffer.writeByte((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        buffer.writeByte(remaining);
    }

}
