/*
 * Parses the query id and the channel string at the start of a Login Plugin Request body. It reads
 * with absolute indices kept in a one-element array, so the buffer's own reader index never moves.
 * The fields are read in order, a VarInt and then a length-prefixed UTF-8 string, and short or
 * malformed input yields null instead of an exception.
 */
package io.github.retrooper.packetevents.handler;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Query id and channel identifier parsed from a Login Plugin Request body.
 *
 * <p>This is internal PacketEvents plumbing.
 */
@NullMarked
@ApiStatus.Internal
public record LoginQueryBody(int queryId, String channel) {

    public static @Nullable LoginQueryBody parse(ByteBuf byteBuf) {
        int readerIndex = byteBuf.readerIndex();
        int[] readIndex = {readerIndex};
        try {
            int queryId = readVarInt(byteBuf, readIndex);
            String channel = readString(byteBuf, readIndex);
            return new LoginQueryBody(queryId, channel);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Each byte supplies seven bits, lowest group first, and reading stops at a byte without the
     * high bit; for example 0xAC 0x02 gives 44 | (2 << 7) = 300. If a fifth byte still has the
     * high bit set, this throws, and running past writerIndex throws IndexOutOfBoundsException.
     */
    private static int readVarInt(ByteBuf byteBuf, int[] readIndex) {
        int value = 0;
        int position = 0;
        while (readIndex[0] < byteBuf.writerIndex()) {
            int currentByte = byteBuf.getByte(readIndex[0]++);
            value |= (currentByte & 127) << position;
            if ((currentByte & 128) == 0) {
                return value;
            }
            position += 7;
            if (position >= 35) {
                throw new IllegalArgumentException("VarInt is too big");
            }
        }
        throw new IndexOutOfBoundsException("Not enough readable bytes for VarInt");
    }

    private static String readString(ByteBuf byteBuf, int[] readIndex) {
        int length = readVarInt(byteBuf, readIndex);
        // The declared length must be at most 32767 and no more than the bytes left before
        // writerIndex; otherwise parse returns null.
        if (length < 0 || length > 32767 || byteBuf.writerIndex() - readIndex[0] < length) {
            throw new IndexOutOfBoundsException("Invalid string length: " + length);
        }

        byte[] bytes = new byte[length];
        byteBuf.getBytes(readIndex[0], bytes);
        readIndex[0] += length;
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
