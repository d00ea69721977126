/*
 * Intercepts outbound buffers on a Netty channel so that packet listeners can see, cancel or
 * rewrite Minecraft packets, even when a packet arrives already wrapped in a compression frame.
 * For a server-side buffer, write first tries to read it as a compression frame: a data-length
 * VarInt followed by a zlib body, or a zero followed by a raw body. When that works, it inflates a
 * copy to fire a send event and rebuilds the frame only when a wrapper was used. Otherwise it may
 * turn a raw login plugin request body into a full packet, or it hands the buffer to the shared
 * packet handler. Along the way it watches Set Compression, login success and configuration
 * packets to keep the shared User's threshold, profile and encoder state in step.
 */
package io.github.retrooper.packetevents.handler;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.PacketEventsImplHelper;

import io.github.retrooper.packetevents.impl.netty.util.UnmappableLoginPacket;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@ApiStatus.Internal
public class PacketEncoder extends ChannelOutboundHandlerAdapter {
    /**
     * Upper bound of 8388608 bytes on a declared uncompressed length or a string length; a frame
     * that claims more is not inflated.
     */
    private static final int MAXIMUM_UNCOMPRESSED_LENGTH = (int) Math.pow(2, 23);
    private static final int UNKNOWN_PACKET_ID = -1;
    private final PacketSide side;
    /**
     * A negative value means compression is off. It starts from the User's value and is replaced
     * when a Set Compression packet passes through.
     */
    private int compressionThreshold = -1;
    public User user;
    public @Nullable Object player;

