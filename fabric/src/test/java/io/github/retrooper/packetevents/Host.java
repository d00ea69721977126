/*
 * Stands in for the Fabric loader and the game in the tests. start sets the loader's environment
 * property and runs the mod's initializer, which installs a new API. connect builds an
 * EmbeddedChannel with pass-through handlers under the game's names and runs the connection hook
 * on it. listen registers on whichever API the last start installed, so start has to come first.
 * The remaining helpers write packets as VarInt ids, raw body bytes, length-prefixed UTF-8 strings
 * and deflated compression frames, and read bytes back without consuming them.
 */
package io.github.retrooper.packetevents;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.player.User;

import io.github.retrooper.packetevents.handler.LoginQueryRegistrar;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.Deflater;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Plays the loader's and the game's part in the tests: starts the mod, connects channels through
 * the hook, and writes packets in the protocol's form.
 */
final class Host {

    /**
     * The hook adds its handlers after "splitter" and "prepender", so a pipeline passed to connect
     * needs both names, or Netty's addAfter throws.
     */
    static final String[] GAME_HANDLERS = {"splitter", "decoder", "prepender", "encoder"};
    /**
     * Any other name, "compress" included, gets an outbound adapter, so each handler sits only on
     * the side its name implies.
     */
    private static final List<String> INBOUND = List.of("splitter", "decoder", "decompress");

    private Host() {
    }

    static void start(EnvType environment) {
        // The property must be set before the mod starts so FabricLoader reports this environment;
        // each call replaces the API with a fresh one.
        System.setProperty(FabricLoader.ENVIRONMENT_PROPERTY, environment.name());
        new PacketEventsMod().onInitialize();
    }

    /**
     * A channel with pass-through handlers named, and in the order, as given, then connected.
     */
    static EmbeddedChannel connect(LoginQueryRegistrar registrar, String... handlerNames) {
        EmbeddedChannel channel = new EmbeddedChannel();
        for (String name : handlerNames) {
            // The adapters forward every message unchanged, so only the hook's handlers can alter
            // what passes.
            channel.pipeline().addLast(name, INBOUND.contains(name)
                    ? new ChannelInboundHandlerAdapter() : new ChannelOutboundHandlerAdapter());
        }
        // The hook runs only once the named handlers are in place, as it does in the game.
        PacketEventsMod.injectChannel(channel, registrar);
        return channel;
    }

    static EmbeddedChannel connect() {
        return connect(LoginQueryRegistrar.NO_OP, GAME_HANDLERS);
    }

    static User user(Channel channel) {
        return PacketEvents.getAPI().getProtocolManager().getUser(channel);
    }

    /**
     * Records every event, after the action has seen it as a listener.
     */
    static List<ProtocolPacketEvent> listen(Consumer<ProtocolPacketEvent> action) {
        List<ProtocolPacketEvent> events = new CopyOnWriteArrayList<>();
        PacketEvents.getAPI().registerListener(new PacketListener() {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                // The action runs before the event is recorded, so the recorded event already
                // carries any cancel or rewrite it made.
                action.accept(event);
                events.add(event);
            }

            @Override
            public void onPacketSend(PacketSendEvent event) {
                action.accept(event);
                events.add(event);
            }
        });
        return events;
    }

    /**
     * The id is a VarInt and each body value adds its low byte. For example packet(0x22, 1) gives
     * 0x22 0x01, while packet(300) gives the two id bytes 0xAC 0x02.
     */
    static ByteBuf packet(int packetId, int... body) {
        ByteBuf buffer = Unpooled.buffer();
        ByteBufHelper.writeVarInt(buffer, packetId);
        for (int value : body) {
            buffer.writeByte(value);
        }
        return buffer;
    }

    static ByteBuf writeString(ByteBuf buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, which differs from the char count for non-ASCII
        // text.
        ByteBufHelper.writeVarInt(buffer, bytes.length);
        return buffer.writeBytes(bytes);
    }

    /**
     * A compression frame holding the packet deflated: its length as a VarInt, then the
     * deflated bytes.
     */
    static ByteBuf compressedFrame(ByteBuf packet) {
        // getBytes copies without moving the reader index, so the same packet can be framed more
        // than once.
        byte[] uncompressed = ByteBufUtil.getBytes(packet);
        Deflater deflater = new Deflater();
        deflater.setInput(uncompressed);
        deflater.finish();
        // The 64 spare bytes leave room for deflate's overhead; one deflate call fills the array,
        // and its return value is the compressed length.
        byte[] compressed = new byte[uncompressed.length + 64];
        int length = deflater.deflate(compressed);
        deflater.end();
        ByteBuf frame = Unpooled.buffer();
        // The prefix is the uncompressed size, which the reader uses to size its inflate buffer.
        ByteBufHelper.writeVarInt(frame, uncompressed.length);
        return frame.writeBytes(compressed, 0, length);
    }

    static byte[] bytes(ByteBuf buffer) {
        return ByteBufUtil.getBytes(buffer);
    }

}
