/*
 * Wraps a packet the client sent. It passes CLIENT as the sender, so the packet id is mapped with
 * the user's decoder state.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.exception.PacketProcessException;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.User;

import io.netty.buffer.ByteBuf;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A packet the client sent.
 */
@NullMarked
public class PacketReceiveEvent extends ProtocolPacketEvent {

    /**
     * The buffer's reader index must be at the packet id. Throws PacketProcessException when no id
     * can be read, or when a HANDSHAKING or LOGIN id has no listed type.
     */
    public PacketReceiveEvent(Object channel, User user, @Nullable Object player, ByteBuf byteBuf)
            throws PacketProcessException {
        super(PacketSide.CLIENT, channel, user, player, byteBuf);
    }

}