    public PacketEncoder(PacketSide side, User user) {
        this.side = side;
        this.user = user;
        this.compressionThreshold = user.getCompressionThreshold();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ByteBuf in) {
            // An empty buffer is released and dropped here, and nothing is written for it.
            if (!in.isReadable()) {
                in.release();
                return;
            }
            ConnectionState connectionState = getConnectionState(user, side);
            // The first pass accepts only frames whose body really inflates, so a plain packet is
            // not mistaken for a frame with a zero data length.
            int compressionFramePacketId = getMinecraftCompressionFramePacketId(in, side, connectionState, compressionThreshold, false);
            // Frames with a zero-length prefix are looked for only when compression is on and the
            // compress handler has already run on this write.
            if (compressionFramePacketId == UNKNOWN_PACKET_ID && compressionThreshold >= 0 && hasCompressionAfterContext(ctx)) {
                compressionFramePacketId = getMinecraftCompressionFramePacketId(in, side, connectionState, compressionThreshold, true);
            }
            if (compressionFramePacketId != UNKNOWN_PACKET_ID) {
                handleMinecraftCompressionFrame(ctx, in, promise, connectionState, compressionFramePacketId);
                return;
            }

            // Reached only when the buffer is not a recognised frame. The original is released
            // because the fallback is a separate copy.
            ByteBuf fallback = createLoginPluginRequestFallback(in, side, connectionState);
            if (fallback != null) {
                in.release();
                ctx.write(prepareLoginFallback(ctx, fallback, compressionThreshold), promise);
                return;
            }
            // The handler may consume the buffer. When it leaves nothing readable, the write is
            // skipped.
            PacketEventsImplHelper.handlePacket(ctx.channel(), user, player, in, false, side);
            if (in.isReadable()) {
                // This check runs after the listeners, so the threshold is read from the packet as
                // it will be sent.
                updateCompressionThreshold(in, connectionState);
                ctx.write(in, promise);
            }
            return;
        }
        // Anything that is not a ByteBuf passes through unchanged.
        ctx.write(msg, promise);
    }

    /**
     * Returns a new buffer that the caller owns, or null; msg itself is neither consumed nor
     * released. The extra 5 bytes of capacity leave room for the longest possible VarInt id in
     * front of the copied body.
     */
    static @Nullable ByteBuf createLoginPluginRequestFallback(final ByteBuf msg, final PacketSide side, final ConnectionState connectionState) {
        if (isCompressedMinecraftFrame(msg, side, connectionState)) {
            return null;
        }

        if (side == PacketSide.SERVER
                && UnmappableLoginPacket.isRawLoginPluginRequestBody(msg, side, connectionState)) {
            final ByteBuf fallback = msg.alloc().buffer(msg.readableBytes() + 5);
            writeVarInt(fallback, PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId());
            fallback.writeBytes(msg, msg.readerIndex(), msg.readableBytes());
            return fallback;
        }

        return null;
    }

    /**
     * Builds the body of a compression frame without the outer length. With threshold 256, a
     * 100-byte packet becomes 0x00 followed by the 100 bytes, and a 300-byte packet becomes 0xAC
     * 0x02 followed by the deflated bytes. With compression off it returns a retained duplicate,
     * so the caller can still release its input.
     */
    static ByteBuf wrapFallbackForCompression(final ByteBuf fallback, final int threshold) {
        if (threshold < 0) {
            return fallback.retainedDuplicate();
        }

        final int readerIndex = fallback.readerIndex();
        final int readableBytes = fallback.readableBytes();
        final ByteBuf wrapped = fallback.alloc().buffer(readableBytes + 5);
        if (readableBytes < threshold) {
            writeVarInt(wrapped, 0);
            wrapped.writeBytes(fallback, readerIndex, readableBytes);
            return wrapped;
        }

        final byte[] uncompressed = new byte[readableBytes];
        fallback.getBytes(readerIndex, uncompressed);
        final byte[] compressed = compress(uncompressed);
        writeVarInt(wrapped, readableBytes);
        wrapped.writeBytes(compressed);
        return wrapped;
    }

    /**
     * Keeps this handler's threshold and the User's threshold equal.
     */
    private void updateCompressionThreshold(ByteBuf msg, ConnectionState connectionState) {
        Integer threshold = readCompressionThreshold(msg, connectionState);
        if (threshold != null) {
            compressionThreshold = threshold;
            user.setCompressionThreshold(threshold);
        }
    }

    /**
     * Peeks by index, so the buffer's reader index is left alone, and truncated or malformed input
     * gives null instead of an exception. For example, a Set Compression body whose second VarInt
     * is 0x80 0x02 yields 256.
     */
    private Integer readCompressionThreshold(ByteBuf msg, ConnectionState connectionState) {
        if (side != PacketSide.SERVER || !isLoginOrInitialHandshake(connectionState)) {
            return null;
        }
        int[] readerIndex = new int[] { msg.readerIndex() };
        try {
            int packetId = readVarInt(msg, readerIndex);
            if (packetId != PacketType.Login.Server.SET_COMPRESSION.getId()) {
                return null;
            }
            return readVarInt(msg, readerIndex);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
            return null;
        }
    }
    /**
     * Takes ownership of frame: the frame is either written on, or released with the promise
     * marked successful when the event is cancelled or the packet is emptied. The inflated copy is
     * released in the finally block on every path.
     */
    private void handleMinecraftCompressionFrame(ChannelHandlerContext ctx, ByteBuf frame, ChannelPromise promise,
                                                 ConnectionState connectionState, int packetId) throws Exception {
        ByteBuf packet = getMinecraftCompressionFramePacket(frame, compressionThreshold, true);
        if (packet == null) {
            // A frame that cannot be opened is still checked for state-changing packet ids before
            // it passes through.
            syncEncoderStateFromPacketId(ctx.channel(), frame, connectionState, packetId);
            ctx.write(frame, promise);
            return;
        }
        try {
            PacketSendEvent event = PacketEventsImplHelper.handleClientBoundPacket(ctx.channel(), user, player, packet, false);
            // No event was produced, so the frame goes out untouched.
            if (event == null) {
                syncEncoderStateFromPacketId(ctx.channel(), frame, connectionState, packetId);
                ctx.write(frame, promise);
                return;
            }
            if (event.isCancelled() || !packet.isReadable()) {
                frame.release();
                promise.setSuccess();
                return;
            }
            // These updates run for every packet that goes out, whether or not it was rewritten.
            updateCompressionThreshold(packet, connectionState);
            syncEncoderStateFromPacketId(ctx.channel(), frame, connectionState, packetId);
            // Without a wrapper the listeners are taken not to have changed the bytes, so the
            // original frame is forwarded and nothing is recompressed.
            if (event.getLastUsedWrapper() == null) {
                ctx.write(frame, promise);
                return;
            }
            // The rebuilt frame carries the listener's bytes. The old frame is released because it
            // is no longer written.
            ByteBuf rewrittenFrame = wrapFallbackForCompression(packet, compressionThreshold);
            frame.release();
            ctx.write(rewrittenFrame, promise);
        } finally {
            packet.release();
        }
    }


    /**
     * Takes ownership of fallback and returns the buffer to write. When compression is off, or the
     * compress handler has yet to see this write, the raw packet is returned; otherwise it is
     * wrapped here.
     */
    static ByteBuf prepareLoginFallback(final ChannelHandlerContext ctx,
                                        final ByteBuf fallback,
                                        final int compressionThreshold) {
        if (compressionThreshold < 0 || hasCompressionBeforeContext(ctx)) {
            return fallback;
        }
        final ByteBuf wrapped = wrapFallbackForCompression(fallback, compressionThreshold);
        fallback.release();
        return wrapped;
    }

    private static boolean hasCompressionBeforeContext(ChannelHandlerContext ctx) {
        // For writes, "before" means earlier in the pipeline and closer to the Minecraft frame side,
        // so the ByteBuf has not yet been compressed by that handler.
        List<String> handlerNames = ctx.pipeline().names();
        // A pipeline with no handler named compress, or one where this context's name is not
        // found, gives false.
        int compressionIndex = handlerNames.indexOf("compress");
        int currentIndex = handlerNames.indexOf(ctx.name());
        return compressionIndex >= 0 && currentIndex >= 0 && compressionIndex < currentIndex;
    }

    private static boolean hasCompressionAfterContext(ChannelHandlerContext ctx) {
        // The compression handler sits later in the pipeline, so writes reaching this handler
        // may already be compressed Minecraft frames.
        List<String> handlerNames = ctx.pipeline().names();
        int compressionIndex = handlerNames.indexOf("compress");
        int currentIndex = handlerNames.indexOf(ctx.name());
        return compressionIndex >= 0 && currentIndex >= 0 && compressionIndex > currentIndex;
    }

    /**
     * SERVER-side handlers follow the encoder state; any other side follows the decoder state.
     */
    private static ConnectionState getConnectionState(User user, PacketSide side) {
        return side == PacketSide.SERVER ? user.getEncoderState() : user.getDecoderState();
    }

    static boolean isCompressedMinecraftFrame(final ByteBuf msg, final PacketSide side, final ConnectionState connectionState) {
        // A threshold of -1 with uncompressed frames excluded means only a body that inflates to
        // exactly its declared length counts.
        return getMinecraftCompressionFramePacketId(msg, side, connectionState, -1, false) != UNKNOWN_PACKET_ID;
    }

    /**
     * Yields the first VarInt of the unwrapped packet, or -1 for a non-frame, a parse failure or a
     * negative id. Only SERVER-side buffers in the four listed states are examined, and the
     * temporary unwrapped copy is released before returning.
     */
    private static int getMinecraftCompressionFramePacketId(final ByteBuf msg,
                                                            final PacketSide side,
                                                            final ConnectionState connectionState,
                                                            final int compressionThreshold,
                                                            final boolean includeUncompressedFrames) {
        if (side != PacketSide.SERVER || !canReceiveMinecraftCompressionFrame(connectionState) || msg == null || !msg.isReadable()) {
            return UNKNOWN_PACKET_ID;
        }

        final ByteBuf packet = getMinecraftCompressionFramePacket(msg, compressionThreshold, includeUncompressedFrames);
        if (packet == null) {
            return UNKNOWN_PACKET_ID;
        }

        try {
            final int[] packetReadIndex = { packet.readerIndex() };
            final int packetId = readVarInt(packet, packetReadIndex);
            return packetId >= 0 ? packetId : UNKNOWN_PACKET_ID;
        } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
            return UNKNOWN_PACKET_ID;
        } finally {
            packet.release();
        }
    }

    /**
     * Never leaves msg's reader index moved. A zero data length returns a retained duplicate
     * positioned past it, if such frames are allowed. A positive length within range, and at or
     * above an active threshold, is inflated into a new buffer. The caller must release either
     * result. Example: the prefix 0xAC 0x02 with threshold 256 declares 300 bytes and is inflated,
     * while a declared 100 with that threshold returns null.
     */
    static @Nullable ByteBuf getMinecraftCompressionFramePacket(final ByteBuf msg, final int compressionThreshold, final boolean includeUncompressedFrames) {
        final int readerIndex = msg.readerIndex();
        final int[] readIndex = new int[] { readerIndex };
        try {
            final int dataLength = readVarInt(msg, readIndex);
            if (dataLength == 0) {
                if (!includeUncompressedFrames
                        || compressionThreshold < 0
                        || readIndex[0] >= msg.writerIndex()) {
                    return null;
                }

                final ByteBuf duplicate = msg.retainedDuplicate();
                duplicate.readerIndex(readIndex[0]);
                return duplicate;
            }

            if (dataLength < 0
                    || dataLength > MAXIMUM_UNCOMPRESSED_LENGTH
                    || (compressionThreshold >= 0 && dataLength < compressionThreshold)
                    || readIndex[0] >= msg.writerIndex()) {
                return null;
            }

            return decompress(msg, readIndex[0], dataLength);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
            return null;
        } finally {
            msg.readerIndex(readerIndex);
        }
    }

    /**
     * Moves the connection state forward from the packet id alone, whether or not any listener
     * parsed the packet.
     */
    private void syncEncoderStateFromPacketId(final Object channel,
                                              final ByteBuf compressionFrame,
                                              final ConnectionState connectionState,
                                              final int packetId) {
        if (side != PacketSide.SERVER) {
            return;
        }

        final ClientVersion clientVersion = getClientVersion(user);
        if (isLoginOrInitialHandshake(connectionState)
                && packetId == PacketType.Login.Server.LOGIN_SUCCESS.getId()) {
            // From 1.20.2 on, login success leads to configuration; earlier versions go straight
            // to play.
            final ConnectionState nextState = clientVersion.isNewerThanOrEquals(ClientVersion.V_1_20_2)
                    ? ConnectionState.CONFIGURATION
                    : ConnectionState.PLAY;
            // A profile that fails to parse is skipped, but the state change below still happens.
            final UserProfile loginProfile = readLoginSuccessProfile(compressionFrame, clientVersion);
            if (loginProfile != null) {
                updateLoginProfileAndChannel(channel, loginProfile);
            }
            // Newer clients change only the encoder state; older ones switch the whole connection
            // state.
            if (clientVersion.isNewerThanOrEquals(ClientVersion.V_1_20_2)) {
                setEncoderStateIfChanged(connectionState, nextState);
            } else {
                setConnectionStateIfChanged(connectionState, nextState);
            }
            return;
        }

        // During play, a configuration start sends the encoder back to configuration, and a
        // configuration end during configuration returns it to play.
        if (connectionState == ConnectionState.PLAY
                && packetId == PacketType.Play.Server.CONFIGURATION_START.getId(clientVersion)) {
            setEncoderStateIfChanged(connectionState, ConnectionState.CONFIGURATION);
            return;
        }

        if (connectionState == ConnectionState.CONFIGURATION
                && packetId == PacketType.Configuration.Server.CONFIGURATION_END.getId(clientVersion)) {
            setEncoderStateIfChanged(connectionState, ConnectionState.PLAY);
        }
    }

    /**
     * The setter is called only when the state actually changes.
     */
    private void setEncoderStateIfChanged(final ConnectionState currentState, final ConnectionState nextState) {
        if (currentState == nextState) {
            return;
        }
        user.setEncoderState(nextState);
    }

    private void setConnectionStateIfChanged(final ConnectionState currentState, final ConnectionState nextState) {
        if (currentState == nextState) {
            return;
        }
        user.setConnectionState(nextState);
    }

    /**
     * Inflates the frame a second time, then parses the id, UUID and username and, from 1.19 on,
     * the property list of name, value and optional signature. Any truncated or malformed field
     * gives null.
     */
    private @Nullable UserProfile readLoginSuccessProfile(final ByteBuf compressionFrame, final ClientVersion clientVersion) {
        final ByteBuf packet = getMinecraftCompressionFramePacket(compressionFrame, compressionThreshold, true);
        if (packet == null) {
            return null;
        }

        try {
            final int[] readIndex = new int[] { packet.readerIndex() };
            final int packetId = readVarInt(packet, readIndex);
            if (packetId != PacketType.Login.Server.LOGIN_SUCCESS.getId()) {
                return null;
            }

            final UUID uuid = readUuid(packet, readIndex, clientVersion);
            final String username = readString(packet, readIndex);
            final UserProfile loginProfile = new UserProfile(uuid, username);

            if (clientVersion.isNewerThanOrEquals(ClientVersion.V_1_19)) {
                final int propertyCount = readVarInt(packet, readIndex);
                for (int index = 0; index < propertyCount; index++) {
                    final String propertyName = readString(packet, readIndex);
                    final String propertyValue = readString(packet, readIndex);
                    final String propertySignature = readOptionalString(packet, readIndex);
                    loginProfile.getTextureProperties().add(new TextureProperty(propertyName, propertyValue, propertySignature));
                }
            }

            return loginProfile;
        } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
            return null;
        } finally {
            packet.release();
        }
    }

    /**
     * The current profile object is updated in place rather than replaced, so anything holding it
     * sees the new UUID, name and textures.
     */
    private void updateLoginProfileAndChannel(final Object channel, final UserProfile loginProfile) {
        final UserProfile currentProfile = user.getProfile();
        if (currentProfile != null) {
            currentProfile.setUUID(loginProfile.getUUID());
            currentProfile.setName(loginProfile.getName());
            if (currentProfile.getTextureProperties() != null) {
                currentProfile.getTextureProperties().clear();
                currentProfile.getTextureProperties().addAll(loginProfile.getTextureProperties());
            } else {
                currentProfile.setTextureProperties(loginProfile.getTextureProperties());
            }
        }

        final PacketEventsAPI<?> api = PacketEvents.getAPI();
        if (api != null && api.getProtocolManager() != null && loginProfile.getUUID() != null) {
            // Registers this channel under the logged-in UUID with the protocol manager.
            synchronized (channel) {
                api.getProtocolManager().setChannel(loginProfile.getUUID(), channel);
            }
        }
    }

    private static ClientVersion getClientVersion(final User user) {
        final ClientVersion clientVersion = user.getClientVersion();
        // An unknown client version is treated as the latest when picking packet ids and layouts.
        return clientVersion != null ? clientVersion : ClientVersion.getLatest();
    }

    private static boolean isLoginOrInitialHandshake(final ConnectionState connectionState) {
        return connectionState == ConnectionState.LOGIN || connectionState == ConnectionState.HANDSHAKING;
    }

    private static boolean canReceiveMinecraftCompressionFrame(final ConnectionState connectionState) {
        return connectionState == ConnectionState.HANDSHAKING
                || connectionState == ConnectionState.LOGIN
                || connectionState == ConnectionState.CONFIGURATION
                || connectionState == ConnectionState.PLAY;
    }

    /**
     * Inflates everything from the given index up to the writer index. The result is accepted only
     * if it yields exactly dataLength bytes and the stream ends there; a short, overlong or
     * corrupt stream gives null.
     */
    private static ByteBuf decompress(final ByteBuf msg, final int compressedBodyReaderIndex, final int dataLength) {
        if (dataLength <= 0 || dataLength > MAXIMUM_UNCOMPRESSED_LENGTH || compressedBodyReaderIndex >= msg.writerIndex()) {
            return null;
        }

        final byte[] compressed = new byte[msg.writerIndex() - compressedBodyReaderIndex];
        msg.getBytes(compressedBodyReaderIndex, compressed);
        final Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            final byte[] decompressed = new byte[dataLength];
            final int decompressedBytes = inflater.inflate(decompressed);
            if (decompressedBytes != dataLength || !inflater.finished()) {
                return null;
            }
            return msg.alloc().buffer(dataLength).writeBytes(decompressed);
        } catch (DataFormatException ignored) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * Decodes a VarInt at readerIndex[0] and advances that index, leaving the buffer's own reader
     * index alone. Example: 0xAC 0x02 gives 0x2C | (2 << 7) = 300. A fifth byte with its
     * continuation bit set throws, and so does running out of bytes.
     */
    private static int readVarInt(final ByteBuf byteBuf, final int[] readerIndex) {
        int value = 0;
        int position = 0;
        while (readerIndex[0] < byteBuf.writerIndex()) {
            final int currentByte = byteBuf.getByte(readerIndex[0]++);
            value |= (currentByte & 0x7F) << position;
            if ((currentByte & 0x80) == 0) {
                return value;
            }
            position += 7;
            if (position >= 35) {
                throw new IllegalArgumentException("VarInt is too big");
            }
        }
        throw new IndexOutOfBoundsException("Not enough readable bytes for VarInt");
    }

    /**
     * From 1.16 on, a UUID is two big-endian longs; earlier versions send it as a string.
     */
    private static UUID readUuid(final ByteBuf byteBuf, final int[] readerIndex, final ClientVersion clientVersion) {
        if (clientVersion.isNewerThanOrEquals(ClientVersion.V_1_16)) {
            if (readerIndex[0] + 16 > byteBuf.writerIndex()) {
                throw new IndexOutOfBoundsException("Not enough readable bytes for UUID");
            }
            final long mostSignificantBits = byteBuf.getLong(readerIndex[0]);
            readerIndex[0] += 8;
            final long leastSignificantBits = byteBuf.getLong(readerIndex[0]);
            readerIndex[0] += 8;
            return new UUID(mostSignificantBits, leastSignificantBits);
        }

        return UUID.fromString(readString(byteBuf, readerIndex));
    }

    private static String readOptionalString(final ByteBuf byteBuf, final int[] readerIndex) {
        if (!readBoolean(byteBuf, readerIndex)) {
            return null;
        }
        return readString(byteBuf, readerIndex);
    }

    private static boolean readBoolean(final ByteBuf byteBuf, final int[] readerIndex) {
        if (readerIndex[0] >= byteBuf.writerIndex()) {
            throw new IndexOutOfBoundsException("Not enough readable bytes for boolean");
        }
        return byteBuf.getByte(readerIndex[0]++) != 0;
    }

    /**
     * The string is UTF-8 behind a VarInt length. A length that is negative, above the cap or past
     * the writer index throws.
     */
    private static String readString(final ByteBuf byteBuf, final int[] readerIndex) {
        final int length = readVarInt(byteBuf, readerIndex);
        if (length < 0 || length > MAXIMUM_UNCOMPRESSED_LENGTH || readerIndex[0] + length > byteBuf.writerIndex()) {
            throw new IndexOutOfBoundsException("Invalid string length");
        }
        final byte[] bytes = new byte[length];
        byteBuf.getBytes(readerIndex[0], bytes);
        readerIndex[0] += length;
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Deflates the whole input in 8 KiB steps until the stream is finished.
     */
    private static byte[] compress(final byte[] uncompressed) {
        final Deflater deflater = new Deflater();
        try {
            deflater.setInput(uncompressed);
            deflater.finish();
            final ByteArrayOutputStream output = new ByteArrayOutputStream(uncompressed.length);
            final byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                final int compressedBytes = deflater.deflate(buffer);
                output.write(buffer, 0, compressedBytes);
            }
            return output.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Because of the unsigned shift, a negative value takes five bytes, while 0 writes the single
     * byte 0x00.
     */
    private static void writeVarInt(final ByteBuf byteBuf, final int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            byteBuf.writeByte((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        byteBuf.writeByte(remaining);
    }
}
