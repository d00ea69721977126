/*
 * Runs each job of the connection hook end to end over EmbeddedChannels. A fresh server-side API
 * is started before every test, and a channel is connected through the hook with handlers named as
 * the game names them. The user's state is then set directly or driven by the packets themselves.
 * Packets are written inbound or outbound and checked in two places: as they leave the pipeline,
 * and as the listeners from Host.listen recorded them. Compressed cases put "decompress" and
 * "compress" where the game puts them, so the hook's handlers see compression frames.
 */
package io.github.retrooper.packetevents;

import static io.github.retrooper.packetevents.Host.bytes;
import static io.github.retrooper.packetevents.Host.compressedFrame;
import static io.github.retrooper.packetevents.Host.connect;
import static io.github.retrooper.packetevents.Host.listen;
import static io.github.retrooper.packetevents.Host.packet;
import static io.github.retrooper.packetevents.Host.start;
import static io.github.retrooper.packetevents.Host.user;
import static io.github.retrooper.packetevents.Host.writeString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.injector.ChannelInjector;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.github.retrooper.packetevents.handler.LoginQueryRegistrar;
import io.github.retrooper.packetevents.handler.LoginQueryRegistrationHandler;
import io.github.retrooper.packetevents.handler.PacketDecoder;
import io.github.retrooper.packetevents.handler.PacketEncoder;
import io.github.retrooper.packetevents.handler.PacketEventsLoginQueryTracker;
import io.github.retrooper.packetevents.handler.PacketEventsLoginQueryTracker.LoginQuery;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.Inflater;

import net.fabricmc.api.EnvType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job, each through the connection hook into a pipeline named as the game names it.
 */
class JobsTest {

    @BeforeEach
    void startAsServer() {
        // Each test gets a new API, so users and listeners from earlier tests stay on the old one.
        start(EnvType.SERVER);
    }

    /**
     * Listeners used by several jobs: 0x21 is cancelled, 0x22 rewritten with a 300-byte body of
     * sevens, anything else left alone.
     */
    private static void cancelOrRewrite(ProtocolPacketEvent event) {
        // The id compared is the packet id VarInt the handler read, not counting any compression
        // data-length prefix.
        if (event.getPacketId() == 0x21) {
            event.setCancelled(true);
        } else if (event.getPacketId() == 0x22) {
            // Clearing first replaces the one-byte body whole. The 300-byte result is larger than
            // the 256 threshold used in the compression tests, so a rewritten packet ends up
            // deflated there.
            new PacketWrapper(event).getBody().clear().writeBytes(sevens(300));
        }
    }

