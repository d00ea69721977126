package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.jspecify.annotations.NullMarked;

/**
 * How a listener changes a packet: it reads the body through the wrapper and writes the changed
 * body back into it. Making one marks it the event's last used wrapper, so the packet is then
 * written again from it.
 */
@NullMarked
public class PacketWrapper {

    private final ByteBuf body;

    public PacketWrapper(ProtocolPacketEvent event) {
        // A copy of the body after the packet id, so the event's buffer can be rewritten from it.
        this.body = Unpooled.copiedBuffer(event.getByteBuf());
        // Replaces any wrapper made before for this event, so only the last one made is written.
        event.setLastUsedWrapper(this);
    }

    /**
     * The body after the packet id. Reading it keeps what was read; to change it, clear it and
     * write the new body.
     */
    public ByteBuf getBody() {
        return this.body;
    }

    /**
     * Writes the whole body, read or not, after the packet id.
     */
    public void write(ByteBuf buffer) {
        // Copies from index 0 up to the writer index, whatever has been read, and leaves the
        // body's own indexes unchanged.
        buffer.writeBytes(this.body, 0, this.body.writerIndex());
    }

}
