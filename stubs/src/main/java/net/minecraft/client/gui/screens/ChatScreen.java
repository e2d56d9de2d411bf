// Stand-in for Minecraft's ChatScreen: a frame prints what the chat box shows; Enter sends its text.
package net.minecraft.client.gui.screens;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class ChatScreen {
    protected EditBox input = new EditBox();

    public ChatScreen(String initial) {
        input.setValue(initial);
    }

    public void extractRenderState(Object graphics, int mouseX, int mouseY, float partialTick) {
        System.out.println("[chat box] " + input.getValue());
    }

    /** A /command whose first word is a client command runs here; another goes to the server, and other text is chat. */
    public void handleChatInput() {
        String message = input.getValue();
        if (message.startsWith("/") && ClientCommandManager.executeCommand(message.substring(1))) {
            return;
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        if (message.startsWith("/")) {
            connection.sendCommand(message.substring(1));
        } else {
            connection.sendChat(message);
        }
    }
}
