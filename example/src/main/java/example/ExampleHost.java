/*
 * Drives one server-side login through an embedded Netty channel and prints each packet as the
 * listener sees it. After each step it also prints the user's decoder state, encoder state and
 * compression threshold. Packets are built by hand with the VarInt helpers. Client packets go in
 * through writeInbound and server packets through writeOutbound, in login order, because
 * PacketType maps ids per state and the state moves with the earlier packets.
 */
package example;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.player.User;

import io.github.retrooper.packetevents.PacketEventsMod;
import io.github.retrooper.packetevents.handler.PacketEventsLoginQueryTracker;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Plays the host's part for a short login: the loader starts the mod, another mod registers a
 * listener, and the game sets up a channel and passes the login packets through it.
 */
public final class ExampleHost {

    public static void main(String[] args) {
        // Set before onInitialize, so the loader reads a server environment when the mod starts.
        System.setProperty(FabricLoader.ENVIRONMENT_PROPERTY, EnvType.SERVER.name());
        new PacketEventsMod().onInitialize();
        // Relies on onInitialize having set the API, since getAPI() returns null before that.
        PacketEvents.getAPI().registerListener(new PacketListener() {
            @Override
            public void onPacketReceive(PacketReceiveEvent event) {
                print("receive", event);
            }

            @Override
            public void onPacketSend(PacketSendEvent event) {
                print("send", event);
            }
        });

        // The adapters forward every message unchanged, so only the handlers injectChannel adds
        // act on the packets.
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline()
                .addLast("splitter", new ChannelInboundHandlerAdapter())
                .addLast("decoder", new ChannelInboundHandlerAdapter())
                .addLast("prepender", new ChannelOutboundHandlerAdapter())
                .addLast("encoder", new ChannelOutboundHandlerAdapter());
        // The lambda prints each buffer it is handed as hex, labelled as a Login Plugin Request
        // body.
        PacketEventsMod.injectChannel(channel, (ctx, body) ->
                System.out.println("  registrar: Login Plugin Request body " + ByteBufUtil.hexDump(body)));
        // If injectChannel registered no User, this is null and the first step throws
        // NullPointerException.
        User user = PacketEvents.getAPI().getProtocolManager().getUser(channel);

        // Protocol 768 maps to V_1_21_2 through ClientVersion.getById. Intent 2 makes
        // updateConnectionState set both directions to LOGIN.
        ByteBuf handshake = packet(0x00);
        ByteBufHelper.writeVarInt(handshake, 768);
        writeString(handshake, "localhost");
        handshake.writeShort(25565);
        ByteBufHelper.writeVarInt(handshake, 2);
        step("client: Handshake (protocol 768, intent 2)", user, () -> channel.writeInbound(handshake));

        // A name-based UUID built from the name's bytes, so every run gets the same one.
        UUID uuid = UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8));
        ByteBuf loginStart = packet(0x00);
        writeString(loginStart, "Steve");
        loginStart.writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
        step("client: Login Start", user, () -> channel.writeInbound(loginStart));

        // From the server in LOGIN, id 0x03 maps to SET_COMPRESSION, with 256 as its VarInt body.
        ByteBuf setCompression = packet(0x03);
        ByteBufHelper.writeVarInt(setCompression, 256);
        step("server: Set Compression (threshold 256)", user, () -> channel.writeOutbound(setCompression));

        // Query id 7, then the channel name, then raw payload bytes with no length prefix, so the
        // payload runs to the buffer's end.
        ByteBuf loginPluginRequest = packet(0x04);
        ByteBufHelper.writeVarInt(loginPluginRequest, 7);
        writeString(loginPluginRequest, "example:hello");
        loginPluginRequest.writeBytes("hi".getBytes(StandardCharsets.UTF_8));
        step("server: Login Plugin Request (query 7, example:hello)", user, () -> channel.writeOutbound(loginPluginRequest));

        // The body is UUID, name and a zero property count. V_1_21_2 is at least V_1_20_2, so only
        // the encoder state moves, to CONFIGURATION, while the decoder stays in LOGIN.
        ByteBuf loginSuccess = packet(0x02);
        loginSuccess.writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits());
        writeString(loginSuccess, "Steve");
        ByteBufHelper.writeVarInt(loginSuccess, 0);
        step("server: Login Success", user, () -> channel.writeOutbound(loginSuccess));

        // From the client in LOGIN, id 0x03 maps to LOGIN_ACKNOWLEDGED. That moves the decoder
        // state to CONFIGURATION, matching the encoder.
        step("client: Login Acknowledged", user, () -> channel.writeInbound(packet(0x03)));
        step("game: the player joins", user, () -> PacketEvents.getAPI().getInjector().setPlayer(channel, "Steve"));

        // Looks up query id 7, the id the Login Plugin Request above carried.
        System.out.println("tracked query 7: " + PacketEventsLoginQueryTracker.consume(channel, 7));
        System.out.println("player set: " + PacketEvents.getAPI().getInjector().isPlayerSet(channel));
        // Closes the channel and releases any messages left in its inbound and outbound queues.
        channel.finishAndReleaseAll();
    }

    private static void print(String direction, ProtocolPacketEvent event) {
        // %02X pads the id to two hex digits, so id 3 prints as 0x03; a null packet type prints as
        // null.
        System.out.printf("  %s %s id 0x%02X %s%n",
                direction, event.getConnectionState(), event.getPacketId(), event.getPacketType());
    }

    /**
     * Prints the states after the action has run, so each line shows what that packet changed.
     */
    private static void step(String name, User user, Runnable action) {
        System.out.println(name);
        action.run();
        System.out.printf("  -> decoder %s, encoder %s, compression threshold %d%n",
                user.getDecoderState(), user.getEncoderState(), user.getCompressionThreshold());
    }

    /**
     * Writes only the VarInt id. Callers append the body, and no length prefix is ever written.
     */
    private static ByteBuf packet(int packetId) {
        ByteBuf buffer = Unpooled.buffer();
        ByteBufHelper.writeVarInt(buffer, packetId);
        return buffer;
    }

    /**
     * The protocol's string form is a VarInt count of UTF-8 bytes, not chars, followed by those
     * bytes.
     */
    private static void writeString(ByteBuf buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ByteBufHelper.writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

}
