// Stand-in for Fabric API's FabricClientCommandSource: feedback goes to the console as plain text.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        System.out.println(message.getString());
    }
}
