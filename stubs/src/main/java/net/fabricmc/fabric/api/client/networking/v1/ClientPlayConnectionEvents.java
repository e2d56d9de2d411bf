// Stand-in for Fabric API's ClientPlayConnectionEvents: JOIN and DISCONNECT, fired by the stand-in client.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(handlers -> (handler, sender, client) -> handlers.forEach(h -> h.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(handlers -> (handler, client) -> handlers.forEach(h -> h.onPlayDisconnect(handler, client)));

    @FunctionalInterface
    public interface Join {
        // The stand-in has no packet sender to hand on; sender is null.
        void onPlayReady(ClientPacketListener handler, Object sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
