// Stand-in for Minecraft's CommandBuildContext, handed to command registration; the stand-in client has none (null).
package net.minecraft.commands;

public interface CommandBuildContext {
}
