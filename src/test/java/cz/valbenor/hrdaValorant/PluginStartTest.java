/*
 * Checks the plugin's life in the server: enabling writes its default files and registers its
 * commands, its API service and its placeholder, and stopping disables it without errors. It also
 * checks the message lookup, from its fallback for a missing key to picking up an edited
 * messages.yml after /val reload.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;

/** The plugin's start and stop in the server, and its language file. */
class PluginStartTest extends ServerTestBase {

    @Test
    void enablesWiresItsPartsAndDisables() {
        File data = plugin().getDataFolder();
        // All three default files must be written into the data folder on enable, before any
        // command runs.
        for (String file : new String[] {"config.yml", "guns.yml", "messages.yml"}) {
            assertTrue(new File(data, file).isFile(), file);
        }
        run("join Admin op");
        assertTrue(run("Admin /val").contains("VALORANT COMMANDS"));
        assertTrue(run("Admin /party list").contains("not in a party"));
        assertNotNull(Bukkit.getServicesManager().getRegistration(HrdaValorant.ValorantAPI.class).getProvider());
        // A player who has never played a match reads 0 through the rr placeholder.
        assertEquals("0", PlaceholderAPI.setPlaceholders(c.player("Admin"), "%valorant_rr%"));

        String out = run("stop");
        assertTrue(out.contains("shutting down"), out);
        // Any stack trace printed during shutdown would contain Exception and fail the test.
        assertFalse(out.contains("Exception"), out);
        assertFalse(plugin().isEnabled());
    }

    @Test
    void messagesFillPlaceholdersAndFollowTheEditedFile() throws Exception {
        run("join Bob");
        assertTrue(run("Bob /val rank").contains("Rating: 0 RR"));
        // An unknown key is not an error: it returns this red fallback text naming the key.
        assertEquals("§cMissing message: no.such.key", plugin().getLanguageManager().getMessage("no.such.key"));
        assertTrue(run("Bob /val join nosuchmap").contains("Arena not found."));

        Path file = plugin().getDataFolder().toPath().resolve("messages.yml");
        // The file stores colour codes with ampersands, and the replaced text must match the
        // quoted YAML value exactly for the edit to take.
        Files.writeString(file, Files.readString(file).replace("'&cArena not found.'", "'&cNo map by that name.'"));
        run("join Admin op", "Admin /val reload");
        assertTrue(run("Bob /val join nosuchmap").contains("No map by that name."));
    }
}
