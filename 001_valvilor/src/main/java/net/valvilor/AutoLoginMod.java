/*
 * Registers a client-side /autologin command tree and an automatic login that sends a stored
 * password to the server after joining. Passwords are kept per account name and server address in
 * AutoLoginConfig, which every command branch and the tick handler read or write through
 * getInstance. Joining a server arms a flag and a ten-tick countdown. The end-of-tick handler
 * counts it down and then sends a login command once; disconnecting or a disabled mod cancels it.
 * The reset and list branches take two steps: a first call records a timestamp per player UUID in
 * static maps, and a second call within fifteen seconds performs the action.
 */
package net.valvilor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.valvilor.config.AutoLoginConfig;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Fabric calls onInitializeClient as the client entry point. The login flag and countdown are
 * instance fields shared by the join, disconnect and tick callbacks registered there, while the
 * confirmation maps are static.
 */
public class AutoLoginMod implements ClientModInitializer {

    // Dernier joueur ciblé par /autologin password list
    private static final ConcurrentHashMap<UUID, String> pendingTargetPlayers = new ConcurrentHashMap<>();
    /**
     * Holds when the last list request was made, keyed by the same UUID as pendingTargetPlayers. A
     * confirm is accepted only while both maps hold an entry for that UUID and the stored time is
     * at most CONFIRMATION_TIMEOUT old.
     */
    private static final ConcurrentHashMap<UUID, Long> listConfirmationTimestamps = new ConcurrentHashMap<>();

    // Confirmation reset
    private static final ConcurrentHashMap<UUID, Long> resetConfirmationTimestamps = new ConcurrentHashMap<>();

    /**
     * Window in milliseconds, shared by the reset and list confirmations; 15 000 ms is 15 seconds.
     * Example: a request at t=1 000 and a second call at t=16 000 differ by exactly 15 000, which
     * still counts as in time; at t=16 001 it does not.
     */
    private static final long CONFIRMATION_TIMEOUT = 15_000L;

    /**
     * Set on join and cleared on disconnect, when the mod is disabled, or once the login has been
     * attempted, so at most one login is sent per join.
     */
    private boolean waitingToLogin = false;
    /**
     * Counts end-of-tick events left before sending, and decreases only on ticks where a player
     * and a current server exist. Starting at 10, it reaches 0 after ten such ticks, and the
     * command goes out on the eleventh.
     */
    private int loginDelayTicks = 0;

    /**
     * Only registers callbacks; the work happens later, when commands run, on join and disconnect,
     * and at each tick.
     */
    @Override
    public void onInitializeClient() {
        // The result is discarded: the call is made so that whatever getInstance sets up happens
        // at client start rather than at the first command or tick.
        AutoLoginConfig.getInstance();

        // The Fabric callback supplies the Brigadier dispatcher. Each executes lambda below
        // returns 1 when it acts and 0 when it stops early, such as with no current server or an
        // expired confirmation.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                LiteralArgumentBuilder.<FabricClientCommandSource>literal("autologin")

                    // /autologin toggle -> toggles the mod on/off
                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("toggle")
                        .executes(ctx -> {
                            AutoLoginConfig config = AutoLoginConfig.getInstance();
                            // Flips the stored flag. Disabling here does not touch waitingToLogin;
                            // the tick handler sees the disabled state on its next run and drops
                            // any pending login.
                            boolean newState = !config.isModEnabled();
                            config.setModEnabled(newState);
                            FabricClientCommandSource source = ctx.getSource();
                            Minecraft client = Minecraft.getInstance();
                            source.sendFeedback(Component.translatable(newState
                                ? "autologin.toggle.enabled" : "autologin.toggle.disabled"));
                            // If enabling and currently on a server, log in immediately
                            if (newState && client.getCurrentServer() != null && client.player != null) {
                                // The address comes from the current server's ServerData, the same
                                // key that password set uses when no ip is given, so the lookup
                                // finds passwords stored that way.
                                String address = client.getCurrentServer().ip;
                                String playerName = client.getUser().getName();
                                String password = config.getCommand(playerName, address);
                                if (password != null && !password.isBlank()) {
                                    // sendCommand takes the command text without a leading slash:
                                    // a stored value of abc sends the command login abc. A null or
                                    // blank value sends nothing.
                                    client.player.connection.sendCommand("login " + password);
                                }
                            }
                            return 1;
                        })
                    )

