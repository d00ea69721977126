package com.github.retrooper.packetevents.protocol.player;

import org.jspecify.annotations.NullMarked;

/**
 * The game versions whose packet ids or layouts differ here, oldest first, with the protocol
 * numbers their clients send in the handshake.
 */
@NullMarked
public enum ClientVersion {
    /**
     * The order matters: the id arrays in PacketType are indexed by ordinal, and the protocol
     * numbers must rise with it.
     */
    V_1_15_2(578),
    V_1_16(735),
    V_1_19(759),
    V_1_20_2(764),
    V_1_20_3(765),
    V_1_20_5(766),
    V_1_21_2(768);

    private final int protocolVersion;

    ClientVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public static ClientVersion getLatest() {
        return V_1_21_2;
    }

    /**
     * A protocol number between two versions speaks the older one's packets, so it maps to the
     * newest version not above it; one below every version maps to the oldest.
     */
    public static ClientVersion getById(int protocolVersion) {
        ClientVersion[] versions = values();
        // The loop stops above index 0, which is the fallback either way. For example, 760 gives
        // V_1_19 and 500 gives V_1_15_2.
        for (int index = versions.length - 1; index > 0; index--) {
            if (versions[index].protocolVersion <= protocolVersion) {
                return versions[index];
            }
        }
        return versions[0];
    }

    /**
     * Compares protocol numbers, which rise with the declared order.
     */
    public boolean isNewerThanOrEquals(ClientVersion other) {
        return this.protocolVersion >= other.protocolVersion;
    }
}
