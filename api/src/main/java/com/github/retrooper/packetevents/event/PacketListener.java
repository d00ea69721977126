package com.github.retrooper.packetevents.event;

import org.jspecify.annotations.NullMarked;

/**
 * What another mod registers on the API to see every game packet; each method is called with
 * the event's buffer just past the packet id.
 */
@NullMarked
public interface PacketListener {

    /**
     * A listener that cancels the packet or wraps it changes what every later listener and the
     * handler then see.
     */
    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }

}
