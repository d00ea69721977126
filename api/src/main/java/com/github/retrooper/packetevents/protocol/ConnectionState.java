/*
 * Protocol states a connection moves through; each User tracks one per direction.
 */
package com.github.retrooper.packetevents.protocol;

public enum ConnectionState {
    HANDSHAKING,
    STATUS,
    LOGIN,
    CONFIGURATION,
    PLAY
}
