package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.exception.PacketProcessException;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.ByteBuf;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A game packet on its way through a connection. Making one reads the packet id, which leaves
 * the buffer's reader index just past it, and maps the id with the user's state for the side
 * that sent it.
 */
@NullMarked
public abstract class ProtocolPacketEvent {

    private final Object channel;
    private final User user;
    private final @Nullable Object player;
    private final ByteBuf byteBuf;
    private final ConnectionState connectionState;
    private final int packetId;
    private final @Nullable PacketTypeCommon packetType;
    /**
     * Checked only after every listener has run, so a later listener can undo an earlier cancel.
     */
    private boolean cancelled;
    private @Nullable PacketWrapper lastUsedWrapper;

    protected ProtocolPacketEvent(PacketSide sender, Object channel, User user, @Nullable Object player,
                                  ByteBuf byteBuf) throws PacketProcessException {
        this.channel = channel;
        this.user = user;
        this.player = player;
        this.byteBuf = byteBuf;
        // A packet the server sends is read with the encoder state, and one the client sends with
        // the decoder state. The two differ while a state switch is under way.
        this.connectionState = sender == PacketSide.SERVER ? user.getEncoderState() : user.getDecoderState();
        try {
            // Moves the reader index past the id. The handler kept the index from before the id so
            // it can put it back.
            this.packetId = ByteBufHelper.readVarInt(byteBuf);
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            // An empty buffer, a buffer that ends inside the id, and an id longer than five bytes
            // all end here.
            throw new PacketProcessException("No readable packet id");
        }
        // An unknown version is taken as the latest when choosing packet ids.
        ClientVersion version = user.getClientVersion();
        // Throws for an id that cannot be mapped in HANDSHAKING or LOGIN.
        this.packetType = PacketType.getById(sender, this.connectionState,
                version != null ? version : ClientVersion.getLatest(), this.packetId);
    }

    public Object getChannel() {
        return this.channel;
    }

    public User getUser() {
        return this.user;
    }

    public @Nullable Object getPlayer() {
        return this.player;
    }

    /**
     * This is the same buffer the handler passes on. Its reader index is wherever the listener
     * leaves it, and it is reset before each listener.
     */
    public ByteBuf getByteBuf() {
        return this.byteBuf;
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    public int getPacketId() {
        return this.packetId;
    }

    /**
     * Null for an id that the state accepts but no type here names.
     */
    public @Nullable PacketTypeCommon getPacketType() {
        return this.packetType;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * The wrapper a listener last made for this packet, whose body replaces the packet's; null
     * when none was made.
     */
    public @Nullable PacketWrapper getLastUsedWrapper() {
        return this.lastUsedWrapper;
    }

    public void setLastUsedWrapper(@Nullable PacketWrapper lastUsedWrapper) {
        this.lastUsedWrapper = lastUsedWrapper;
    }

}
