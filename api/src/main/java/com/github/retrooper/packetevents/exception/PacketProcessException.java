package com.github.retrooper.packetevents.exception;

import org.jspecify.annotations.NullMarked;

/**
 * A packet that cannot be handled: it has no readable packet id, or an id that cannot be mapped
 * in its state.
 */
@NullMarked
public class PacketProcessException extends Exception {

    /**
     * Carries a message only, with no cause.
     */
    public PacketProcessException(String message) {
        super(message);
    }

}
