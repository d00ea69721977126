/*
 * Connects a Fabric environment to PacketEvents by finding the PacketEvents encoder and decoder
 * handlers in a Netty channel pipeline by name and writing the current user and player into both.
 * The packet side is fixed once, from the environment type, when the injector is built. A handler
 * missing from the pipeline is skipped, so the other handler can still be updated. setPlayer moves
 * the user into PLAY before storing the player, and both setPlayer and updateUser do nothing for
 * channels the protocol manager has no user for.
 */
package io.github.retrooper.packetevents.factory.fabric;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.injector.ChannelInjector;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.User;

import io.github.retrooper.packetevents.handler.PacketDecoder;
import io.github.retrooper.packetevents.handler.PacketEncoder;
import io.netty.channel.Channel;

import net.fabricmc.api.EnvType;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class FabricChannelInjector implements ChannelInjector {

    private final PacketSide packetSide;

    public FabricChannelInjector(EnvType environment) {
        // The switch covers both environment types: SERVER maps to PacketSide.SERVER and CLIENT
        // maps to PacketSide.CLIENT.
        this.packetSide = switch (environment) {
            case SERVER -> PacketSide.SERVER;
            case CLIENT -> PacketSide.CLIENT;
        };
    }

    @Override
    public void inject() {

    }

    @Override
    public void uninject() {

    }

    @Override
    public boolean isPlayerSet(@Nullable Object ch) {
        if (ch == null) {
            return false;
        }
        Channel channel = (Channel) ch;
        // The encoder is checked first, and the decoder only when the encoder is absent or has no
        // player, so a player held by either handler counts as set.
        PacketEncoder encoder = (PacketEncoder) channel.pipeline().get(PacketEvents.ENCODER_NAME);
        if (encoder != null && encoder.player != null) {
            return true;
        }
        PacketDecoder decoder = (PacketDecoder) channel.pipeline().get(PacketEvents.DECODER_NAME);
        return decoder != null && decoder.player != null;
    }

    @Override
    public void updateUser(Object channel, User user) {
        // The method returns without changes for a channel with no registered user, so it never
        // attaches a user to a connection that PacketEvents is not tracking.
        if (PacketEvents.getAPI().getProtocolManager().getUser(channel) == null) {
            return;
        }
        Channel ch = (Channel) channel;
        PacketDecoder decoder = (PacketDecoder) ch.pipeline().get(PacketEvents.DECODER_NAME);
        if (decoder != null) {
            decoder.user = user;
        }

        PacketEncoder encoder = (PacketEncoder) ch.pipeline().get(PacketEvents.ENCODER_NAME);
        if (encoder != null) {
            encoder.user = user;
        }
    }

    @Override
    public void setPlayer(Object channel, Object player) {
        User user = PacketEvents.getAPI().getProtocolManager().getUser(channel);
        if (user == null) {
            return;
        }
        // The state switches to PLAY before the handlers receive the player, even when neither
        // handler is found in the pipeline.
        user.setConnectionState(ConnectionState.PLAY);

        Channel ch = (Channel) channel;
        PacketDecoder decoder = (PacketDecoder) ch.pipeline().get(PacketEvents.DECODER_NAME);
        if (decoder != null) {
            decoder.player = player;
        }

        PacketEncoder encoder = (PacketEncoder) ch.pipeline().get(PacketEvents.ENCODER_NAME);
        if (encoder != null) {
            encoder.player = player;
        }
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public PacketSide getPacketSide() {
        return this.packetSide;
    }

}
