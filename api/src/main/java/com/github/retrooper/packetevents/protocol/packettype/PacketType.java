package com.github.retrooper.packetevents.protocol.packettype;

import com.github.retrooper.packetevents.exception.PacketProcessException;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The packets this layer knows by name, grouped by state and by the side that sends them.
 */
@NullMarked
public final class PacketType {

    private PacketType() {
    }

    /**
     * What every packet type has: its id in a version, or -1 where the packet does not exist yet.
     */
    public interface PacketTypeCommon {
        /**
         * A -1 from here never matches a packet, because getById accepts only ids of 0 or more.
         */
        int getId(ClientVersion version);
    }

    /**
     * Maps a packet id in the state and version to its type. In HANDSHAKING and LOGIN only the
     * listed ids map, and any other throws; STATUS, CONFIGURATION and PLAY accept every id, and
     * give null for one not listed here.
     */
    public static @Nullable PacketTypeCommon getById(PacketSide side, ConnectionState state,
                                                     ClientVersion version, int packetId)
            throws PacketProcessException {
        boolean client = side == PacketSide.CLIENT;
        // HANDSHAKING has no server packets and STATUS lists none. Their arrays are empty, so
        // every id falls through to the end.
        PacketTypeCommon[] types = switch (state) {
            case HANDSHAKING -> client ? Handshaking.Client.values() : new PacketTypeCommon[0];
            case STATUS -> new PacketTypeCommon[0];
            case LOGIN -> client ? Login.Client.values() : Login.Server.values();
            case CONFIGURATION -> client ? Configuration.Client.values() : Configuration.Server.values();
            case PLAY -> client ? Play.Client.values() : Play.Server.values();
        };
        for (PacketTypeCommon type : types) {
            // -1 marks a packet missing in this version, never an id that was sent.
            if (packetId >= 0 && type.getId(version) == packetId) {
                return type;
            }
        }
        // These two states throw for an id not listed. The other states return null and let the
        // packet pass.
        if (state == ConnectionState.HANDSHAKING || state == ConnectionState.LOGIN) {
            throw new PacketProcessException("Packet id " + packetId + " sent by the " + side
                    + " cannot be mapped in " + state);
        }
        return null;
    }

    public static final class Handshaking {
        private Handshaking() {
        }

        public enum Client implements PacketTypeCommon {
            /**
             * Protocol number VarInt, server address String, port unsigned short, intent VarInt.
             */
            HANDSHAKE(0x00);

            private final int id;

            Client(int id) {
                this.id = id;
            }

            /**
             * The id without a version, for types whose id is the same in every version.
             */
            public int getId() {
                return this.id;
            }

            @Override
            public int getId(ClientVersion version) {
                return this.id;
            }
        }
    }

    /**
     * Login ids are the same in every version.
     */
    public static final class Login {
        private Login() {
        }

        public enum Client implements PacketTypeCommon {
            LOGIN_START(0x00),
            ENCRYPTION_RESPONSE(0x01),
            LOGIN_PLUGIN_RESPONSE(0x02),
            LOGIN_ACKNOWLEDGED(0x03),
            COOKIE_RESPONSE(0x04);

            private final int id;

            Client(int id) {
                this.id = id;
            }

            public int getId() {
                return this.id;
            }

            @Override
            public int getId(ClientVersion version) {
                return this.id;
            }
        }

        public enum Server implements PacketTypeCommon {
            DISCONNECT(0x00),
            ENCRYPTION_REQUEST(0x01),
            LOGIN_SUCCESS(0x02),
            SET_COMPRESSION(0x03),
            LOGIN_PLUGIN_REQUEST(0x04),
            COOKIE_REQUEST(0x05);

            private final int id;

            Server(int id) {
                this.id = id;
            }

            public int getId() {
                return this.id;
            }

            @Override
            public int getId(ClientVersion version) {
                return this.id;
            }
        }
    }

    /**
     * Ids from here on are given per ClientVersion, in its order: 1.15.2, 1.16, 1.19, 1.20.2,
     * 1.20.3, 1.20.5, 1.21.2.
     */
    public static final class Configuration {
        private Configuration() {
        }

        public enum Client implements PacketTypeCommon {
            /**
             * Acknowledges the server's Finish Configuration.
             */
            CONFIGURATION_END_ACKNOWLEDGED(-1, -1, -1, 0x02, 0x02, 0x03, 0x03);

            private final int[] ids;

            Client(int... ids) {
                this.ids = ids;
            }

            @Override
            public int getId(ClientVersion version) {
                // Indexed by ordinal, so each array needs one entry for each ClientVersion, in
                // declared order. A shorter array throws ArrayIndexOutOfBoundsException for a
                // later version.
                return this.ids[version.ordinal()];
            }
        }

        public enum Server implements PacketTypeCommon {
            /**
             * Finish Configuration.
             */
            CONFIGURATION_END(-1, -1, -1, 0x02, 0x02, 0x03, 0x03);

            private final int[] ids;

            Server(int... ids) {
                this.ids = ids;
            }

            @Override
            public int getId(ClientVersion version) {
                return this.ids[version.ordinal()];
            }
        }
    }

    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            /**
             * Acknowledges the server's Start Configuration.
             */
            CONFIGURATION_ACKNOWLEDGED(-1, -1, -1, 0x0B, 0x0B, 0x0C, 0x0E);

            private final int[] ids;

            Client(int... ids) {
                this.ids = ids;
            }

            @Override
            public int getId(ClientVersion version) {
                return this.ids[version.ordinal()];
            }
        }

        public enum Server implements PacketTypeCommon {
            /**
             * Start Configuration.
             */
            CONFIGURATION_START(-1, -1, -1, 0x65, 0x67, 0x69, 0x70);

            private final int[] ids;

            Server(int... ids) {
                this.ids = ids;
            }

            @Override
            public int getId(ClientVersion version) {
                return this.ids[version.ordinal()];
            }
        }
    }

}
