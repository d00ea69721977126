/*
 * A mutable holder for a profile's UUID, name and texture properties. Any of them may be replaced
 * through its setter, and nothing here synchronizes those writes.
 */
package com.github.retrooper.packetevents.protocol.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The player's profile; empty until the server's Login Success names it.
 */
@NullMarked
public class UserProfile {

    private @Nullable UUID uuid;
    private @Nullable String name;
    /**
     * Starts as an empty, mutable list, so properties can be added before any setter runs.
     */
    private List<TextureProperty> textureProperties = new ArrayList<>();

    public UserProfile(@Nullable UUID uuid, @Nullable String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public @Nullable UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(@Nullable UUID uuid) {
        this.uuid = uuid;
    }

    public @Nullable String getName() {
        return this.name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the profile.
     */
    public List<TextureProperty> getTextureProperties() {
        return this.textureProperties;
    }

    /**
     * Replaces the reference itself, so the profile then holds the caller's list as given.
     */
    public void setTextureProperties(List<TextureProperty> textureProperties) {
        this.textureProperties = textureProperties;
    }

}
