/*
 * Inbound Netty decoder that runs each received buffer through PacketEvents handling and then
 * forwards the buffer, retained, to the next handler. It first tries the buffer as a Minecraft
 * compression frame. Only when a handler named decompress comes after it does it try again, this
 * time accepting uncompressed frames. Otherwise it handles the buffer as a plain packet. Handling
 * failures have two recovery paths: retrying the packet as PLAY when the decoder state is stuck in
 * LOGIN, and handling a body-only Login Plugin Response again with its packet id prefixed. The
 * public user and player fields are set from outside by the channel injector.
 */
package io.github.retrooper.packetevents.handler;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.exception.PacketProcessException;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.PacketEventsImplHelper;

import io.github.retrooper.packetevents.impl.netty.util.UnmappableLoginPacket;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@ApiStatus.Internal
public class PacketDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * This field holds the side the incoming packets come from, which is the opposite of the
     * constructor argument; getConnectionState uses the encoder state for SERVER and the decoder
     * state otherwise.
     */
    private final PacketSide side;
    public User user;
    public @Nullable Object player;

    public PacketDecoder(PacketSide side, User user) {
        this.side = side.getOpposite(); //We need to know how we should handle it.
        this.user = user;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // An empty buffer produces no output and no event.
        if (!msg.isReadable()) {
            return;
        }

        if (tryDecodeMinecraftCompressionFrame(ctx, msg, out, false)) {
            return;
        }
        if (hasDecompressionAfterContext(ctx)
                && tryDecodeMinecraftCompressionFrame(ctx, msg, out, true)) {
            return;
        }

        // The index is saved so every failure path can rewind msg before it is retried or
        // forwarded.
        int readerIndex = msg.readerIndex();
        try {
            PacketEventsImplHelper.handlePacket(ctx.channel(), this.user, this.player, msg, false, this.side);
        } catch (PacketProcessException ex) {
            ByteBufHelper.readerIndex(msg, readerIndex);
            PacketReceiveEvent event = tryHandleStaleLoginDecoderState(ctx, msg);
            if (event != null) {
                // After a successful PLAY retry, whatever is still readable is forwarded, the same
                // as on the normal path below.
                if (msg.isReadable()) {
                    out.add(msg.retain());
                }
                return;
            }
            ByteBufHelper.readerIndex(msg, readerIndex);

            // Only unmappable login packets get the body-only fallback; any other failure is rethrown.
            ConnectionState connectionState = getConnectionState(this.user, this.side);
            if (!UnmappableLoginPacket.isUnmappableLoginPacket(msg, this.side, connectionState)) {
                throw ex;
            }

            // The fallback only feeds an event, and msg itself is rewound and forwarded afterwards
            // without changes.
            tryHandleBodyOnlyLoginPluginResponse(ctx, msg);
            ByteBufHelper.readerIndex(msg, readerIndex);
        }
        // MessageToMessageDecoder releases its input after decode returns, so the retain keeps msg
        // alive for the next handler.
        if (msg.isReadable()) {
            out.add(msg.retain());
        }
    }

    private @Nullable PacketReceiveEvent tryHandleStaleLoginDecoderState(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        // The decoder may still be in LOGIN although the encoder has reached PLAY or a player is set.
        // Retry the packet as PLAY and restore LOGIN if that fails too.
        if (this.side != PacketSide.CLIENT
                || this.user.getDecoderState() != ConnectionState.LOGIN
                || (this.user.getEncoderState() != ConnectionState.PLAY && this.player == null)) {
            return null;
        }

        int readerIndex = msg.readerIndex();
        this.user.setDecoderState(ConnectionState.PLAY);
        try {
            // On success the decoder state stays PLAY, so later packets are decoded as PLAY
            // straight away.
            return PacketEventsImplHelper.handleServerBoundPacket(ctx.channel(), this.user, this.player, msg, false);
        } catch (PacketProcessException exception) {
            this.user.setDecoderState(ConnectionState.LOGIN);
            ByteBufHelper.readerIndex(msg, readerIndex);
            return null;
        }
    }

    private boolean tryDecodeMinecraftCompressionFrame(
            ChannelHandlerContext ctx,
            ByteBuf msg,
            List<Object> out,
            boolean includeUncompressedFrames
    ) throws Exception {
        int compressionThreshold = this.user.getCompressionThreshold();
        if (!canReceiveMinecraftCompressionFrame(getConnectionState(this.user, this.side))) {
            return false;
        }
        if (compressionThreshold < 0 && includeUncompressedFrames) {
            // Without an active threshold there are no uncompressed frames to look for.
            return false;
        }

        // The returned buffer belongs to this method and is released in finally on every return
        // path; null means msg was not taken as a frame of the requested kind.
        ByteBuf packet = PacketEncoder.getMinecraftCompressionFramePacket(
                msg,
                compressionThreshold,
                includeUncompressedFrames
        );
        if (packet == null) {
            return false;
        }

        try {
            PacketReceiveEvent event = handleServerBoundPacketWithStaleLoginRecovery(ctx, packet);
            // A null event ends decoding with nothing forwarded, and the frame still counts as
            // handled, so no other path runs.
            if (event == null) {
                return true;
            }

            if (event.isCancelled() || !packet.isReadable()) {
                return true;
            }

            if (event.getLastUsedWrapper() == null) {
                // No wrapper rewrote the packet, so forward the original frame unchanged.
                out.add(msg.retain());
                return true;
            }

            // When a wrapper was used, the packet's current contents are framed again for the
            // threshold instead of sending the original bytes.
            out.add(PacketEncoder.wrapFallbackForCompression(packet, compressionThreshold));
            return true;
        } finally {
            packet.release();
        }
    }

    private @Nullable PacketReceiveEvent handleServerBoundPacketWithStaleLoginRecovery(
            ChannelHandlerContext ctx,
            ByteBuf packet
    ) throws Exception {
        int readerIndex = packet.readerIndex();
        try {
            return PacketEventsImplHelper.handleServerBoundPacket(ctx.channel(), this.user, this.player, packet, false);
        } catch (PacketProcessException exception) {
            ByteBufHelper.readerIndex(packet, readerIndex);
            PacketReceiveEvent event = tryHandleStaleLoginDecoderState(ctx, packet);
            if (event != null) {
                return event;
            }
            ByteBufHelper.readerIndex(packet, readerIndex);
            // When the recovery fails, the original exception propagates with the packet's reader
            // index restored.
            throw exception;
        }
    }

    private void tryHandleBodyOnlyLoginPluginResponse(ChannelHandlerContext ctx, ByteBuf msg) {
        int readerIndex = ByteBufHelper.readerIndex(msg);
        ByteBuf fallback = null;
        try {
            // Any exception here is swallowed, so a failed attempt never stops decode from
            // forwarding msg afterwards.
            fallback = createLoginPluginResponseFallback(msg, this.user, this.side);
            if (fallback == null) {
                return;
            }
            PacketEventsImplHelper.handlePacket(ctx.channel(), this.user, this.player, fallback, false, this.side);
        } catch (Exception ignored) {
            // Best effort; a failed recovery attempt is ignored.
        } finally {
            ByteBufHelper.readerIndex(msg, readerIndex);
            if (fallback != null) {
                fallback.release();
            }
        }
    }

    static @Nullable ByteBuf createLoginPluginResponseFallback(ByteBuf msg, User user, PacketSide side) {
        return createLoginPluginResponseFallback(msg, side, getConnectionState(user, side));
    }

    static @Nullable ByteBuf createLoginPluginResponseFallback(
            ByteBuf msg,
            PacketSide side,
            ConnectionState connectionState
    ) {
        // Prefixes a body-only Login Plugin Response with its packet id so it can be handled.
        // The returned buffer must be released by the caller.
        if (side == PacketSide.CLIENT
                && UnmappableLoginPacket.isUnmappableLoginPacket(msg, side, connectionState)) {
            // The capacity is a starting size for a one-byte id plus the body, and writeBytes with
            // an explicit index copies the body without moving msg's reader index.
            ByteBuf fallback = msg.alloc().buffer(msg.readableBytes() + 1);
            writeVarInt(fallback, PacketType.Login.Client.LOGIN_PLUGIN_RESPONSE.getId());
            fallback.writeBytes(msg, msg.readerIndex(), msg.readableBytes());
            return fallback;
        }
        return null;
    }

    private static ConnectionState getConnectionState(User user, PacketSide side) {
        return side == PacketSide.SERVER ? user.getEncoderState() : user.getDecoderState();
    }

    private static boolean canReceiveMinecraftCompressionFrame(ConnectionState connectionState) {
        return connectionState == ConnectionState.HANDSHAKING
                || connectionState == ConnectionState.LOGIN
                || connectionState == ConnectionState.CONFIGURATION
                || connectionState == ConnectionState.PLAY;
    }

    private static boolean hasDecompressionAfterContext(ChannelHandlerContext ctx) {
        // True if a "decompress" handler sits after this handler in the pipeline.
        List<String> handlerNames = ctx.pipeline().names();
        // names() lists handlers from head to tail, so a larger index means the handler comes
        // later in inbound order.
        int decompressionIndex = handlerNames.indexOf("decompress");
        int currentIndex = handlerNames.indexOf(ctx.name());
        return decompressionIndex >= 0
                && currentIndex >= 0
                && decompressionIndex > currentIndex;
    }

    private static void writeVarInt(ByteBuf byteBuf, int value) {
        int remaining = value;
        // Each byte takes seven bits and has its high bit set while more bits remain, so 300
        // becomes 0xAC and then 0x02; the unsigned shift lets negative values end after five
        // bytes.
        while ((remaining & -128) != 0) {
            byteBuf.writeByte((remaining & 127) | 0x80);
            remaining >>>= 7;
        }
        byteBuf.writeByte(remaining);
    }

}
