package net.valvilor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class AutoCommandConfig {

    private static final Gson   GSON        = new GsonBuilder().setPrettyPrinting().create();
    private static final Path   CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("autocommand.json");

    private final Map<String, String> servers = new LinkedHashMap<>();

    private static AutoCommandConfig instance;

    // ── Singleton ─────────────────────────────────────────────────────────────

    public static AutoCommandConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    // ── Chargement / Sauvegarde ───────────────────────────────────────────────

    private static AutoCommandConfig load() {
        AutoCommandConfig cfg = new AutoCommandConfig();

        if (!Files.exists(CONFIG_PATH)) {
            // Première exécution → crée le fichier sans entrée
            cfg.save();
            System.out.println("[Corvin's AutoLogin] Fichier de config créé : " + CONFIG_PATH);
            return cfg;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            Map<?, ?> root = GSON.fromJson(reader, Map.class);
            // A missing or non-object "servers" field leaves the map empty rather than failing.
            if (root != null && root.get("servers") instanceof Map<?, ?> map) {
                // Every key and value is turned into text with String.valueOf, so a JSON number or
                // null value is stored as its text form, such as "null".
                map.forEach((k, v) -> cfg.servers.put(String.valueOf(k), String.valueOf(v)));
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse error the config is returned with whatever entries were read so
            // far, and the file is moved to autocommand.json.bak so the next save() can't
            // overwrite it.
            CONFIG_PATH.toFile().renameTo(CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak").toFile());
            System.err.println("[Corvin's AutoLogin] Erreur de lecture de la config : " + e.getMessage());
        }

        return cfg;
    }

    public void save() {
        try {
            // Creates the config directory if needed, so saving works even before it exists.
            Files.createDirectories(CONFIG_PATH.getParent());
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("servers", servers);
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            System.err.println("[Corvin's AutoLogin] Erreur de sauvegarde de la config : " + e.getMessage());
        }
    }

    /** Vide la config et la sauvegarde. */
    public void resetConfig() {
        servers.clear();
        save();
    }

    /** Recharge la config depuis le disque ET remplace l'instance en mémoire. */
    public static void reload() {
        // Replaces the instance, so references kept to the old one no longer see later changes.
        instance = load();
        System.out.println("[Corvin's AutoLogin] Config rechargée — "
                + instance.servers.size() + " entrée(s).");
    }

    // ── Accesseurs ────────────────────────────────────────────────────────────

    /**
     * Retourne la commande associée à l'adresse du serveur.
     * Gère le port automatique : "mc.hypixel.net:25565" cherche d'abord
     * la clé exacte, puis "mc.hypixel.net".
     */
    public String getCommand(String serverAddress) {
        if (serverAddress == null || serverAddress.isBlank()) return null;

        // 1. Clé exacte
        String cmd = servers.get(serverAddress);
        // A stored blank command normalizes to null, so a blank entry behaves like a missing one
        // and, for an exact key, also skips the port-less fallback.
        if (cmd != null) return normalize(cmd);

        // 2. Sans le numéro de port
        if (serverAddress.contains(":")) {
            // Only the text before the first ':' is tried, so "host:25565" falls back to "host";
            // an IPv6 literal would be cut at its first colon.
            cmd = servers.get(serverAddress.split(":")[0]);
            if (cmd != null) return normalize(cmd);
        }

        return null;
    }

    public void setCommand(String serverAddress, String command) {
        servers.put(serverAddress, command);
        save();
    }

    public void removeCommand(String serverAddress) {
        servers.remove(serverAddress);
        save();
    }

    public Map<String, String> getServers() {
        // Returns the live map; changes made through it are not saved until save() is called.
        return servers;
    }

    // ── Utilitaires internes ──────────────────────────────────────────────────

    /** Garantit que la commande commence par '/'. */
    private static String normalize(String cmd) {
        if (cmd == null || cmd.isBlank()) return null;
        return cmd.startsWith("/") ? cmd : "/" + cmd;
    }
}
