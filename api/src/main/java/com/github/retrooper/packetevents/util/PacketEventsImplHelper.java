package com.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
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

import java.util.function.BiConsumer;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Hands a packet from a connection's handlers to the registered listeners, applies what they
 * decided to the buffer, and moves the user's protocol state as the packet does.
 */
@NullMarked
public final class PacketEventsImplHelper {

    private PacketEventsImplHelper() {
    }

    /**
     * Picks by the side that sent the packet. The flag is passed by the handlers and changes
     * nothing here.
     */
    public static @Nullable ProtocolPacketEvent handlePacket(Object channel, User user, @Nullable Object player,
                                                             ByteBuf buffer, boolean flag, PacketSide side)
            throws PacketProcessException {
        // A packet the SERVER sent is clientbound and becomes a send event. A packet the CLIENT
        // sent becomes a receive event.
        return side == PacketSide.SERVER
                ? handleClientBoundPacket(channel, user, player, buffer, flag)
                : handleServerBoundPacket(channel, user, player, buffer, flag);
    }

    public static @Nullable PacketReceiveEvent handleServerBoundPacket(Object channel, User user, @Nullable Object player,
                                                                       ByteBuf buffer, boolean flag)
            throws PacketProcessException {
        // An empty buffer makes no event and reaches no listener, and the handler gets null.
        if (!buffer.isReadable()) {
            return null;
        }
        // Taken before the event reads the packet id, so the whole packet can be restored
        // afterwards.
        int readerIndex = buffer.readerIndex();
        return handle(new PacketReceiveEvent(channel, user, player, buffer), readerIndex, PacketListener::onPacketReceive);
    }

    public static @Nullable PacketSendEvent handleClientBoundPacket(Object channel, User user, @Nullable Object player,
                                                                    ByteBuf buffer, boolean flag)
            throws PacketProcessException {
        if (!buffer.isReadable()) {
            return null;
        }
        int readerIndex = buffer.readerIndex();
        return handle(new PacketSendEvent(channel, user, player, buffer), readerIndex, PacketListener::onPacketSend);
    }

    /**
     * A cancelled packet leaves the buffer unreadable, so the handler passes nothing on. A packet
     * a wrapper was used for is written again as its id and the wrapper's body. Any other packet
     * gets its reader index back.
     */
    private static <E extends ProtocolPacketEvent> E handle(E event, int readerIndex,
                                                            BiConsumer<PacketListener, E> call) {
        ByteBuf buffer = event.getByteBuf();
        // Just past the packet id, where each listener starts.
        int bodyIndex = buffer.readerIndex();
        for (PacketListener listener : PacketEvents.getAPI().getListeners()) {
            // Reset for each listener, so a listener that reads the body leaves the next one at
            // its start.
            buffer.readerIndex(bodyIndex);
            call.accept(listener, event);
        }
        if (event.isCancelled()) {
            // Nothing stays readable. The return skips the state update, so a cancelled packet
            // never moves the user's state.
            buffer.readerIndex(buffer.writerIndex());
            return event;
        }
        PacketWrapper wrapper = event.getLastUsedWrapper();
        if (wrapper != null) {
            // Both indexes go to 0 and the packet is rebuilt from the start. For example, id 0x04
            // and a 5-byte body make 6 bytes.
            buffer.clear();
            ByteBufHelper.writeVarInt(buffer, event.getPacketId());
            wrapper.write(buffer);
        } else {
            // Back to before the id, since the event has read it.
            buffer.readerIndex(readerIndex);
        }
        // Must run after the buffer is back at the packet id, because the handshake parsing reads
        // from the start.
        updateConnectionState(event);
        return event;
    }

    /**
     * The one place where packets move the protocol state, each direction at the packet that
     * switches it.
     */
    private static void updateConnectionState(ProtocolPacketEvent event) {
        User user = event.getUser();
        PacketTypeCommon type = event.getPacketType();
        // Enum constants are compared by identity. A null type matches none and changes nothing.
        if (type == PacketType.Handshaking.Client.HANDSHAKE) {
            // A duplicate has its own indexes, so parsing here leaves the buffer as the handler
            // passes it on.
            ByteBuf body = event.getByteBuf().duplicate();
            // Skips the packet id.
            ByteBufHelper.readVarInt(body);
            int protocolVersion = ByteBufHelper.readVarInt(body);
            // The server address: a VarInt length, then that many bytes.
            body.skipBytes(ByteBufHelper.readVarInt(body));
            // The port.
            body.skipBytes(Short.BYTES);
            int intent = ByteBufHelper.readVarInt(body);
            // For example, 768 gives V_1_21_2. Any other intent leaves both directions in
            // HANDSHAKING.
            user.setClientVersion(ClientVersion.getById(protocolVersion));
            // 1 asks for the status; 2 logs in, and 3 logs in after a transfer.
            if (intent == 1) {
                user.setConnectionState(ConnectionState.STATUS);
            } else if (intent == 2 || intent == 3) {
                user.setConnectionState(ConnectionState.LOGIN);
            }
        } else if (type == PacketType.Login.Server.LOGIN_SUCCESS) {
            ClientVersion version = user.getClientVersion();
            // From 1.20.2 on, only the server's side moves on here, and to CONFIGURATION; the
            // client's follows with Login Acknowledged.
            if ((version != null ? version : ClientVersion.getLatest()).isNewerThanOrEquals(ClientVersion.V_1_20_2)) {
                user.setEncoderState(ConnectionState.CONFIGURATION);
            } else {
                // Before 1.20.2 there are no configuration ids, so both sides go straight to PLAY.
                user.setConnectionState(ConnectionState.PLAY);
            }
        } else if (type == PacketType.Login.Client.LOGIN_ACKNOWLEDGED
                || type == PacketType.Play.Client.CONFIGURATION_ACKNOWLEDGED) {
            // Both acknowledgements move only the client's side. The server's side moved at Login
            // Success or Start Configuration.
            user.setDecoderState(ConnectionState.CONFIGURATION);
        } else if (type == PacketType.Configuration.Server.CONFIGURATION_END) {
            // The client's side follows when it acknowledges.
            user.setEncoderState(ConnectionState.PLAY);
        } else if (type == PacketType.Configuration.Client.CONFIGURATION_END_ACKNOWLEDGED) {
            user.setDecoderState(ConnectionState.PLAY);
        } else if (type == PacketType.Play.Server.CONFIGURATION_START) {
            user.setEncoderState(ConnectionState.CONFIGURATION);
        }
    }

}
