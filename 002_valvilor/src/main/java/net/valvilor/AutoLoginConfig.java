package net.valvilor;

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

/**
 * Holds the mod switch and the saved login passwords. The JSON file mirrors the field names, and
 * every setter writes the whole object back to disk straight away.
 */
public class AutoLoginConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class loads. The file sits in the loader's config directory under a
     * fixed name.
     */
    private static final File CONFIG_FILE = new File(FabricLoader.getInstance().getConfigDir().toFile(), "autologin.json");
    /**
     * Lazily filled by load(). Both reload() and resetConfig() replace it, so callers should fetch
     * getInstance() again rather than keep a reference.
     */
    private static AutoLoginConfig instance;
    
    // Global mod settings
    private boolean modEnabled = true;
    
    // Funzione per ottenere l'istanza pubblica
    public static AutoLoginConfig getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }
    
    
    // Metodo statico per caricare la configurazione
    public static void load() {
        // A missing file gets a default instance and writes it out at once, so the file exists
        // after the first start. A file that exists but can't be read or parsed falls back to
        // defaults and is first moved to autologin.json.bak, so the next save() can't overwrite it.
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                instance = GSON.fromJson(reader, AutoLoginConfig.class);
                // Un file vuoto produce null
                if (instance == null) {
                    instance = new AutoLoginConfig();
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                CONFIG_FILE.renameTo(new File(CONFIG_FILE.getPath() + ".bak"));
                instance = new AutoLoginConfig();
            }
        } else {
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
    
    // Metodo per ricaricare l'istanza dal file
    public static void reload() {
        load();
    }

    // Metodo per resettare completamente la configurazione
    public void resetConfig() {
        // Only the in-memory map is emptied here. The save() call below is what empties the file.
        players = new HashMap<>();
        modEnabled = true;
        save();
    }
    
    // Metodi per la gestione dello stato del mod
    public boolean isModEnabled() {
        return modEnabled;
    }
    
    public void setModEnabled(boolean enabled) {
        this.modEnabled = enabled;
        save();
    }
    
    /**
     * Nesting is player name -> "passwords" -> server address -> password. The middle level only
     * ever uses the "passwords" key.
     */
    private Map<String, Map<String, Map<String, String>>> players = new HashMap<>();
    
    private Map<String, String> getPasswordsMap(String playerName) {
        // A file with "players": null deserializes this field as null, so it is rebuilt here
        // before use.
        if (players == null) {
            players = new HashMap<>();
        }
        
        // Reading also creates the empty containers for an unknown player. They only reach disk on
        // the next save().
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
    
    // Metodo per ottenere tutti i server salvati
    public Map<String, String> getServers(String playerName) {
        // Returns a copy, so callers can iterate or change it without touching the stored map.
        return new HashMap<>(getPasswordsMap(playerName));
    }
}
