/*
 * Inspects every outbound ByteBuf on the server side while the encoder state is HANDSHAKING or
 * LOGIN, reading its leading VarInt with absolute reads. A Set Compression packet updates the
 * stored threshold, and a Login Plugin Request is handled directly. Once a threshold is known, a
 * compressed frame is either read in place when its data length is zero or inflated into a
 * separate buffer. Each request body found first has its query id and channel recorded in
 * PacketEventsLoginQueryTracker, and then goes to the registrar as a duplicate. The message's
 * reader index is restored and the message is passed on to ctx.write.
 */
package io.github.retrooper.packetevents.handler;

import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Write-side inspector for outbound login-phase packets on the server side.
 *
 * <p>Login Plugin Request bodies are reported to the {@link LoginQueryRegistrar} and their query ids
 * are tracked. The threshold from Set Compression is remembered so that later compressed frames
 * can be inflated into a separate copy for parsing. The written buffer itself is never changed.
 */
@NullMarked
@ApiStatus.Internal
public final class LoginQueryRegistrationHandler extends ChannelOutboundHandlerAdapter {

    public static final String NAME = "packetevents_login_query_registrar";

    private final PacketSide side;
    private final User user;
    private final LoginQueryRegistrar loginQueryRegistrar;

    /**
     * The value stays minus one until a Set Compression packet has been written through this
     * handler, and the compressed-frame branches only run once it is zero or more.
     */
    private int compressionThreshold = -1;

    public LoginQueryRegistrationHandler(PacketSide side, User user, LoginQueryRegistrar loginQueryRegistrar) {
        this.side = side;
        this.user = user;
        this.loginQueryRegistrar = loginQueryRegistrar;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Messages that are not ByteBufs are not inspected, and both kinds are passed to the next
        // handler with the original promise.
        if (msg instanceof ByteBuf byteBuf) {
            registerFullLoginPluginRequest(ctx, byteBuf);
        }
        ctx.write(msg, promise);
    }

    private void registerFullLoginPluginRequest(ChannelHandlerContext ctx, ByteBuf msg) {
        ConnectionState encoderState = user.getEncoderState();
        // Handlers on the client side, states past LOGIN and empty buffers all return before any
        // parsing.
        if (this.side != PacketSide.SERVER || !isLoginOrInitialHandshake(encoderState) || !msg.isReadable()) {
            return;
        }

        int readerIndex = msg.readerIndex();
        int[] readIndex = {readerIndex};
        try {
            int packetId = readVarInt(msg, readIndex);
            if (packetId == PacketType.Login.Server.SET_COMPRESSION.getId()) {
                // Remember the threshold so later compressed frames can be unpacked.
                this.compressionThreshold = readVarInt(msg, readIndex);
                return;
            }
            if (packetId == PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId()) {
                registerLoginPluginRequestBody(ctx, msg, readIndex[0]);
                return;
            }

            if (this.compressionThreshold >= 0) {
                // With compression active the first VarInt is the data length: 0 means the body
                // follows uncompressed, otherwise it is the inflated size of the body.
                if (packetId == 0) {
                    registerUncompressedFrameLoginPluginRequest(ctx, msg, readIndex[0]);
                } else if (packetId >= this.compressionThreshold) {
                    // A nonzero data length below the threshold is not inspected; with a threshold
                    // of 256, a data length of 300 is inflated and a data length of 100 is
                    // skipped.
                    registerCompressedFrameLoginPluginRequest(ctx, msg, packetId, readIndex[0]);
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
            // Not a parseable frame; leave the message untouched.
        } catch (RuntimeException ignored) {
            // Inspection must never break the write.
        } finally {
            // The reader index is restored even after a parse failure, so the forwarded message
            // starts where it arrived.
            msg.readerIndex(readerIndex);
        }
    }

    private void registerCompressedFrameLoginPluginRequest(ChannelHandlerContext ctx, ByteBuf msg,
                                                           int dataLength,
                                                           int compressedBodyReaderIndex) {
        // This inflated copy is released in the finally block once the registrar returns, and the
        // duplicate the registrar receives shares its memory, so the registrar has to finish with
        // it before returning.
        ByteBuf decompressed = decompress(msg, compressedBodyReaderIndex, dataLength);
        if (decompressed == null) {
            return;
        }

        try {
            int[] readIndex = {decompressed.readerIndex()};
            int packetId = readVarInt(decompressed, readIndex);
            if (packetId == PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId()) {
                registerLoginPluginRequestBody(ctx, decompressed, readIndex[0]);
            }
        } finally {
            decompressed.release();
        }
    }

    private void registerUncompressedFrameLoginPluginRequest(ChannelHandlerContext ctx, ByteBuf msg,
                                                             int frameBodyReaderIndex) {
        // Reading starts after the zero data-length VarInt, where the uncompressed packet id
        // follows.
        int[] readIndex = {frameBodyReaderIndex};
        int packetId = readVarInt(msg, readIndex);
        if (packetId == PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId()) {
            registerLoginPluginRequestBody(ctx, msg, readIndex[0]);
        }
    }

    private void registerLoginPluginRequestBody(ChannelHandlerContext ctx, ByteBuf msg,
                                                int bodyReaderIndex) {
        // The duplicate shares content with msg but has its own indices, so moving its reader
        // index to the body leaves msg untouched; it is not retained.
        ByteBuf body = msg.duplicate();
        body.readerIndex(bodyReaderIndex);
        trackQueryId(ctx, body);
        this.loginQueryRegistrar.register(ctx, body);
    }

    private static void trackQueryId(ChannelHandlerContext ctx, ByteBuf body) {
        // parse uses absolute reads, and the reader index is still reset so the registrar sees the
        // body starting at the query id.
        int readerIndex = body.readerIndex();
        try {
            LoginQueryBody parsed = LoginQueryBody.parse(body);
            if (parsed != null) {
                PacketEventsLoginQueryTracker.track(ctx.channel(), parsed.queryId(), parsed.channel());
            }
        } finally {
            body.readerIndex(readerIndex);
        }
    }

    private static @Nullable ByteBuf decompress(ByteBuf msg, int compressedBodyReaderIndex, int dataLength) {
        // A zero or negative data length, or no bytes after it, leaves nothing to inflate.
        if (dataLength <= 0 || compressedBodyReaderIndex >= msg.writerIndex()) {
            return null;
        }

        byte[] compressed = new byte[msg.writerIndex() - compressedBodyReaderIndex];
        msg.getBytes(compressedBodyReaderIndex, compressed);

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            // The output array holds exactly dataLength bytes, so a stream that yields fewer
            // bytes, or that has input left once the array is full, is rejected.
            byte[] decompressed = new byte[dataLength];
            int decompressedBytes = inflater.inflate(decompressed);
            if (decompressedBytes != dataLength || !inflater.finished()) {
                return null;
            }
            return Unpooled.wrappedBuffer(decompressed);
        } catch (DataFormatException ignored) {
            return null;
        } finally {
            // end frees the Inflater's native resources whether inflation succeeded, was rejected
            // or threw.
            inflater.end();
        }
    }

    private static int readVarInt(ByteBuf byteBuf, int[] readerIndex) {
        int value = 0;
        int position = 0;
        while (readerIndex[0] < byteBuf.writerIndex()) {
            int currentByte = byteBuf.getByte(readerIndex[0]++);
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

    private static boolean isLoginOrInitialHandshake(ConnectionState connectionState) {
        return connectionState == ConnectionState.LOGIN || connectionState == ConnectionState.HANDSHAKING;
    }
}
