package io.github.retrooper.packetevents;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;

import io.github.retrooper.packetevents.factory.fabric.FabricChannelInjector;
import io.github.retrooper.packetevents.handler.LoginQueryRegistrar;
import io.github.retrooper.packetevents.handler.LoginQueryRegistrationHandler;
import io.github.retrooper.packetevents.handler.PacketDecoder;
import io.github.retrooper.packetevents.handler.PacketEncoder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.NullMarked;

/**
 * The entrypoint the Fabric loader calls, and the hook the game's connection setup calls for
 * each new channel.
 */
@NullMarked
public class PacketEventsMod implements ModInitializer {

    @Override
    public void onInitialize() {
        // The injector is built from the loader's environment type, and injectChannel later asks
        // it which packet side this process is on.
        PacketEvents.setAPI(new PacketEventsAPI<>(new FabricChannelInjector(FabricLoader.getInstance().getEnvironmentType())));
    }

    /**
     * Called once the game has put its own handlers into the channel's pipeline. The decoder reads
     * each frame the splitter cuts. Each packet the game's encoder writes passes the encoder, then
     * the login query handler, before the prepender frames it.
     */
    public static void injectChannel(Channel channel, LoginQueryRegistrar loginQueryRegistrar) {
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        PacketSide side = api.getInjector().getPacketSide();
        // Each channel gets its own User, starting in HANDSHAKING with an empty profile that the
        // encoder later fills in place from LOGIN_SUCCESS. The same instance goes to both
        // handlers, so state one changes is seen by the other.
        User user = new User(channel, ConnectionState.HANDSHAKING, null, new UserProfile(null, null));
        api.getProtocolManager().setUser(channel, user);

        ChannelPipeline pipeline = channel.pipeline();
        pipeline.addAfter("splitter", PacketEvents.DECODER_NAME, new PacketDecoder(side, user));
        pipeline.addAfter("prepender", PacketEvents.ENCODER_NAME, new PacketEncoder(side, user));
        // Both handlers go directly after prepender, so this one lands between prepender and the
        // encoder. Writes travel toward the head, which is what puts the encoder first.
        pipeline.addAfter("prepender", LoginQueryRegistrationHandler.NAME,
                new LoginQueryRegistrationHandler(side, user, loginQueryRegistrar));
    }

}
