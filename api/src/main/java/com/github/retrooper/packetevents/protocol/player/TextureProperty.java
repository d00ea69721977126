package com.github.retrooper.packetevents.protocol.player;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A property of a profile, such as its skin; the signature is absent when the server sent none.
 */
@NullMarked
public class TextureProperty {

    private final String name;
    private final String value;
    private final @Nullable String signature;

    /**
     * Only the signature may be null. The name and value are required under the class's null
     * marking.
     */
    public TextureProperty(String name, String value, @Nullable String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public @Nullable String getSignature() {
        return this.signature;
    }

}