    private static byte[] sevens(int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 7);
        return bytes;
    }

    private static byte[] inflate(ByteBuf frame) throws Exception {
        // The frame's first VarInt is the uncompressed size; the rest is inflated into exactly
        // that many bytes, and the assert fails if fewer came out.
        int dataLength = ByteBufHelper.readVarInt(frame);
        Inflater inflater = new Inflater();
        inflater.setInput(ByteBufUtil.getBytes(frame));
        byte[] packet = new byte[dataLength];
        assertEquals(dataLength, inflater.inflate(packet));
        inflater.end();
        return packet;
    }

    private static ByteBuf setCompression(int threshold) {
        // Read in LOGIN as SET_COMPRESSION, as the second test below shows, with the threshold as
        // a VarInt after the id.
        ByteBuf packet = packet(0x03);
        ByteBufHelper.writeVarInt(packet, threshold);
        return packet;
    }

    private static ByteBuf loginPluginRequestBody(int queryId, String channel) {
        // The body has no packet id. It holds the query id as a VarInt, the channel name as a
        // string, and one trailing data byte.
        ByteBuf body = packet(queryId);
        return writeString(body, channel).writeByte(1);
    }

    @Test
    void startSetsUpTheApiForTheLoadersEnvironment() {
        ChannelInjector injector = PacketEvents.getAPI().getInjector();
        // The SERVER environment set in the setup gives a server packet side and a non-proxy
        // injector.
        assertEquals(PacketSide.SERVER, injector.getPacketSide());
        assertFalse(injector.isProxy());

        start(EnvType.CLIENT);
        // A second start with CLIENT installs a new API whose injector follows the new
        // environment.
        assertEquals(PacketSide.CLIENT, PacketEvents.getAPI().getInjector().getPacketSide());
    }

    @Test
    void connectingAChannelMakesItsUserAndAddsTheHandlers() {
        EmbeddedChannel channel = connect();
        User user = user(channel);
        assertEquals(ConnectionState.HANDSHAKING, user.getDecoderState());
        assertEquals(ConnectionState.HANDSHAKING, user.getEncoderState());
        // -1 means no compression threshold has been seen yet.
        assertEquals(-1, user.getCompressionThreshold());
        assertNull(user.getProfile().getUUID());
        assertNull(user.getProfile().getName());
        // Each addAfter puts its handler directly behind the base name. The two added after
        // "prepender" therefore end up in reverse order, so outbound traffic passes the encoder,
        // then the login query handler, then the prepender.
        assertEquals(List.of("splitter", PacketEvents.DECODER_NAME, "decoder", "prepender",
                        LoginQueryRegistrationHandler.NAME, PacketEvents.ENCODER_NAME, "encoder"),
                channel.pipeline().names().subList(0, 7));
        // Both handlers hold the very User the protocol manager returns, so state changes made
        // through either are shared.
        assertSame(user, assertInstanceOf(PacketDecoder.class, channel.pipeline().get(PacketEvents.DECODER_NAME)).user);
        assertSame(user, assertInstanceOf(PacketEncoder.class, channel.pipeline().get(PacketEvents.ENCODER_NAME)).user);
    }

    @Test
    void packetsTheClientSendsReachListeners() {
        EmbeddedChannel channel = connect();
        // LOGIN state is what lets id 0x00 read as LOGIN_START.
        user(channel).setConnectionState(ConnectionState.LOGIN);
        List<ProtocolPacketEvent> events = listen(JobsTest::cancelOrRewrite);

        channel.writeInbound(packet(0x00, 'a'));
        // A listener that does nothing leaves the packet byte for byte as it came.
        assertArrayEquals(new byte[] {0x00, 'a'}, bytes(channel.readInbound()));
        ProtocolPacketEvent event = events.get(0);
        assertEquals(0x00, event.getPacketId());
        assertEquals(PacketType.Login.Client.LOGIN_START, event.getPacketType());
        assertEquals(ConnectionState.LOGIN, event.getConnectionState());
        assertSame(user(channel), event.getUser());

        user(channel).setConnectionState(ConnectionState.PLAY);
        channel.writeInbound(packet(0x21, 1));
        // The cancelled 0x21 never reaches the rest of the pipeline, so nothing is readable.
        assertNull(channel.readInbound());
        channel.writeInbound(packet(0x22, 1));
        ByteBuf rewritten = channel.readInbound();
        // The rewritten packet keeps its id and carries the listener's 300-byte body in place of
        // the single byte.
        assertEquals(0x22, ByteBufHelper.readVarInt(rewritten));
        assertArrayEquals(sevens(300), bytes(rewritten));
    }

    @Test
    void packetsTheServerSendsReachListenersAndSetCompression() {
        EmbeddedChannel channel = connect();
        user(channel).setConnectionState(ConnectionState.LOGIN);
        List<ProtocolPacketEvent> events = listen(JobsTest::cancelOrRewrite);

        ByteBuf setCompression = setCompression(256);
        byte[] sent = bytes(setCompression);
        channel.writeOutbound(setCompression);
        // SET_COMPRESSION itself passes unchanged; the encoder only reads its threshold into the
        // user.
        assertArrayEquals(sent, bytes(channel.readOutbound()));
        assertEquals(PacketType.Login.Server.SET_COMPRESSION, events.get(0).getPacketType());
        assertEquals(ConnectionState.LOGIN, events.get(0).getConnectionState());
        assertEquals(256, user(channel).getCompressionThreshold());

        user(channel).setConnectionState(ConnectionState.PLAY);
        channel.writeOutbound(packet(0x21, 1));
        // Outbound cancelling drops the write just as inbound cancelling drops the read.
        assertNull(channel.readOutbound());
        channel.writeOutbound(packet(0x22, 1));
        ByteBuf rewritten = channel.readOutbound();
        assertEquals(0x22, ByteBufHelper.readVarInt(rewritten));
        assertArrayEquals(sevens(300), bytes(rewritten));
    }

    @Test
    void protocolStateFollowsThePackets() {
        EmbeddedChannel channel = connect();
        User user = user(channel);
        ByteBuf handshake = packet(0x00);
        // The handshake holds protocol version 764, a host string, a port and next state 2. The
        // asserts show this sets the client version to 1.20.2 and moves both states to LOGIN.
        ByteBufHelper.writeVarInt(handshake, 764);
        writeString(handshake, "localhost").writeShort(25565);
        ByteBufHelper.writeVarInt(handshake, 2);
        channel.writeInbound(handshake);
        assertEquals(ClientVersion.V_1_20_2, user.getClientVersion());
        assertEquals(ConnectionState.LOGIN, user.getDecoderState());
        assertEquals(ConnectionState.LOGIN, user.getEncoderState());

        // Login success carries a UUID as two longs, the name and zero properties. Sending it
        // moves only the encoder to CONFIGURATION; the decoder waits for the client's 0x03.
        ByteBuf loginSuccess = packet(0x02).writeLong(1).writeLong(2);
        channel.writeOutbound(writeString(loginSuccess, "Steve").writeByte(0));
        assertEquals(ConnectionState.LOGIN, user.getDecoderState());
        assertEquals(ConnectionState.CONFIGURATION, user.getEncoderState());
        channel.writeInbound(packet(0x03));
        assertEquals(ConnectionState.CONFIGURATION, user.getDecoderState());

        // In CONFIGURATION, 0x02 out and 0x02 in each move their own side to PLAY, separately.
        channel.writeOutbound(packet(0x02));
        assertEquals(ConnectionState.PLAY, user.getEncoderState());
        channel.writeInbound(packet(0x02));
        assertEquals(ConnectionState.PLAY, user.getDecoderState());

        // For this 1.20.2 client, 0x65 out and 0x0B in take each side back to CONFIGURATION.
        channel.writeOutbound(packet(0x65));
        assertEquals(ConnectionState.CONFIGURATION, user.getEncoderState());
        channel.writeInbound(packet(0x0B));
        assertEquals(ConnectionState.CONFIGURATION, user.getDecoderState());
    }

    @Test
    void compressionFramesAreInflatedForListeners() throws Exception {
        // Outbound flows from the tail, so "compress" runs before the hook's encoder; inbound, the
        // hook's decoder runs before "decompress". Both hook handlers therefore see compression
        // frames.
        EmbeddedChannel channel = connect(LoginQueryRegistrar.NO_OP, "splitter", "decompress",
                "decoder", "prepender", "encoder", "compress");
        User user = user(channel);
        user.setConnectionState(ConnectionState.LOGIN);
        // The threshold of 256 is what makes the handlers treat later bytes as frames with a
        // data-length prefix.
        channel.writeOutbound(setCompression(256));
        channel.readOutbound();
        user.setConnectionState(ConnectionState.PLAY);
        List<ProtocolPacketEvent> events = listen(JobsTest::cancelOrRewrite);

        // The 0x20 packet with 300 zero bytes is bigger than the threshold, so it travels
        // deflated. The listener leaves it alone, so the frame passes unchanged both ways, and the
        // events still report the inflated id 0x20.
        ByteBuf passed = packet(0x20).writeBytes(new byte[300]);
        byte[] frame = bytes(compressedFrame(passed));
        channel.writeOutbound(compressedFrame(passed));
        assertArrayEquals(frame, bytes(channel.readOutbound()));
        channel.writeInbound(compressedFrame(passed));
        assertArrayEquals(frame, bytes(channel.readInbound()));
        assertEquals(List.of(0x20, 0x20), events.stream().map(ProtocolPacketEvent::getPacketId).toList());

        // A data length of 0 marks an uncompressed frame holding 0x21 1. The write's future still
        // succeeds although the cancelled packet is dropped, which is why writeOneOutbound is used
        // to capture it.
        ChannelFuture cancelled = channel.writeOneOutbound(packet(0x00, 0x21, 1));
        channel.flushOutbound();
        assertTrue(cancelled.isSuccess());
        assertNull(channel.readOutbound());
        channel.writeInbound(packet(0x00, 0x21, 1));
        assertNull(channel.readInbound());

        // The rewrite makes 301 bytes, the id plus 300 sevens. That is over 256, so the handler
        // sends it deflated, and inflating gives back exactly these bytes.
        byte[] expected = new byte[301];
        expected[0] = 0x22;
        System.arraycopy(sevens(300), 0, expected, 1, 300);
        channel.writeOutbound(packet(0x00, 0x22, 1));
        assertArrayEquals(expected, inflate(channel.readOutbound()));
        channel.writeInbound(packet(0x00, 0x22, 1));
        assertArrayEquals(expected, inflate(channel.readInbound()));

        // A frame that does not inflate is not taken for one, and goes on as it came.
        ByteBuf broken = packet(300, 1, 2, 3, 4);
        // The frame's header claims 300 inflated bytes, but 1, 2, 3, 4 are not deflate data.
        byte[] brokenBytes = bytes(broken);
        channel.writeOutbound(broken);
        assertArrayEquals(brokenBytes, bytes(channel.readOutbound()));
    }

    @Test
    void loginSuccessFrameFillsTheProfileAndMapsItsChannel() {
        EmbeddedChannel channel = connect();
        User user = user(channel);
        user.setConnectionState(ConnectionState.LOGIN);
        user.setClientVersion(ClientVersion.V_1_19);
        // The expected UUID matches the two longs, 1 then 2, written into the packet.
        UUID uuid = new UUID(1, 2);
        // After the name come a property count of 1, then the property's name, its value, a signed
        // flag of true and the signature. A 1.19 client gets these properties read.
        ByteBuf loginSuccess = writeString(packet(0x02).writeLong(1).writeLong(2), "Steve").writeByte(1);
        writeString(writeString(writeString(loginSuccess, "textures"), "value").writeBoolean(true), "signature");
        // The packet goes out as a deflated frame although this user has no threshold set, and it
        // is read all the same.
        channel.writeOutbound(compressedFrame(loginSuccess));

        UserProfile profile = user.getProfile();
        assertEquals(uuid, profile.getUUID());
        assertEquals("Steve", profile.getName());
        TextureProperty property = profile.getTextureProperties().get(0);
        assertEquals(List.of("textures", "value", "signature"),
                List.of(property.getName(), property.getValue(), property.getSignature()));
        // Reading login success maps the profile's UUID to this channel in the protocol manager.
        assertSame(channel, PacketEvents.getAPI().getProtocolManager().getChannel(uuid));
        // With a 1.19 client, login success moves the encoder straight to PLAY, not CONFIGURATION.
        assertEquals(ConnectionState.PLAY, user.getEncoderState());

        // Before 1.16 the UUID is sent as a string, and before 1.19 no properties follow.
        EmbeddedChannel oldChannel = connect();
        User oldUser = user(oldChannel);
        oldUser.setConnectionState(ConnectionState.LOGIN);
        oldUser.setClientVersion(ClientVersion.V_1_15_2);
        // Here only the UUID's hyphenated string and the name follow the id.
        oldChannel.writeOutbound(compressedFrame(writeString(writeString(packet(0x02), uuid.toString()), "Alex")));
        assertEquals(uuid, oldUser.getProfile().getUUID());
        assertEquals("Alex", oldUser.getProfile().getName());
        // The same UUID now maps to the newer channel, replacing the earlier mapping.
        assertSame(oldChannel, PacketEvents.getAPI().getProtocolManager().getChannel(uuid));
    }

    @Test
    void rawLoginPluginRequestBodiesGetTheirPacketId() {
        EmbeddedChannel channel = connect();
        user(channel).setConnectionState(ConnectionState.LOGIN);
        // The body is written without an id while the user is in LOGIN.
        ByteBuf body = loginPluginRequestBody(7, "example:hello");
        byte[] bodyBytes = bytes(body);
        channel.writeOutbound(body);
        ByteBuf written = channel.readOutbound();
        // The handler puts the LOGIN_PLUGIN_REQUEST id in front and leaves the body bytes as they
        // were.
        assertEquals(PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId(), ByteBufHelper.readVarInt(written));
        assertArrayEquals(bodyBytes, bytes(written));

        channel.writeOutbound(setCompression(256));
        channel.readOutbound();
        channel.writeOutbound(loginPluginRequestBody(7, "example:hello"));
        ByteBuf framed = channel.readOutbound();
        // Once compression is on, the fixed packet is wrapped as an uncompressed frame: data
        // length 0, then the id and body. The body is far below the 256 threshold.
        assertEquals(0, ByteBufHelper.readVarInt(framed));
        assertEquals(PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId(), ByteBufHelper.readVarInt(framed));
        assertArrayEquals(bodyBytes, bytes(framed));

        // A compressor before the encoder frames it itself.
        EmbeddedChannel compressed = connect(LoginQueryRegistrar.NO_OP, "splitter", "decoder", "compress",
                "prepender", "encoder");
        user(compressed).setConnectionState(ConnectionState.LOGIN);
        compressed.writeOutbound(setCompression(256));
        compressed.readOutbound();
        compressed.writeOutbound(loginPluginRequestBody(7, "example:hello"));
        // No data-length prefix appears, because "compress" sits past the hook's handlers on the
        // way out.
        ByteBuf unframed = compressed.readOutbound();
        assertEquals(PacketType.Login.Server.LOGIN_PLUGIN_REQUEST.getId(), ByteBufHelper.readVarInt(unframed));
        assertArrayEquals(bodyBytes, bytes(unframed));
    }

    @Test
    void bodyOnlyLoginPluginResponsesFireAsLoginPluginResponses() {
        EmbeddedChannel channel = connect();
        user(channel).setConnectionState(ConnectionState.LOGIN);
        List<ProtocolPacketEvent> events = listen(event -> { });
        // The bytes begin with query id 7 rather than a packet id, followed by 1 and 42. The event
        // still reports LOGIN_PLUGIN_RESPONSE, and the bytes pass on unchanged.
        channel.writeInbound(packet(7, 1, 42));
        assertEquals(PacketType.Login.Client.LOGIN_PLUGIN_RESPONSE, events.get(0).getPacketType());
        assertArrayEquals(new byte[] {7, 1, 42}, bytes(channel.readInbound()));
    }

    @Test
    void staleLoginDecoderStateIsRetriedAsPlay() {
        EmbeddedChannel channel = connect();
        User user = user(channel);
        // The decoder is left behind in LOGIN while the encoder is already in PLAY.
        user.setDecoderState(ConnectionState.LOGIN);
        user.setEncoderState(ConnectionState.PLAY);
        List<ProtocolPacketEvent> events = listen(event -> { });
        channel.writeInbound(packet(0x20, 1));
        // The 0x20 packet is retried as PLAY; the event carries PLAY, and the decoder state moves
        // there too.
        assertEquals(ConnectionState.PLAY, events.get(0).getConnectionState());
        assertEquals(ConnectionState.PLAY, user.getDecoderState());
        assertArrayEquals(new byte[] {0x20, 1}, bytes(channel.readInbound()));

        // An id that PLAY cannot read either puts LOGIN back.
        user.setDecoderState(ConnectionState.LOGIN);
        // A lone 0x80 sets the VarInt continuation bit with no byte after it, so no state can read
        // an id, and the exception reaches the caller.
        assertThrows(DecoderException.class, () -> channel.writeInbound(Unpooled.buffer().writeByte(0x80)));
        assertEquals(ConnectionState.LOGIN, user.getDecoderState());
    }

    @Test
    void loginQueriesTheServerWritesAreTracked() {
        List<byte[]> registered = new ArrayList<>();
        // The registrar copies each request body it is handed, so the asserts below compare bytes,
        // not buffers.
        EmbeddedChannel channel = connect((ctx, body) -> registered.add(bytes(body)), Host.GAME_HANDLERS);
        user(channel).setConnectionState(ConnectionState.LOGIN);
        ByteBuf request = packet(0x04).writeBytes(loginPluginRequestBody(7, "example:hello"));
        byte[] requestBytes = bytes(request);
        // A whole request with id 0x04 passes through unchanged, while its body without the id
        // goes to the registrar.
        channel.writeOutbound(request);
        assertArrayEquals(requestBytes, bytes(channel.readOutbound()));

        // A threshold of 1 makes the next request travel deflated. The handler inflates it to
        // register and track the query, but still writes the original frame.
        channel.writeOutbound(setCompression(1));
        channel.readOutbound();
        ByteBuf frame = compressedFrame(packet(0x04).writeBytes(loginPluginRequestBody(8, "example:later")));
        byte[] frameBytes = bytes(frame);
        channel.writeOutbound(frame);
        assertArrayEquals(frameBytes, bytes(channel.readOutbound()));

        assertArrayEquals(bytes(loginPluginRequestBody(7, "example:hello")), registered.get(0));
        assertArrayEquals(bytes(loginPluginRequestBody(8, "example:later")), registered.get(1));
        // consume hands back a tracked query once and then null; clear drops the rest, so query 8
        // is gone too.
        assertEquals(new LoginQuery(7, "example:hello"), PacketEventsLoginQueryTracker.consume(channel, 7));
        assertNull(PacketEventsLoginQueryTracker.consume(channel, 7));
        PacketEventsLoginQueryTracker.clear(channel);
        assertNull(PacketEventsLoginQueryTracker.consume(channel, 8));
    }

    @Test
    void playerIsSetOnTheChannelsHandlers() {
        EmbeddedChannel channel = connect();
        ChannelInjector injector = PacketEvents.getAPI().getInjector();
        assertFalse(injector.isPlayerSet(channel));
        // setPlayer stores the player on the decoder and moves both of the user's states to PLAY.
        injector.setPlayer(channel, "Steve");
        assertTrue(injector.isPlayerSet(channel));
        assertEquals(ConnectionState.PLAY, user(channel).getDecoderState());
        assertEquals(ConnectionState.PLAY, user(channel).getEncoderState());
        PacketDecoder decoder = (PacketDecoder) channel.pipeline().get(PacketEvents.DECODER_NAME);
        PacketEncoder encoder = (PacketEncoder) channel.pipeline().get(PacketEvents.ENCODER_NAME);
        assertEquals("Steve", decoder.player);

        User replacement = new User(channel, ConnectionState.PLAY, null, new UserProfile(null, null));
        // updateUser swaps the user held by both handlers.
        injector.updateUser(channel, replacement);
        assertSame(replacement, decoder.user);
        assertSame(replacement, encoder.user);

        // After a new start the channel is unknown, and its handlers keep their user.
        start(EnvType.SERVER);
        // The call finishes without an exception on the new API and leaves the old handlers
        // untouched.
        PacketEvents.getAPI().getInjector().updateUser(channel, new User(channel, ConnectionState.PLAY, null,
                new UserProfile(null, null)));
        assertSame(replacement, decoder.user);
    }

}
