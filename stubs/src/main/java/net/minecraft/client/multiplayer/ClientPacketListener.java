// Stand-in for Minecraft's ClientPacketListener: the connection to a game server, which is not rebuilt here;
// what would go to it is printed, e.g. "[server] /login secret".
package net.minecraft.client.multiplayer;

import java.util.Collection;

public class ClientPacketListener {
    private final Collection<PlayerInfo> onlinePlayers;

    public ClientPacketListener(Collection<PlayerInfo> onlinePlayers) {
        this.onlinePlayers = onlinePlayers;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    public void sendCommand(String command) {
        System.out.println("[server] /" + command);
    }

    public void sendChat(String message) {
        System.out.println("[server] " + message);
    }
}
