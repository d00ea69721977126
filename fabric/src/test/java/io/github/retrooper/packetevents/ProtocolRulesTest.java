/*
 * Checks the packet-id and connection-state rules through the public API. Each test runs with a
 * server host. Ids are resolved with PacketType.getById per side, state and client version. Whole
 * packets go through PacketEventsImplHelper on a User whose client version and decoder and encoder
 * states are then read back.
 */
package io.github.retrooper.packetevents;

import static io.github.retrooper.packetevents.Host.packet;
import static io.github.retrooper.packetevents.Host.start;
import static io.github.retrooper.packetevents.Host.writeString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.retrooper.packetevents.exception.PacketProcessException;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.PacketEventsImplHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.fabricmc.api.EnvType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The API's rules that the jobs rest on: which ids map, and how packets move the state.
 */
class ProtocolRulesTest {

    /**
     * Any object serves as the channel, and the same instance goes into every User and every
     * handle call.
     */
    private static final Object CHANNEL = new Object();

    @BeforeEach
    void startAsServer() {
        start(EnvType.SERVER);
    }

    /**
     * Builds a user already in the given state and version, with an empty profile, so a test can
     * start past the earlier phases.
     */
    private static User user(ConnectionState state, ClientVersion version) {
        return new User(CHANNEL, state, version, new UserProfile(null, null));
    }

    @Test
    void onlyListedHandshakeAndLoginIdsMapWhileOtherStatesAcceptAnyId() throws Exception {
        ClientVersion latest = ClientVersion.getLatest();
        // In LOGIN the client side maps ids up to 4 and the server side up to 5. The next id on
        // each side throws instead of returning a type, as does server-side id 0 while
        // handshaking.
        assertEquals(PacketType.Login.Client.COOKIE_RESPONSE, PacketType.getById(PacketSide.CLIENT, ConnectionState.LOGIN, latest, 4));
        assertThrows(PacketProcessException.class, () -> PacketType.getById(PacketSide.CLIENT, ConnectionState.LOGIN, latest, 5));
        assertEquals(PacketType.Login.Server.COOKIE_REQUEST, PacketType.getById(PacketSide.SERVER, ConnectionState.LOGIN, latest, 5));
        assertThrows(PacketProcessException.class, () -> PacketType.getById(PacketSide.SERVER, ConnectionState.LOGIN, latest, 6));
        assertThrows(PacketProcessException.class, () -> PacketType.getById(PacketSide.SERVER, ConnectionState.HANDSHAKING, latest, 0));

        // In PLAY an id with no type for the version is not an error: 0x65 is the configuration
        // start on 1.20.2, but the latest version gets null.
        assertEquals(PacketType.Play.Server.CONFIGURATION_START,
                PacketType.getById(PacketSide.SERVER, ConnectionState.PLAY, ClientVersion.V_1_20_2, 0x65));
        assertNull(PacketType.getById(PacketSide.SERVER, ConnectionState.PLAY, latest, 0x65));
        // Before 1.20.2 the packet does not exist, and -1 is no id that was sent.
        assertNull(PacketType.getById(PacketSide.SERVER, ConnectionState.PLAY, ClientVersion.V_1_19, -1));

        // A lone 0x80 byte is a VarInt whose continuation bit promises a byte that never comes, so
        // the id cannot be read and handling throws.
        ByteBuf unreadable = Unpooled.buffer().writeByte(0x80);
        assertThrows(PacketProcessException.class, () -> PacketEventsImplHelper.handleServerBoundPacket(
                CHANNEL, user(ConnectionState.PLAY, latest), null, unreadable, false));
    }

    @Test
    void handshakeSetsTheVersionAndIntentTheState() throws Exception {
        // Intent 1 leads to STATUS, while 2 and 3 both lead to LOGIN; the protocol numbers 100 and
        // 9999 resolve to V_1_15_2 and V_1_21_2, as asserted.
        assertHandshake(767, 1, ClientVersion.V_1_20_5, ConnectionState.STATUS);
        assertHandshake(100, 3, ClientVersion.V_1_15_2, ConnectionState.LOGIN);
        assertHandshake(9999, 2, ClientVersion.V_1_21_2, ConnectionState.LOGIN);
    }

    private static void assertHandshake(int protocolVersion, int intent, ClientVersion version, ConnectionState state)
            throws Exception {
        User user = new User(CHANNEL, ConnectionState.HANDSHAKING, null, new UserProfile(null, null));
        ByteBuf handshake = packet(0x00);
        // The body follows the handshake layout: protocol version as a VarInt, the address string,
        // the port as a short, then the intent as a VarInt.
        ByteBufHelper.writeVarInt(handshake, protocolVersion);
        writeString(handshake, "localhost").writeShort(25565);
        ByteBufHelper.writeVarInt(handshake, intent);
        PacketEventsImplHelper.handleServerBoundPacket(CHANNEL, user, null, handshake, false);
        assertEquals(version, user.getClientVersion());
        assertEquals(state, user.getDecoderState());
        assertEquals(state, user.getEncoderState());
    }

    @Test
    void loginSuccessBefore1202MovesBothSidesToPlay() throws Exception {
        User user = user(ConnectionState.LOGIN, ClientVersion.V_1_19);
        // Login success in the pre-1.20.2 layout carries the UUID as two longs, then the name,
        // then a zero count of profile properties.
        ByteBuf loginSuccess = writeString(packet(0x02).writeLong(1).writeLong(2), "Steve").writeByte(0);
        PacketEventsImplHelper.handleClientBoundPacket(CHANNEL, user, null, loginSuccess, false);
        // With no configuration phase before 1.20.2, this one client-bound packet moves both
        // states straight to PLAY.
        assertEquals(ConnectionState.PLAY, user.getDecoderState());
        assertEquals(ConnectionState.PLAY, user.getEncoderState());
    }

}
