/*
 * Peeks at the VarInt packet id at the front of a buffer and checks whether it is above the last
 * mapped Login packet id for the given side. The client limit is the cookie response id and the
 * server limit is the cookie request id. Wrong states, null or empty buffers, and ids that fail to
 * decode all give false. A finally block puts the reader index back, so the packet can still be
 * decoded later.
 */
package io.github.retrooper.packetevents.impl.netty.util;

import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import io.netty.buffer.ByteBuf;

/**
 * Detects Login packets whose packet ids lie beyond the highest Login packet id
 * that PacketEvents maps for their side.
 *
 * <p>The buffer's reader index is always restored after peeking at the packet id.
 */
public final class UnmappableLoginPacket {
    private UnmappableLoginPacket() {
    }

    public static boolean isUnmappableServerboundLoginPacket(ByteBuf byteBuf, PacketSide side, ConnectionState connectionState) {
        return isUnmappableLoginPacket(byteBuf, side, connectionState);
    }

    public static boolean isUnmappableLoginPacket(ByteBuf byteBuf, PacketSide side, ConnectionState connectionState) {
        if (connectionState != ConnectionState.LOGIN || (side != PacketSide.CLIENT && side != PacketSide.SERVER)) {
            return false;
        }

        if (byteBuf == null || !byteBuf.isReadable()) {
            return false;
        }

        int readerIndex = byteBuf.readerIndex();
        try {
            int packetId = readVarInt(byteBuf);
            // The comparison is strict, so an id equal to the limit still counts as mappable.
            int maxPacketId = side == PacketSide.CLIENT
                    ? PacketType.Login.Client.COOKIE_RESPONSE.getId()
                    : PacketType.Login.Server.COOKIE_REQUEST.getId();
            return packetId > maxPacketId;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Runs on every path, including early returns and caught exceptions.
            byteBuf.readerIndex(readerIndex);
        }
    }

    public static boolean isRawLoginPluginRequestBody(ByteBuf byteBuf, PacketSide side, ConnectionState connectionState) {
        // Unlike the check above, this one applies only to the server side and also accepts
        // HANDSHAKING.
        if (side != PacketSide.SERVER || !isLoginOrInitialHandshake(connectionState)) {
            return false;
        }

        if (byteBuf == null || !byteBuf.isReadable()) {
            return false;
        }

        int readerIndex = byteBuf.readerIndex();
        try {
            int packetId = readVarInt(byteBuf);
            return packetId > PacketType.Login.Server.COOKIE_REQUEST.getId();
        } catch (Exception ignored) {
            return false;
        } finally {
            byteBuf.readerIndex(readerIndex);
        }
    }

    private static boolean isLoginOrInitialHandshake(ConnectionState connectionState) {
        return connectionState == ConnectionState.LOGIN || connectionState == ConnectionState.HANDSHAKING;
    }

    /**
     * Each byte adds its low 7 bits at a growing shift, and a set high bit means another byte
     * follows. For example, 0x80 0x01 gives 0 | (1 << 7) = 128.
     */
    private static int readVarInt(ByteBuf byteBuf) {
        int value = 0;
        int position = 0;

        while (byteBuf.isReadable()) {
            int currentByte = byteBuf.readByte();
            value |= (currentByte & 0x7F) << position;

            if ((currentByte & 0x80) == 0) {
                return value;
            }

            position += 7;
            // A fifth byte with its continuation bit set moves the shift to 35, which is rejected.
            if (position >= 35) {
                throw new IllegalArgumentException("VarInt is too big");
            }
        }

        throw new IndexOutOfBoundsException("Not enough readable bytes for VarInt");
    }
}
