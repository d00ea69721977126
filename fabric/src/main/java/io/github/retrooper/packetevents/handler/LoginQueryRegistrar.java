package io.github.retrooper.packetevents.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;

/**
 * Observes raw Login Plugin Request bodies while they are written to the network channel.
 */
@NullMarked
@ApiStatus.Internal
public interface LoginQueryRegistrar {

    /**
     * Ignores every body, for callers that need no observation.
     */
    LoginQueryRegistrar NO_OP = (ctx, rawLoginQueryBody) -> {};

    /**
     * rawLoginQueryBody starts after the packet id and shares its bytes with the message still
     * being written.
     */
    void register(ChannelHandlerContext ctx, ByteBuf rawLoginQueryBody);

}
