package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.injector.ChannelInjector;
import com.github.retrooper.packetevents.manager.protocol.ProtocolManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.NullMarked;

/**
 * What a platform sets up at its start: the users of its channels, its injector and the packet
 * listeners that other mods register.
 *
 * @param <T> the platform's own type; nothing here depends on it
 */
@NullMarked
public class PacketEventsAPI<T> {

    private final ProtocolManager protocolManager = new ProtocolManager();
    private final ChannelInjector injector;
    // Listeners may be registered while packets are handled on the network threads.
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    public PacketEventsAPI(ChannelInjector injector) {
        this.injector = injector;
    }

    public ProtocolManager getProtocolManager() {
        return this.protocolManager;
    }

    public ChannelInjector getInjector() {
        return this.injector;
    }

    /**
     * Listeners are called in the order they were registered. A listener added twice is called
     * twice.
     */
    public void registerListener(PacketListener listener) {
        this.listeners.add(listener);
    }

    /**
     * This is the live list, not a copy. Iterating it works on a snapshot, and adding to it
     * registers a listener.
     */
    public List<PacketListener> getListeners() {
        return this.listeners;
    }

}
