// Stand-in for Minecraft's LocalPlayer: the user's player while connected.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final UUID uuid;

    public LocalPlayer(ClientPacketListener connection, UUID uuid) {
        this.connection = connection;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
