package com.github.retrooper.packetevents;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public final class PacketEvents {
    /**
     * The names the two handlers have in each connection's pipeline.
     */
    public static final String ENCODER_NAME = "packetevents_encoder";
    public static final String DECODER_NAME = "packetevents_decoder";

    /**
     * Volatile so that a network thread sees the API that the starting thread set.
     */
    private static volatile @Nullable PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    /**
     * Null until the mod's start has set one up.
     */
    public static @Nullable PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }

}