                    // /autologin reload
                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("reload")
                        .executes(ctx -> {
                            // Rereads the configuration through the static reload; unlike reset,
                            // no confirmation is asked.
                            AutoLoginConfig.reload();
                            ctx.getSource().sendFeedback(Component.translatable("autologin.reload.success"));
                            return 1;
                        })
                    )

                    // /autologin reset -> requiert une confirmation en 15 secondes
                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("reset")
                        .executes(ctx -> {
                            FabricClientCommandSource source = ctx.getSource();
                            Minecraft client = Minecraft.getInstance();
                            // Without a player, the key is a new random UUID on every call, so no
                            // earlier timestamp can be found under it and each such call is
                            // handled as a first request.
                            UUID playerUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();
                            long currentTime = System.currentTimeMillis();
                            Long lastRequest = resetConfirmationTimestamps.get(playerUuid);

                            // A missing entry, or one older than the window, starts a fresh
                            // request. Example: a first call at t=0 stores 0. A call at t=10 000
                            // gives 10 000, not above 15 000, so the reset runs. A call at t=20
                            // 000 instead overwrites the entry with 20 000 and asks again.
                            if (lastRequest == null || (currentTime - lastRequest) > CONFIRMATION_TIMEOUT) {
                                // Première demande
                                resetConfirmationTimestamps.put(playerUuid, currentTime);
                                source.sendFeedback(Component.translatable("autologin.reset.confirm"));
                                return 1;
                            }

                            // Confirmation reçue
                            resetConfirmationTimestamps.remove(playerUuid);
                            // The entry was removed just before, so a further call starts a new
                            // two-step cycle. resetConfig is followed by reload so that the
                            // configuration is read again after being reset.
                            AutoLoginConfig.getInstance().resetConfig();
                            AutoLoginConfig.reload();
                            source.sendFeedback(Component.translatable("autologin.reset.done"));
                            return 1;
                        })
                    )

                    // /autologin password ...
                    .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("password")

                        // Ajouter / modifier un mot de passe pour le serveur courant ou l'IP donnée
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("set")
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("motdepasse", StringArgumentType.string())
                                .executes(ctx -> {
                                    FabricClientCommandSource source = ctx.getSource();
                                    Minecraft client = Minecraft.getInstance();
                                    // This form takes the address from the current server; with no
                                    // current server, the command stops with 0 and stores nothing.
                                    ServerData serverData = client.getCurrentServer();
                                    if (serverData == null) {
                                        source.sendFeedback(Component.translatable("autologin.password.no_server"));
                                        return 0;
                                    }
                                    // Entries are keyed by the local account name from getUser,
                                    // not by the player entity, so this lookup does not depend on
                                    // a spawned player.
                                    String playerName = client.getUser().getName();
                                    String ip = serverData.ip;
                                    // StringArgumentType.string() accepts a bare word or a
                                    // double-quoted string, so a password containing spaces must
                                    // be quoted.
                                    String password = StringArgumentType.getString(ctx, "motdepasse");

                                    // Writes the password under this account name and address. The
                                    // feedback shows only the address, not the password.
                                    AutoLoginConfig.getInstance().setCommand(playerName, ip, password);
                                    source.sendFeedback(Component.translatable("autologin.password.set.success",
                                        Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                    return 1;
                                })
                                .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("ip", StringArgumentType.string())
                                    .executes(ctx -> {
                                        FabricClientCommandSource source = ctx.getSource();
                                        Minecraft client = Minecraft.getInstance();
                                        String playerName = client.getUser().getName();
                                        String password = StringArgumentType.getString(ctx, "motdepasse");
                                        // With an explicit ip argument no connection is needed, so
                                        // passwords can be stored before joining. The text is used
                                        // as typed, so auto-login finds it only if it matches the
                                        // ip later read from ServerData.
                                        String ip = StringArgumentType.getString(ctx, "ip");

                                        AutoLoginConfig.getInstance().setCommand(playerName, ip, password);
                                        source.sendFeedback(Component.translatable("autologin.password.set.success",
                                            Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                        return 1;
                                    })
                                )
                            )
                        )

                        // Obtenir le mot de passe pour le serveur courant
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("get")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                Minecraft client = Minecraft.getInstance();
                                ServerData serverData = client.getCurrentServer();
                                if (serverData == null) {
                                    source.sendFeedback(Component.translatable("autologin.password.get.no_server"));
                                    return 0;
                                }
                                String playerName = client.getUser().getName();
                                String ip = serverData.ip;
                                // getCommand returns the stored password; null or blank counts as
                                // none here, as in every other reader in this class.
                                String command = AutoLoginConfig.getInstance().getCommand(playerName, ip);

                                if (command != null && !command.isBlank()) {
                                    // The found message shows the password itself in the chat
                                    // feedback, next to the address.
                                    source.sendFeedback(Component.translatable("autologin.password.get.found",
                                        Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)),
                                        Component.literal(command).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                } else {
                                    source.sendFeedback(Component.translatable("autologin.password.get.none",
                                        Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                }
                                return 1;
                            })
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("ip", StringArgumentType.string())
                                .executes(ctx -> {
                                    FabricClientCommandSource source = ctx.getSource();
                                    Minecraft client = Minecraft.getInstance();
                                    String playerName = client.getUser().getName();
                                    String ip = StringArgumentType.getString(ctx, "ip");
                                    // Same lookup as above, keyed by the typed address instead of
                                    // the connected server's.
                                    String command = AutoLoginConfig.getInstance().getCommand(playerName, ip);

                                    if (command != null && !command.isBlank()) {
                                        source.sendFeedback(Component.translatable("autologin.password.get.found",
                                            Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)),
                                            Component.literal(command).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                    } else {
                                        source.sendFeedback(Component.translatable("autologin.password.get.none",
                                            Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                    }
                                    return 1;
                                })
                            )
                        )

                        // Lister les mots de passe d'un joueur -> nécessite une confirmation
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("list")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                Minecraft client = Minecraft.getInstance();
                                // The bare list form targets the local account name and only arms
                                // the confirmation. Passwords are shown only by a following list
                                // confirm.
                                UUID playerUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();
                                String playerName = client.getUser().getName();
                                // Both maps are written together, because the confirm branch needs
                                // both entries. A new list request replaces the earlier target and
                                // restarts the fifteen-second window.
                                pendingTargetPlayers.put(playerUuid, playerName);
                                listConfirmationTimestamps.put(playerUuid, System.currentTimeMillis());
                                source.sendFeedback(Component.translatable("autologin.password.list.confirm",
                                    Component.literal(playerName).withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD))));
                                return 1;
                            })
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("actionOrUsername", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions come from the player names in the configuration
                                    // file, or from online players when the file has none; confirm
                                    // itself is not among them.
                                    return SharedSuggestionProvider.suggest(getRegisteredPlayers(), builder);
                                })
                                .executes(ctx -> {
                                    FabricClientCommandSource source = ctx.getSource();
                                    Minecraft client = Minecraft.getInstance();
                                    UUID playerUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();
                                    // StringArgumentType.word() accepts only an unquoted word, so
                                    // a name containing spaces cannot be given here.
                                    String argumentValue = StringArgumentType.getString(ctx, "actionOrUsername");

                                    // The word confirm, in any letter case, is always read as a
                                    // confirmation, so a player named confirm cannot be targeted
                                    // by this form.
                                    if (argumentValue.equalsIgnoreCase("confirm")) {
                                        // Confirmation insensible à la casse
                                        long currentTime = System.currentTimeMillis();
                                        Long lastRequest = listConfirmationTimestamps.get(playerUuid);
                                        String savedPlayer = pendingTargetPlayers.get(playerUuid);

                                        // Succeeds only when a target is pending and the request
                                        // is at most 15 000 ms old. Example: a request at t=5 000
                                        // confirmed at t=19 000 is 14 000 ms old and lists; at
                                        // t=21 000 it is 16 000 ms old and reports a timeout with
                                        // 0, leaving the entries in place.
                                        if (lastRequest != null && savedPlayer != null && (currentTime - lastRequest) <= CONFIRMATION_TIMEOUT) {
                                            // Entries are cleared before listing, so one request
                                            // yields one listing; another confirm afterwards finds
                                            // nothing and reports a timeout.
                                            listConfirmationTimestamps.remove(playerUuid);
                                            pendingTargetPlayers.remove(playerUuid);
                                            displayPasswordList(source, savedPlayer);
                                        } else {
                                            source.sendFeedback(Component.translatable("autologin.password.list.timeout"));
                                            return 0;
                                        }
                                        return 1;
                                    } else {
                                        // Any other word becomes the target name as typed, without
                                        // being checked against the configuration, and the window
                                        // restarts from now.
                                        pendingTargetPlayers.put(playerUuid, argumentValue);
                                        listConfirmationTimestamps.put(playerUuid, System.currentTimeMillis());
                                        source.sendFeedback(Component.translatable("autologin.password.list.confirm",
                                            Component.literal(argumentValue).withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD))));
                                        return 1;
                                    }
                                })
                            )
                        )

                        // Supprimer le mot de passe enregistré pour le serveur courant
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("remove")
                            .executes(ctx -> {
                                FabricClientCommandSource source = ctx.getSource();
                                Minecraft client = Minecraft.getInstance();
                                ServerData serverData = client.getCurrentServer();
                                if (serverData == null) {
                                    source.sendFeedback(Component.translatable("autologin.password.remove.no_server"));
                                    return 0;
                                }
                                String playerName = client.getUser().getName();
                                String ip = serverData.ip;

                                // The lookup only chooses between the success and none messages;
                                // removeCommand is called only when a non-blank value exists.
                                String command = AutoLoginConfig.getInstance().getCommand(playerName, ip);
                                if (command != null && !command.isBlank()) {
                                    AutoLoginConfig.getInstance().removeCommand(playerName, ip);
                                    source.sendFeedback(Component.translatable("autologin.password.remove.success",
                                        Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                } else {
                                    source.sendFeedback(Component.translatable("autologin.password.remove.none",
                                        Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                }
                                return 1;
                            })
                            .then(RequiredArgumentBuilder.<FabricClientCommandSource, String>argument("ip", StringArgumentType.string())
                                .executes(ctx -> {
                                    FabricClientCommandSource source = ctx.getSource();
                                    Minecraft client = Minecraft.getInstance();
                                    String playerName = client.getUser().getName();
                                    // With an explicit address, removal works without being
                                    // connected to any server.
                                    String ip = StringArgumentType.getString(ctx, "ip");

                                    String command = AutoLoginConfig.getInstance().getCommand(playerName, ip);
                                    if (command != null && !command.isBlank()) {
                                        AutoLoginConfig.getInstance().removeCommand(playerName, ip);
                                        source.sendFeedback(Component.translatable("autologin.password.remove.success",
                                            Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                    } else {
                                        source.sendFeedback(Component.translatable("autologin.password.remove.none",
                                            Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
                                    }
                                    return 1;
                                })
                            )
                        )
                    )
            );
        });

        // Auto-login events
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Joining arms the login with a 10-tick delay, so the command is sent some ticks after
            // the join rather than at once. A new join before it fires restarts the countdown.
            waitingToLogin = true;
            loginDelayTicks = 10;
        });

        // Leaving cancels a pending login, so the countdown never fires after disconnecting.
        // loginDelayTicks is left as it is, and the next join sets it again.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> waitingToLogin = false);

        // Runs at the end of every client tick and does nothing unless a login is pending.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (waitingToLogin) {
                // A disabled mod cancels the pending login outright, so enabling the mod later
                // does not resume it. Only toggle or a new join then sends one.
                if (!AutoLoginConfig.getInstance().isModEnabled()) {
                    waitingToLogin = false;
                    return;
                }
                // While the player or the server data is not yet available, the handler returns
                // without decrementing, so the delay counts only ticks in which both exist.
                if (client.player == null || client.getCurrentServer() == null) return;
                if (loginDelayTicks > 0) {
                    loginDelayTicks--;
                } else {
                    // The flag is cleared before the lookup, so a single attempt is made even when
                    // no password or only a blank one is stored.
                    waitingToLogin = false;
                    // Same key as toggle and password set: the account name plus the current
                    // server's ip. A password stored under a differently written address is not
                    // found.
                    String address = client.getCurrentServer().ip;
                    String playerName = client.getUser().getName();
                    String password = AutoLoginConfig.getInstance().getCommand(playerName, address);
                    if (password != null && !password.isBlank()) {
                        client.player.connection.sendCommand("login " + password);
                    }
                }
            }
        });
    }

    /**
     * Prints a header and one entry per stored address for the given name, or a single empty
     * message. Entries appear in the map's iteration order.
     */
    private void displayPasswordList(FabricClientCommandSource source, String targetPlayer) {
        // Called with the name chosen at request time, which can be any name typed after list, not
        // only the local account's.
        Map<String, String> servers = AutoLoginConfig.getInstance().getServers(targetPlayer);
        if (servers.isEmpty()) {
            source.sendFeedback(Component.translatable("autologin.password.list.empty",
                Component.literal(targetPlayer).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
        } else {
            source.sendFeedback(Component.translatable("autologin.password.list.header",
                Component.literal(targetPlayer).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
            // Each entry shows the address and the stored password as plain text in the chat.
            servers.forEach((ip, cmd) -> {
                source.sendFeedback(Component.translatable("autologin.password.list.entry",
                    Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)),
                    Component.literal(cmd).withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA))));
            });
        }
    }

    /**
     * Builds the suggestion names by reading the configuration file on disk directly, instead of
     * going through AutoLoginConfig.
     */
    private List<String> getRegisteredPlayers() {
        List<String> registeredPlayers = new ArrayList<>();
        try {
            // The path is config/autologin.json under the game directory. A missing file leaves
            // the list empty and leads to the online-player fallback.
            File configFile = new File(Minecraft.getInstance().gameDirectory, "config/autologin.json");
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    JsonElement jsonElement = JsonParser.parseReader(reader);
                    // Only a top-level object with a players key is read, and the keys of that
                    // object are taken as the names.
                    if (jsonElement.isJsonObject()) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        if (jsonObject.has("players")) {
                            // getAsJsonObject throws when players is not an object. The broad
                            // catch below turns that, and any read or parse error, into an empty
                            // result.
                            JsonObject playersObj = jsonObject.getAsJsonObject("players");
                            registeredPlayers.addAll(playersObj.keySet());
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Sans joueurs enregistrés, proposer les joueurs en ligne
        if (registeredPlayers.isEmpty()) {
            // Fallback when the file yields no names: the profile names of players known to the
            // current connection. With no connection, the list stays empty.
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) {
                connection.getOnlinePlayers().forEach(p -> registeredPlayers.add(p.getProfile().name()));
            }
        }
        // A new list is built on each call and passed straight to the suggestion builder.
        return registeredPlayers;
    }
}
