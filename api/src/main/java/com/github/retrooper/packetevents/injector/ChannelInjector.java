package com.github.retrooper.packetevents.injector;

import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.User;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * How a platform puts the packet handlers into its connections and reaches them later.
 */
@NullMarked
public interface ChannelInjector {

    void inject();

    void uninject();

    /**
     * A null channel may be passed.
     */
    boolean isPlayerSet(@Nullable Object channel);

    /**
     * Called with the channel and its user.
     */
    void updateUser(Object channel, User user);

    void setPlayer(Object channel, Object player);

    boolean isProxy();

    /**
     * The side this platform runs: the server, or the client.
     */
    PacketSide getPacketSide();

}
