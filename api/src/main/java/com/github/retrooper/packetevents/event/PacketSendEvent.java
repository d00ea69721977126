/*
 * Wraps a packet the server sent. It passes SERVER as the sender, so its id is mapped with the
 * user's encoder state, not the decoder state.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.exception.PacketProcessException;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.User;

import io.netty.buffer.ByteBuf;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A packet the server sent.
 */
@NullMarked
public class PacketSendEvent extends ProtocolPacketEvent {

    /**
     * Reading the id moves the buffer's reader index past it. An unreadable id, or an unlisted
     * HANDSHAKING or LOGIN id, throws PacketProcessException.
     */
    public PacketSendEvent(Object channel, User user, @Nullable Object player, ByteBuf byteBuf)
            throws PacketProcessException {
        super(PacketSide.SERVER, channel, user, player, byteBuf);
    }

}
