package com.github.retrooper.packetevents.protocol;

import org.jspecify.annotations.NullMarked;

/**
 * One end of a connection; a packet is named by the side that sends it.
 */
@NullMarked
public enum PacketSide {
    CLIENT,
    SERVER;

    /**
     * The side that receives what this side sends.
     */
    public PacketSide getOpposite() {
        return this == CLIENT ? SERVER : CLIENT;
    }
}
