/*
 * Each test starts a fresh client in its own temporary game directory, with System.out captured,
 * and feeds it lines through the consumer that Main.start returns. Those lines are either chat
 * commands such as /autologin ... or control lines (join, leave, tick, tab) that the client acts
 * on. The test then checks the printed replies and the JSON that the mod wrote. start must
 * redirect the console before the client prints anything, and restoreConsole puts the real stream
 * back afterwards.
 */
package net.valvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the mod through the stand-in client, which loads it from fabric.mod.json with its mixin, as a user
 * would type the lines, and reads what the client printed and what is in config/autologin.json.
 */
class AutoLoginModTest {
    /**
     * Reply expected when a password command names no address and no server has been joined.
     */
    private static final String NO_SERVER = "Not on a server: give the server address.";

    /**
     * JUnit creates and deletes this directory for each test, so every test begins with no config
     * file of its own.
     */
    @TempDir
    Path gameDir;

    /**
     * type() resets this buffer, but two tests read it directly so that the chat box lines stay in
     * view.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private Consumer<String> client;

    @BeforeEach
    void start() throws Exception {
        // The real stream is kept so that restoreConsole can put it back; otherwise later output
        // would go to a dead buffer.
        console = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The mod is loaded here, which is why startCreatesEnabledConfig finds the file without
        // typing anything.
        client = Main.start("--username", "Steve", "--gameDir", gameDir.toString());
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(console);
    }

    // Types the lines and returns what the client printed, less the chat box lines.
    private List<String> type(String... lines) {
        // Dropping earlier output, start-up text included, lets each call see only the replies to
        // its own lines.
        out.reset();
        for (String line : lines) {
            client.accept(line);
        }
        return out.toString(StandardCharsets.UTF_8).lines().filter(line -> !line.startsWith("[chat box] ")).toList();
    }

    private Path configFile() {
        return gameDir.resolve("config/autologin.json");
    }

    private JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    private JsonObject storedPasswords() throws IOException {
        // Steve is the --username passed at start, so commands with no player name write under
        // that key.
        return config().getAsJsonObject("players").getAsJsonObject("Steve").getAsJsonObject("passwords");
    }

    @Test
    void startCreatesEnabledConfig() throws IOException {
        assertTrue(config().get("modEnabled").getAsBoolean());
    }

    @Test
    void toggleSwitchesOffThenOnAndLogsIn() throws IOException {
        type("join play.example.net", "/autologin password set hunter2");
        assertEquals(List.of("Auto-login disabled."), type("/autologin toggle"));
        assertFalse(config().get("modEnabled").getAsBoolean());
        // Switching back on while joined to a server that has a password sends /login at once,
        // with no tick wait.
        assertEquals(List.of("Auto-login enabled.", "[server] /login hunter2"), type("/autologin toggle"));
        assertTrue(config().get("modEnabled").getAsBoolean());
    }

    @Test
    void reloadSeesHandEdit() throws IOException {
        Files.writeString(configFile(), "{\"modEnabled\": true, \"players\": {\"Steve\": {\"passwords\": {\"a.net\": \"edited\"}}}}");
        // The file was edited by hand, but the mod keeps what it had loaded until a reload.
        assertEquals(List.of("No password stored for a.net."), type("/autologin password get a.net"));
        assertEquals(List.of("Auto-login config reloaded.", "Password for a.net: edited"),
                type("/autologin reload", "/autologin password get a.net"));
        // This JSON is cut off. After the reload, get still answers, with no password instead of
        // the old one.
        Files.writeString(configFile(), "{\"modEnabled\": true, \"players\": {");
        assertEquals(List.of("Auto-login config reloaded.", "No password stored for a.net."),
                type("/autologin reload", "/autologin password get a.net"));
    }

    @Test
    void resetAsksFirstThenErases() throws IOException {
        type("join a.net", "/autologin password set hunter2");
        assertEquals(List.of("This erases every stored password. Run /autologin reset again within 15 seconds to confirm."),
                type("/autologin reset"));
        // The first reset only asks, so the password is still on disk.
        assertEquals("hunter2", storedPasswords().get("a.net").getAsString());
        assertEquals(List.of("Every stored password was erased."), type("/autologin reset"));
        assertEquals(0, config().getAsJsonObject("players").size());
    }

    @Test
    void passwordSetStoresForCurrentServerOrAddress() throws IOException {
        type("join a.net");
        // The string argument accepts a quoted password with a space, and the final word gives the
        // address.
        assertEquals(List.of("Password saved for a.net.", "Password saved for b.net."),
                type("/autologin password set one", "/autologin password set \"two words\" b.net"));
        assertEquals("one", storedPasswords().get("a.net").getAsString());
        assertEquals("two words", storedPasswords().get("b.net").getAsString());
    }

    @Test
    void passwordGetShowsStoredOrNone() {
        // A password can be stored for an address before joining; get with no address then uses
        // the joined server.
        type("/autologin password set hunter2 a.net", "join a.net");
        assertEquals(List.of("Password for a.net: hunter2", "No password stored for b.net."),
                type("/autologin password get", "/autologin password get b.net"));
    }

    @Test
    void passwordListAsksThenConfirmListsServers() {
        type("join a.net", "/autologin password set hunter2", "/autologin password set pw2 b.net");
        assertEquals(List.of("Show the stored passwords of Steve? Type /autologin password list confirm within 15 seconds."),
                type("/autologin password list"));
        List<String> listed = type("/autologin password list confirm");
        assertEquals("Stored passwords of Steve:", listed.get(0));
        // Compared as a set because the test does not fix the order in which servers are listed.
        assertEquals(Set.of("a.net: hunter2", "b.net: pw2"), Set.copyOf(listed.subList(1, listed.size())));
        assertEquals(List.of("Show the stored passwords of Alex? Type /autologin password list confirm within 15 seconds.",
                "No passwords stored for Alex."), type("/autologin password list Alex", "/autologin password list confirm"));
    }

    @Test
    void passwordRemoveRemovesOrSaysNone() throws IOException {
        type("/autologin password set hunter2 a.net");
        assertEquals(List.of("Password removed for a.net.", "No password stored for a.net."),
                type("/autologin password remove a.net", "/autologin password remove a.net"));
        assertFalse(storedPasswords().has("a.net"));
    }

    @Test
    void autoLoginSendsOnceTenTicksAfterJoin() {
        // Trace: 10 ticks after the join print nothing, the 11th sends the login, and 20 more send
        // nothing, so it is sent once.
        type("/autologin password set hunter2 a.net", "join a.net");
        assertEquals(List.of(), type("tick 10"));
        assertEquals(List.of("[server] /login hunter2"), type("tick"));
        assertEquals(List.of(), type("tick 20"));
    }

    @Test
    void chatMaskingHidesPasswordForOneFrame() {
        type("join a.net", "/login abc");
        // Read directly so the chat box lines remain: the box shows *** while the server gets abc.
        assertEquals(List.of("[chat box] /login ***", "[server] /login abc"), out.toString(StandardCharsets.UTF_8).lines().toList());
    }

    @Test
    void noServerAndNoRequestGiveTheirTexts() {
        assertEquals(List.of(NO_SERVER, NO_SERVER, NO_SERVER, "No list request to confirm, or it has expired."),
                type("/autologin password set hunter2", "/autologin password get", "/autologin password remove",
                        "/autologin password list confirm"));
    }

    @Test
    void autoLoginSkipsWhenOffAndWithinCooldown() {
        type("/autologin password set one a.net", "/autologin password set two b.net", "/autologin toggle");
        // While toggled off, joining and waiting past the 10-tick delay sends nothing.
        assertEquals(List.of(), type("join a.net", "tick 11", "leave"));
        type("/autologin toggle");
        assertEquals(List.of("[server] /login one"), type("join a.net", "tick 11", "leave", "join a.net", "tick 11", "leave"));
        assertEquals(List.of("[server] /login two"), type("join b.net", "tick 11"));
    }

    @Test
    void maskingCoversLoginStyleCommandsOnly() {
        type("/l abc", "/register abc def", "/changepassword old new", "/loginx abc");
        // "abc def" and "old new" are each 7 characters, so each becomes 7 stars. /loginx does not
        // match as a command name.
        assertEquals(List.of("[chat box] /l ***", "[chat box] /register *******", "[chat box] /changepassword *******",
                "[chat box] /loginx abc"), out.toString(StandardCharsets.UTF_8).lines().toList());
    }

    @Test
    void tabSuggestsConfigNamesElseOnlinePlayers() throws IOException {
        type("join a.net Alex Bob");
        // With no player names in the config, the suggestions are Steve, then Alex and Bob from
        // the join line.
        assertEquals(List.of("[tab] Steve Alex Bob"), type("tab /autologin password list "));
        Files.writeString(configFile(), "{\"modEnabled\": true, \"players\": {\"Carol\": {\"passwords\": {}}}}");
        // No reload was typed, yet Carol appears, so completion reads the file as it is now,
        // unlike password get.
        assertEquals(List.of("[tab] Carol"), type("tab /autologin password list "));
    }
}
