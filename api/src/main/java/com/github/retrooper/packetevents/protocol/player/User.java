package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.protocol.ConnectionState;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One connection's protocol state. The two directions change state at different packets, so
 * the decoder state follows the packets the client sends and the encoder state those the server
 * sends.
 */
@NullMarked
public class User {

    private final Object channel;
    /**
     * Volatile so that a state set on one thread is seen by the next packet handled on another.
     */
    private volatile ConnectionState decoderState;
    private volatile ConnectionState encoderState;
    private volatile @Nullable ClientVersion clientVersion;
    private volatile int compressionThreshold = -1;
    /**
     * The profile object is never replaced. Its own fields are set in place.
     */
    private final UserProfile profile;

    /**
     * Both directions start in the one state given.
     */
    public User(Object channel, ConnectionState connectionState, @Nullable ClientVersion clientVersion,
                UserProfile profile) {
        this.channel = channel;
        this.decoderState = connectionState;
        this.encoderState = connectionState;
        this.clientVersion = clientVersion;
        this.profile = profile;
    }

    public Object getChannel() {
        return this.channel;
    }

    public ConnectionState getDecoderState() {
        return this.decoderState;
    }

    public void setDecoderState(ConnectionState decoderState) {
        this.decoderState = decoderState;
    }

    public ConnectionState getEncoderState() {
        return this.encoderState;
    }

    public void setEncoderState(ConnectionState encoderState) {
        this.encoderState = encoderState;
    }

    /**
     * For switches both sides make at the same packet, such as the handshake, or Login Success
     * before 1.20.2.
     */
    public void setConnectionState(ConnectionState connectionState) {
        this.decoderState = connectionState;
        this.encoderState = connectionState;
    }

    /**
     * Null until the client's handshake tells it.
     */
    public @Nullable ClientVersion getClientVersion() {
        return this.clientVersion;
    }

    public void setClientVersion(@Nullable ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * -1 until the server's Set Compression turns compression on.
     */
    public int getCompressionThreshold() {
        return this.compressionThreshold;
    }

    public void setCompressionThreshold(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    public UserProfile getProfile() {
        return this.profile;
    }

}
