// Stand-in for the Fabric loader, which hosts the mod and is not rebuilt here: only what the mod calls.
package net.fabricmc.api;

/**
 * The side of the game the loader runs: a client with its own window, or a dedicated server.
 */
public enum EnvType {
    CLIENT,
    SERVER
}
