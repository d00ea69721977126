// Stand-in for the Fabric loader, which hosts the mod and is not rebuilt here: only what the mod calls.
package net.fabricmc.api;

/**
 * The entrypoint the loader calls once, when it starts the mod.
 */
public interface ModInitializer {

    void onInitialize();

}
