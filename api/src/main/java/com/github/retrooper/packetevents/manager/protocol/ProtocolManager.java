/*
 * Two concurrent maps, one from each channel to its User and one from a profile UUID to its
 * channel. A second set for the same key replaces the first, and nothing here removes an entry.
 */
package com.github.retrooper.packetevents.manager.protocol;

import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The user of each connected channel, and the channel of each logged-in profile.
 */
@NullMarked
public class ProtocolManager {

    /**
     * Keyed by the channel object itself, so lookups depend on its equals and hashCode.
     */
    private final Map<Object, User> users = new ConcurrentHashMap<>();
    private final Map<UUID, Object> channels = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys, so a null channel throws NullPointerException instead
     * of returning null.
     */
    public @Nullable User getUser(Object channel) {
        return this.users.get(channel);
    }

    public void setUser(Object channel, User user) {
        this.users.put(channel, user);
    }

    public @Nullable Object getChannel(UUID uuid) {
        return this.channels.get(uuid);
    }

    public void setChannel(UUID uuid, Object channel) {
        this.channels.put(uuid, channel);
    }

}
