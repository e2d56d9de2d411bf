/*
 * Adds a client-side automatic login: for each player name and server address it stores a
 * password, and after joining a server it sends "login <password>" as a command. Client commands
 * under /autologin toggle the feature, reload or reset the stored config, and set, get, remove or
 * list passwords. All of them go through the AutoLoginConfig singleton, which writes the JSON file
 * on every change. Reset and list take two steps: a first call records a timestamp in static maps
 * keyed by player UUID, and a second call within the confirmation window does the action. The
 * JOIN, DISCONNECT and tick handlers share the instance fields that drive the delayed login.
 */
package net.valvilor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class AutoLoginMod implements ClientModInitializer {
    // Mappa per confermare la lista delle password: Player UUID -> Target Username
    private static final ConcurrentHashMap<UUID, String> pendingTargetPlayers = new ConcurrentHashMap<>();
    
    // Timers per le conferme
    private static final ConcurrentHashMap<UUID, Long> listConfirmationTimestamps = new ConcurrentHashMap<>();
    /**
     * Holds the time of the first /autologin reset call per player; a second call within
     * CONFIRMATION_TIMEOUT performs the reset.
     */
    private static final ConcurrentHashMap<UUID, Long> resetConfirmationTimestamps = new ConcurrentHashMap<>();
    
    // Costanti
    private static final long CONFIRMATION_TIMEOUT = 15000; // 15 secondi
    /**
     * Age in milliseconds past which cleanupOldConfirmations drops a pending request; a request
     * between 15 and 60 seconds old is kept, but it already fails the confirmation check.
     */
    private static final long CLEANUP_TIMEOUT = 60000; // 1 minuto
    /**
     * Minimum gap in milliseconds before the tick handler logs in again to the same server address
     * as the last automatic login; a different address is not held back.
     */
    private static final long AUTO_LOGIN_COOLDOWN = 30000; // 30 secondi
    
    /**
     * Set by JOIN and cleared by DISCONNECT, by the tick that makes the login attempt, or when the
     * mod is disabled; while it is true the tick handler keeps checking.
     */
    private boolean waitingToLogin = false;
    /**
     * Ticks still to wait after a join before the login is sent; it counts down only on ticks
     * where both a player and a current server exist.
     */
    private int loginDelayTicks = 0;
    /**
     * Time and address of the last automatic login sent by the tick handler, read by canAutoLogin;
     * the toggle command's immediate login does not update them.
     */
    private long lastAutoLoginTime = 0;
    private String lastAutoLoginServer;

    @Override
    public void onInitializeClient() {
        // Inizializza e carica la configurazione
        AutoLoginConfig.getInstance();
        
        // Each leaf handler returns a Brigadier result: 1 after it has replied, and 0 where it
        // stops for lack of a player name, a server or a valid confirmation.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("autologin")
                .then(ClientCommandManager.literal("toggle")
                    .executes(ctx -> {
                        AutoLoginConfig config = AutoLoginConfig.getInstance();
                        // Flips the stored flag; setModEnabled saves to the file at once, so the
                        // new state survives a restart.
                        boolean newState = !config.isModEnabled();
                        config.setModEnabled(newState);
                        
                        FabricClientCommandSource source = ctx.getSource();
                        Minecraft client = Minecraft.getInstance();
                        
                        source.sendFeedback(newState
                            ? Component.translatable("autologin.toggle.enabled")
                            : Component.translatable("autologin.toggle.disabled"));
                        
                        // Se si sta attivando il mod e siamo su un server, prova il login automatico
                        if (newState && client.player != null) {
                            // When enabling while connected, the login is sent at once, with no
                            // tick delay and without the cooldown check that the tick handler
                            // applies.
                            ServerData server = client.getCurrentServer();
                            if (server != null) {
                                String playerName = client.getUser().getName();
                                if (playerName != null) {
                                    String pwd = config.getCommand(playerName, server.ip);
                                    if (pwd != null && !pwd.isBlank()) {
                                        client.player.connection.sendCommand("login " + pwd);
                                    }
                                }
                            }
                        }
                        
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("reload")
                    .executes(ctx -> {
                        AutoLoginConfig.reload();
                        ctx.getSource().sendFeedback(Component.translatable("autologin.reload.success"));
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("reset")
                    .executes(ctx -> {
                        FabricClientCommandSource source = ctx.getSource();
                        Minecraft client = Minecraft.getInstance();
                        // Confirmations are keyed by the player's UUID; with no player in the
                        // world, a new random UUID is used for this call.
                        UUID playerUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();
                        long currentTime = System.currentTimeMillis();

                        Long lastRequest = resetConfirmationTimestamps.get(playerUuid);
                        // A second call within CONFIRMATION_TIMEOUT confirms. Example: a first
                        // call at t=1000 ms and a second at t=16000 ms differ by 15000, which
                        // passes because the test is <=. At t=16001 the reset is asked for again
                        // instead, and the timestamp is overwritten.
                        if (lastRequest != null && (currentTime - lastRequest) <= CONFIRMATION_TIMEOUT) {
                            // Confirmed, perform reset
                            resetConfirmationTimestamps.remove(playerUuid);
                            // resetConfig empties the players map, turns the mod back on and
                            // saves; reload then reads that written file back, so the singleton
                            // matches the file.
                            AutoLoginConfig.getInstance().resetConfig();
                            AutoLoginConfig.reload();
                            source.sendFeedback(Component.translatable("autologin.reset.done"));
                            return 1;
                        }

                        // First call - ask for confirmation
                        resetConfirmationTimestamps.put(playerUuid, currentTime);
                        source.sendFeedback(Component.translatable("autologin.reset.confirm"));
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("password")
                    .then(ClientCommandManager.literal("set")
                        .then(ClientCommandManager.argument("motdepasse", StringArgumentType.string())
                            .executes(ctx -> setPassword(ctx, null))
                            .then(ClientCommandManager.argument("ip", StringArgumentType.string())
                                .executes(ctx -> setPassword(ctx, StringArgumentType.getString(ctx, "ip")))
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("get")
                        .executes(ctx -> getPassword(ctx, null))
                        .then(ClientCommandManager.argument("ip", StringArgumentType.string())
                            .executes(ctx -> getPassword(ctx, StringArgumentType.getString(ctx, "ip")))
                        )
                    )
                    .then(ClientCommandManager.literal("list")
                        .executes(ctx -> {
                        FabricClientCommandSource source = ctx.getSource();
                        Minecraft client = Minecraft.getInstance();
                        UUID playerUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();
                        
                        // Ottieni il nome del giocatore corrente e mostra la richiesta di conferma
                        String playerName = client.getUser().getName();
                        // Without an account name there is nothing to list, so nothing is recorded
                        // and the command returns 0.
                        if (playerName == null) {
                            return 0;
                        }
                        
                        // Target and timestamp are stored together, and a later "confirm" needs
                        // both. A repeated list call replaces the earlier target and restarts the
                        // window.
                        pendingTargetPlayers.put(playerUuid, playerName);
                        listConfirmationTimestamps.put(playerUuid, System.currentTimeMillis());
                        // Cleanup runs only here and in the other list branch, and it also prunes
                        // the reset timestamps.
                        cleanupOldConfirmations();
                        
                        // Print a formatted message asking for confirmation to list passwords
                        source.sendFeedback(
                            Component.translatable("autologin.password.list.confirm", Component.literal(playerName).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)))
                        );
                        
                        return 1;
                    })
                    .then(ClientCommandManager.argument("actionOrUsername", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Suggestions come from getRegisteredPlayers, which reads the file
                            // again on every suggestion request.
                            return SharedSuggestionProvider.suggest(getRegisteredPlayers(), builder);
                        })
                        .executes(ctx -> {
                        FabricClientCommandSource source = ctx.getSource();
                        Minecraft client = Minecraft.getInstance();
                        UUID playerUuid = client.player != null ? client.player.getUUID() : UUID.randomUUID();
                        // The argument is a single word, compared case-insensitively with
                        // "confirm"; any other word is taken as the player name to list.
                        String argumentValue = StringArgumentType.getString(ctx, "actionOrUsername");
                        
                        // Check if the argument is a username or the word "confirm"
                        if (argumentValue.equalsIgnoreCase("confirm")) {
                            long currentTime = System.currentTimeMillis();
                            Long lastRequest = listConfirmationTimestamps.get(playerUuid);
                            String savedPlayer = pendingTargetPlayers.get(playerUuid);
                            
                            // Confirming needs a pending target and a request no older than
                            // CONFIRMATION_TIMEOUT. Both entries are removed before listing, so
                            // one confirm shows the list once.
                            if (lastRequest != null && savedPlayer != null && (currentTime - lastRequest) <= CONFIRMATION_TIMEOUT) {
                                // Confermata, mostra la lista delle password
                                listConfirmationTimestamps.remove(playerUuid);
                                pendingTargetPlayers.remove(playerUuid);
                                
                                // Mostra la lista delle password salvate
                                displayPasswordList(source, savedPlayer);
                                return 1;
                            }
                            // On failure the pending entries stay as they are, until a later list
                            // request or cleanup replaces or removes them.
                            source.sendFeedback(Component.translatable("autologin.password.list.timeout"));
                            return 0;
                        } else {
                            // Print a formatted message asking for confirmation to list passwords for another player
                            pendingTargetPlayers.put(playerUuid, argumentValue);
                            // Same two-step flow as the bare list command, but the target is the
                            // named player, whose entries are looked up under that name in the
                            // config.
                            listConfirmationTimestamps.put(playerUuid, System.currentTimeMillis());
                            cleanupOldConfirmations();
                            
                            source.sendFeedback(
                                Component.translatable("autologin.password.list.confirm", Component.literal(argumentValue).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)))
                            );
                            return 1;
                        }
                    })
                    )
                        
                    )
                    .then(ClientCommandManager.literal("remove")
                        .executes(ctx -> removePassword(ctx, null))
                        .then(ClientCommandManager.argument("ip", StringArgumentType.string())
                            .executes(ctx -> removePassword(ctx, StringArgumentType.getString(ctx, "ip")))
                        )
                    )
                )
            );
        });

        // Each join starts a fresh attempt and restarts the countdown, even if an earlier attempt
        // was still waiting.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            waitingToLogin = true;
            loginDelayTicks = 10; // ~0.5 secondi di ritardo
        });
        
        // After a disconnect the tick handler stops checking until the next join.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> waitingToLogin = false);
        
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!waitingToLogin) return;
            
            // The enabled flag is read on every tick; disabling the mod drops the pending attempt
            // rather than keeping it for later.
            if (!AutoLoginConfig.getInstance().isModEnabled()) {
                waitingToLogin = false;
                return;
            }

            // A missing player or server returns without clearing the flag or counting down, so
            // the attempt waits until both exist.
            if (client.player == null) return;
            
            ServerData server = client.getCurrentServer();
            if (server == null) return;

            if (loginDelayTicks > 0) {
                loginDelayTicks--;
            } else {
                // The flag is cleared before the lookup, so one join gives at most one attempt,
                // even when no password is stored or the cooldown blocks it.
                waitingToLogin = false;
                String playerName = client.getUser().getName();
                if (playerName != null) {
                    String pwd = AutoLoginConfig.getInstance().getCommand(playerName, server.ip);
                    // Missing and blank passwords are both skipped. Only a login that is actually
                    // sent records the time and address.
                    if (pwd != null && !pwd.isBlank() && canAutoLogin(server.ip)) {
                        client.player.connection.sendCommand("login " + pwd);
                        lastAutoLoginTime = System.currentTimeMillis();
                        lastAutoLoginServer = server.ip;
                    }
                }
            }
        });
    }

    /**
     * Handles "password set" with and without the ip argument; explicitIp is null for the
     * one-argument form.
     */
    private int setPassword(CommandContext<FabricClientCommandSource> context, String explicitIp) {
        FabricClientCommandSource source = context.getSource();
        Minecraft client = Minecraft.getInstance();
        String playerName = client.getUser().getName();
        // resolveServerIp prefers a non-blank explicit address and otherwise uses the current
        // server's address; with no current server it gives null, which leads to the no_server
        // reply.
        String ip = resolveServerIp(client, explicitIp);
        
        if (playerName == null || ip == null) {
            source.sendFeedback(Component.translatable("autologin.password.no_server"));
            return 0;
        }
        
        // The argument is declared with StringArgumentType.string(), so a password containing
        // spaces must be quoted. setCommand overwrites any existing entry and saves.
        String password = StringArgumentType.getString(context, "motdepasse");
        AutoLoginConfig.getInstance().setCommand(playerName, ip, password);
        source.sendFeedback(Component.translatable("autologin.password.set.success", Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.RED))));
        return 1;
    }

    private int getPassword(CommandContext<FabricClientCommandSource> context, String explicitIp) {
        FabricClientCommandSource source = context.getSource();
        Minecraft client = Minecraft.getInstance();
        String playerName = client.getUser().getName();
        String ip = resolveServerIp(client, explicitIp);

        if (playerName == null || ip == null) {
            source.sendFeedback(Component.translatable("autologin.password.get.no_server"));
            return 0;
        }

        // The lookup goes through getPasswordsMap, which creates empty maps in memory for an
        // unknown player without saving them. A missing or blank entry gets the none reply but
        // still returns 1.
        String command = AutoLoginConfig.getInstance().getCommand(playerName, ip);
        if (command == null || command.isBlank()) {
            source.sendFeedback(Component.translatable("autologin.password.get.none", Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.RED))));
            return 1;
        }

        source.sendFeedback(Component.translatable("autologin.password.get.found", Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), Component.literal(command).withStyle(Style.EMPTY.withColor(ChatFormatting.RED))));
        return 1;
    }

    private int removePassword(CommandContext<FabricClientCommandSource> context, String explicitIp) {
        FabricClientCommandSource source = context.getSource();
        Minecraft client = Minecraft.getInstance();
        String playerName = client.getUser().getName();
        String ip = resolveServerIp(client, explicitIp);

        if (playerName == null || ip == null) {
            source.sendFeedback(Component.translatable("autologin.password.remove.no_server"));
            return 0;
        }

        // The check comes first, so an absent entry only produces the none reply and the file is
        // not rewritten.
        String command = AutoLoginConfig.getInstance().getCommand(playerName, ip);
        if (command == null || command.isBlank()) {
            source.sendFeedback(Component.translatable("autologin.password.remove.none", Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.RED))));
            return 1;
        }

        AutoLoginConfig.getInstance().removeCommand(playerName, ip);
        source.sendFeedback(Component.translatable("autologin.password.remove.success", Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.RED))));
        return 1;
    }

    /**
     * A blank explicit address counts as not given: "" or "  " falls through to the current
     * server.
     */
    private String resolveServerIp(Minecraft client, String explicitIp) {
        if (explicitIp != null && !explicitIp.isBlank()) {
            return explicitIp;
        }
        ServerData server = client.getCurrentServer();
        return server != null ? server.ip : null;
    }
    
    // Metodo per mostrare la lista delle password salvate per un giocatore
    private void displayPasswordList(FabricClientCommandSource source, String targetPlayer) {
        // getServers returns a new HashMap, so entries print in hash order, not in the order they
        // were saved.
        Map<String, String> servers = AutoLoginConfig.getInstance().getServers(targetPlayer);
        
        if (servers.isEmpty()) {
            source.sendFeedback(
                Component.translatable("autologin.password.list.empty", Component.literal(targetPlayer).withStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)))
            );
        } else {
            source.sendFeedback(
                Component.translatable("autologin.password.list.header", Component.literal(targetPlayer).withStyle(Style.EMPTY.withColor(ChatFormatting.GRAY)))
            );
            
            servers.forEach((ip, cmd) -> {
                // Entries whose value is null are skipped rather than printed.
                if (cmd != null) {
                    source.sendFeedback(
                        Component.translatable("autologin.password.list.entry", Component.literal(ip).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)), Component.literal(cmd).withStyle(Style.EMPTY.withColor(ChatFormatting.RED)))
                    );
                }
            });
        }
    }

    // Metodo per ottenere i nomi utente registrati nella configurazione o, in mancanza, quelli online
    // Questo è utile per autocompletare i nomi utente quando si usa il comando password list
    private List<String> getRegisteredPlayers() {
        // Collects names for tab completion: the keys of the "players" object in the JSON file or,
        // if none are found, the names in the current server's player list.
        List<String> registeredPlayers = new ArrayList<>();
        
        // First, get players from config file
        try {
            // Reads the file directly instead of the in-memory singleton. Any read or parse error,
            // or a "players" value that is not an object, throws and is swallowed, which leads to
            // the online fallback.
            File configFile = new File(Minecraft.getInstance().gameDirectory, "config/autologin.json");
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    JsonElement jsonElement = JsonParser.parseReader(reader);
                    if (jsonElement.isJsonObject()) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        if (jsonObject.has("players")) {
                            JsonObject playersObj = jsonObject.getAsJsonObject("players");
                            registeredPlayers.addAll(playersObj.keySet());
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Ignore errors, fall back to online players
        }
        
        // If we didn't find registered players, use online players as fallback
        if (registeredPlayers.isEmpty()) {
            // The fallback runs only when the file gave no names, so once any player is stored,
            // online names are not suggested.
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) {
                Collection<PlayerInfo> players = connection.getOnlinePlayers();
                if (players != null) {
                        players.forEach(p -> {
                            String n = readProfileName(p.getProfile());
                            if (n != null) registeredPlayers.add(n);
                        });
                }
            }
        }
        
        return registeredPlayers;
    }

    /**
     * The profile is typed as Object and read by reflection: a no-argument name() method is tried
     * first, then getName(). A failed lookup, an invocation error or a non-String result gives
     * null, which the caller skips.
     */
    private String readProfileName(Object profile) {
        try {
            try {
                return (String) profile.getClass().getMethod("name").invoke(profile);
            } catch (NoSuchMethodException ignored) {
                return (String) profile.getClass().getMethod("getName").invoke(profile);
            }
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return null;
        }
    }
    
    /**
     * Drops list and reset timestamps older than CLEANUP_TIMEOUT, then any pending target left
     * without a list timestamp. Example: a list request at t=0 is removed by a cleanup at t=60001
     * but kept by one at t=60000.
     */
    private void cleanupOldConfirmations() {
        long currentTime = System.currentTimeMillis();
        
        // Rimuovi timestamp vecchi da entrambe le mappe
        listConfirmationTimestamps.entrySet().removeIf(entry -> 
            currentTime - entry.getValue() > CLEANUP_TIMEOUT
        );
        resetConfirmationTimestamps.entrySet().removeIf(entry -> 
            currentTime - entry.getValue() > CLEANUP_TIMEOUT
        );
        
        // Rimuovi i target il cui timestamp di lista è stato rimosso
        pendingTargetPlayers.entrySet().removeIf(entry ->
            !listConfirmationTimestamps.containsKey(entry.getKey())
        );

    }
    
    /**
     * True when the address differs from the last automatic login or the cooldown has passed. At
     * first lastAutoLoginServer is null, so equals returns false and the first login is allowed.
     * Example: after a login to "a" at t=0, rejoining "a" gives false at t=20000 and true at
     * t=30000, while "b" at t=20000 gives true.
     */
    private boolean canAutoLogin(String serverIp) {
        return !serverIp.equals(lastAutoLoginServer) || 
               System.currentTimeMillis() - lastAutoLoginTime >= AUTO_LOGIN_COOLDOWN;
    }
}
