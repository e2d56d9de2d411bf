/*
 * Hides the password typed after a login-style chat command while the chat screen renders, so only
 * asterisks are drawn. A head hook saves the real text and cursor and swaps in a masked copy, and
 * a return hook puts them back. Both hooks share the saved fields, so they must run as a pair
 * around each render call.
 */
package net.valvilor.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatScreen.class)
public abstract class ChatScreenModernMixin {
	@Shadow
	protected EditBox input;

	/**
	 * Real chat text kept while the masked copy is shown; null when nothing is masked.
	 */
	private String originalInput;
	private int originalCursorPosition;

	@Inject(method = "extractRenderState", at = @At("HEAD"), remap = false)
	private void maskLoginPassword(@Coerce Object graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		String value = input.getValue();
		int commandLength = getPasswordCommandLength(value);
		// Skips text with no password after the prefix, e.g. "/login " has length 7, equal to its
		// prefix length.
		if (commandLength < 0 || value.length() <= commandLength) {
			return;
		}

		originalInput = value;
		originalCursorPosition = input.getCursorPosition();
		input.setValue(value.substring(0, commandLength) + "*".repeat(value.length() - commandLength));
		// Puts back the saved cursor, bounded by the masked text's length.
		input.setCursorPosition(Math.min(originalCursorPosition, input.getValue().length()));
	}

	@Inject(method = "extractRenderState", at = @At("RETURN"), remap = false)
	private void restoreLoginPassword(@Coerce Object graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		// A null value means this frame was not masked, so the box is left untouched.
		if (originalInput == null) {
			return;
		}

		input.setValue(originalInput);
		input.setCursorPosition(originalCursorPosition);
		// Clearing this stops a later unmasked frame from restoring stale text.
		originalInput = null;
	}

	// Length of the command prefix before the password, or -1 if the input is no password command
	private int getPasswordCommandLength(String value) {
		if (value.startsWith("/login ")) {
			return "/login ".length();
		}
		if (value.startsWith("/l ")) {
			return "/l ".length();
		}
		if (value.startsWith("/register ")) {
			return "/register ".length();
		}
		if (value.startsWith("/changepassword ")) {
			return "/changepassword ".length();
		}
		return -1;
	}
}
