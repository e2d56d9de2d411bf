// Stand-in for Minecraft's client, which is not rebuilt here: the user, the game directory, and the server,
// player and connection while joined. Joining, leaving and ticking fire Fabric API's events.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public LocalPlayer player;
    private final User user;
    private ServerData currentServer;

    public Minecraft(User user, File gameDirectory) {
        this.user = user;
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return player != null ? player.connection : null;
    }

    /** Connects to the address: the online players are the user and the names given. */
    public void join(String address, List<String> names) {
        List<PlayerInfo> players = new ArrayList<>();
        players.add(new PlayerInfo(profile(user.getName())));
        names.forEach(name -> players.add(new PlayerInfo(profile(name))));
        ClientPacketListener connection = new ClientPacketListener(players);
        currentServer = new ServerData(address);
        player = new LocalPlayer(connection, players.get(0).getProfile().id());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, this);
    }

    public void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(getConnection(), this);
        player = null;
        currentServer = null;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Offline-mode profile: the id follows from the name.
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
