/*
 * Keeps a single, lazily loaded auto-login configuration that Gson reads from and writes to
 * autologin.json in the Fabric config directory. It stores an on/off flag and, per player name and
 * server address, the login command to send. Each method that changes state writes the whole
 * object back to disk at once. All command lookups go through getPasswordsMap, which creates the
 * nested maps on demand.
 */
package net.valvilor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class AutoLoginConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File(FabricLoader.getInstance().getConfigDir().toFile(), "autologin.json");
    private static AutoLoginConfig instance;

    private boolean modEnabled = true;
    // player name -> section ("passwords") -> server ip -> login command
    private Map<String, Map<String, Map<String, String>>> players = new HashMap<>();

    public AutoLoginConfig() {
        if (players == null) {
            players = new HashMap<>();
        }
    }

    public static AutoLoginConfig getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    public static void load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                // Gson returns null for an empty file, which the check below replaces with
                // defaults.
                instance = GSON.fromJson(reader, AutoLoginConfig.class);
                if (instance == null) {
                    instance = new AutoLoginConfig();
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                // Moved aside, so the next save() can't overwrite what the unreadable file held.
                CONFIG_FILE.renameTo(new File(CONFIG_FILE.getPath() + ".bak"));
                instance = new AutoLoginConfig();
            }
        } else {
            // On first run, defaults are written so that a file exists to edit.
            instance = new AutoLoginConfig();
            instance.save();
        }
    }

    public void save() {
        try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
            GSON.toJson(this, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the singleton, so any references kept to the previous instance no longer see new
     * changes.
     */
    public static void reload() {
        load();
    }

    public void resetConfig() {
        this.players = new HashMap<>();
        this.modEnabled = true;
        save();
    }

    public boolean isModEnabled() {
        return modEnabled;
    }

    public void setModEnabled(boolean enabled) {
        this.modEnabled = enabled;
        save();
    }

    private Map<String, String> getPasswordsMap(String playerName) {
        // A file containing "players": null makes Gson set this field to null, overriding the
        // initializer.
        if (players == null) {
            players = new HashMap<>();
        }
        // Even lookups create entries here. For example, getCommand("Bob", ip) adds an empty "Bob"
        // -> "passwords" map, which the next save writes out.
        Map<String, Map<String, String>> playerContainer = players.computeIfAbsent(playerName, k -> new HashMap<>());
        return playerContainer.computeIfAbsent("passwords", k -> new HashMap<>());
    }

    public String getCommand(String playerName, String ip) {
        return getPasswordsMap(playerName).get(ip);
    }

    public void setCommand(String playerName, String ip, String command) {
        getPasswordsMap(playerName).put(ip, command);
        save();
    }

    public void removeCommand(String playerName, String ip) {
        getPasswordsMap(playerName).remove(ip);
        save();
    }

    public Map<String, String> getServers(String playerName) {
        // Returns a copy, so changes by callers skip this config and its save.
        return new HashMap<>(getPasswordsMap(playerName));
    }
}
