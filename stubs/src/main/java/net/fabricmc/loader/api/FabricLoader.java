// Stand-in for the Fabric loader, which hosts the mod and is not rebuilt here: only what the mod calls.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

/**
 * Reads the environment from the system property that whoever launches the game sets, as
 * CLIENT or SERVER.
 */
public final class FabricLoader {

    public static final String ENVIRONMENT_PROPERTY = "fabric.environment";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        String environment = System.getProperty(ENVIRONMENT_PROPERTY);
        // Unlike Fabric, this stub throws when the property is unset.
        if (environment == null) {
            throw new IllegalStateException("The launcher did not set " + ENVIRONMENT_PROPERTY);
        }
        return EnvType.valueOf(environment);
    }

}
