/*
 * Checks which login packet ids UnmappableLoginPacket flags when it finds the id at a buffer's
 * reader index. It also checks when a server-side body counts as a raw login plugin request.
 */
package io.github.retrooper.packetevents.impl.netty.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class UnmappableLoginPacketTest {

    /**
     * A buffer whose reader index sits on the packet id, after one byte already read.
     */
    private static ByteBuf packet(int packetId) {
        // The leading 99 counts as already read and the trailing 1 is a body byte, so each check
        // must find the id at the reader index, not at index 0.
        ByteBuf buffer = Unpooled.buffer().writeByte(99).writeByte(packetId).writeByte(1);
        buffer.readerIndex(1);
        return buffer;
    }

    @Test
    void idsAboveTheCookiePacketsOfEachSideAreUnmappableInLogin() {
        // In LOGIN, ids past 4 are unmappable on the client side and ids past 5 on the server
        // side; the same id 6 in PLAY is not flagged.
        assertFalse(UnmappableLoginPacket.isUnmappableLoginPacket(packet(4), PacketSide.CLIENT, ConnectionState.LOGIN));
        assertTrue(UnmappableLoginPacket.isUnmappableLoginPacket(packet(5), PacketSide.CLIENT, ConnectionState.LOGIN));
        assertFalse(UnmappableLoginPacket.isUnmappableLoginPacket(packet(5), PacketSide.SERVER, ConnectionState.LOGIN));
        assertTrue(UnmappableLoginPacket.isUnmappableLoginPacket(packet(6), PacketSide.SERVER, ConnectionState.LOGIN));
        assertFalse(UnmappableLoginPacket.isUnmappableLoginPacket(packet(6), PacketSide.SERVER, ConnectionState.PLAY));

        ByteBuf body = packet(6);
        // Server-side id 6 counts as a raw plugin-request body even in HANDSHAKING, and the check
        // leaves the reader index at 1 for the next reader.
        assertTrue(UnmappableLoginPacket.isRawLoginPluginRequestBody(body, PacketSide.SERVER, ConnectionState.HANDSHAKING));
        assertEquals(1, body.readerIndex());
        assertFalse(UnmappableLoginPacket.isRawLoginPluginRequestBody(packet(6), PacketSide.CLIENT, ConnectionState.LOGIN));
        assertFalse(UnmappableLoginPacket.isRawLoginPluginRequestBody(packet(5), PacketSide.SERVER, ConnectionState.LOGIN));
    }

}
