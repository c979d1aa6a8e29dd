/*
 * Drives a console-backed server through `run` scripts in which an operator admin places the lobby
 * and map locations, sets modes and limits, builds selections, orbs, Iso points and signs, deletes
 * maps and reloads the configuration. Each test checks both the chat replies and the arena or
 * config state behind them. The helpers `setUpArena`, `startMatch`, `goLive`, `arena` and `plugin`
 * are inherited from ServerTestBase and all work through the shared field `c`. A test that
 * restarts the server must assign `c` again, and any Arena object it fetched earlier then belongs
 * to the old server.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.Console;

/** Arena setup by an admin: locations, mode, limits, selections, orbs, Iso spots, delete, reload. */
class ArenaSetupTest extends ServerTestBase {

    /**
     * Reads the material at block coordinates in the console world, so a test can check what a
     * command placed or removed.
     */
    private Material block(int x, int y, int z) {
        return c.world().getBlockAt(x, y, z).getType();
    }

    @Test
    void mapSetUpFromTheConsoleIsAnArenaAfterReloadAndAfterARestart() {
        // Every set command stores the admin's current position, so each one is preceded by a
        // move; the .5 offsets are block centres and are asserted exactly after the restart.
        String out = run("join Admin op", "Admin move 0.5 64 0.5", "Admin /val setlobby",
                "Admin move 10.5 64 10.5", "Admin /val setwaitlobby Haven",
                "Admin move 30.5 64 0.5", "Admin /val setattackers Haven",
                "Admin move -30.5 64 0.5", "Admin /val setdefenders Haven",
                "Admin move 0.5 64 30.5", "Admin /val setplanta Haven",
                "Admin move 0.5 64 -30.5", "Admin /val setplantb Haven",
                "Admin move 20.5 64 20.5", "Admin /val setplantc Haven");
        assertTrue(out.contains("Admin: Lobby location set."), out);
        assertTrue(out.contains("Admin: Location waitlobby set for Haven."), out);
        assertTrue(out.contains("Admin: Location plantc set for Haven."), out);

        // The arena is registered under the lower-cased key "haven" although the commands spelt it
        // "Haven", so lookups in the manager map must use lower case.
        assertTrue(run("Admin /val reload").contains("Admin: Configuration reloaded."));
        assertTrue(plugin().getArenaManager().getArenas().containsKey("haven"));
        assertEquals(30.5, arena("Haven").getPlantA().getZ());

        // The server is stopped before a new Console is started from the same data directory, and
        // `c` is replaced so that later calls reach the new server.
        run("stop");
        c = Console.startFromClasspath(dir);
        Arena haven = plugin().getArenaManager().getArenas().get("haven");
        assertNotNull(haven);
        assertEquals(new Location(c.world(), 20.5, 64, 20.5), haven.getPlantC());
        // Joining puts Bob at the wait lobby set earlier (10.5 64 10.5), which shows the location
        // was read back from disk after the restart.
        run("join Bob", "Bob /val join Haven");
        assertEquals(new Location(c.world(), 10.5, 64, 10.5), c.player("Bob").getLocation());
        assertTrue(haven.getPlayers().contains(c.player("Bob").getUniqueId()));
    }

    @Test
    void modeAndLimitsAreStoredAndReadByTheArena() {
        setUpArena("Haven");
        Arena a = arena("Haven");
        // Swift mode means 5 rounds to win, and custom 7 gives 7 to win with the sides swapping at
        // round 6.
        assertTrue(run("Admin /val mode Haven swift").contains("Mode of Haven set to SWIFT."));
        assertEquals(5, a.getRoundsToWin());
        assertTrue(run("Admin /val mode Haven custom 7").contains("Mode of Haven set to CUSTOM (7 rounds)."));
        assertEquals(7, a.getRoundsToWin());
        assertEquals(6, a.getRoundToSwap());
        run("Admin /val mode Haven tdm");
        assertTrue(a.isTdm());
        // Under skirmish the arena reports 4 max players even though 8 was set afterwards, and the
        // stored 8 is reported again once ranked is chosen.
        run("Admin /val mode Haven skirmish", "Admin /val setmaxplayers Haven 8");
        assertEquals(4, a.getMaxPlayers());
        run("Admin /val mode Haven ranked");
        assertEquals("ranked", a.getMapMode());
        assertEquals(8, a.getMaxPlayers());
        // Each of the three refused mode commands leaves the mode at "ranked", as the final
        // assertion checks.
        assertTrue(run("Admin /val mode Haven custom").contains("Usage: /val mode <map> custom <rounds>"));
        assertTrue(run("Admin /val mode Haven custom 0").contains("Invalid number of rounds."));
        assertTrue(run("Admin /val mode Haven deathmatch").contains("Invalid mode. Use normal"));
        assertEquals("ranked", a.getMapMode());

        assertTrue(run("Admin /val setminplayers Haven 4").contains("Min players for Haven set to 4."));
        assertEquals(4, a.getMinPlayers());
        // A minimum of 1 is refused with the same message as a non-number, and the earlier value
        // of 4 is kept.
        assertTrue(run("Admin /val setminplayers Haven 1").contains("Please enter a valid number."));
        assertTrue(run("Admin /val setmaxplayers Haven ten").contains("Please enter a valid number."));
        assertEquals(4, a.getMinPlayers());
        assertTrue(run("Admin /val setmaxplayers Haven 6").contains("Max players for Haven set to 6."));
        assertEquals(6, a.getMaxPlayers());

        assertTrue(run("Admin /val setminheight Haven 40").contains("Min height for Haven set to 40.00."));
        assertEquals(40.0, a.getMinHeight());
        // Without a Y argument the admin's own height of 70.25 is stored, and the reply prints it
        // with two decimals.
        assertTrue(run("Admin move 0.5 70.25 0.5", "Admin /val setminheight Haven").contains("set to 70.25."));
        assertTrue(run("Admin /val setminheight Haven low").contains("Please enter a valid number."));
        assertTrue(run("Admin /val setminheight Nowhere 3").contains("Map not found."));
        assertEquals(70.25, a.getMinHeight());
    }

    @Test
    void selectionBuildsBarriersZiplinesAndDoors() {
        setUpArena("Haven");
        // A selection command sent before pos1 and pos2 exist is refused and builds nothing.
        assertTrue(run("Admin /val addbarrier Haven").contains("Set both positions first."));
        assertTrue(run("Admin move 5.5 64 5.5", "Admin /val pos1").contains("Position 1 set."));
        assertTrue(run("Admin move 7.5 65 5.5", "Admin /val pos2").contains("Position 2 set."));
        // The barrier selection spans blocks (5,64,5) to (7,65,5); its corner (7,65,5) is the
        // block checked for glass later.
        assertTrue(run("Admin /val addbarrier Haven").contains("Barrier added to Haven."));
        assertTrue(run("Admin /val addbarrier Nowhere").contains("Map not found."));
        assertTrue(run("Admin /val addzipline Haven").contains("Zipline added to Haven."));
        assertEquals(1, arena("Haven").getZiplines().size());
        // Moving pos2 to 5.5 64 8.5 makes the door span (5,64,5) to (5,64,8); iron appears at the
        // far end, and getDoorAt also finds the door from the inner block (5,64,7).
        assertTrue(run("Admin move 5.5 64 8.5", "Admin /val pos2", "Admin /val adddoor Haven 200")
                .contains("Door with 200.0 HP added to Haven."));
        assertEquals(Material.IRON_BLOCK, block(5, 64, 8));
        assertNotNull(arena("Haven").getDoorAt(c.world().getBlockAt(5, 64, 7)));

        // After a reload the arena reads them back; the barrier stands in the buy phase and drops
        // when the round goes live.
        run("Admin /val reload", "block 5 64 8 AIR");
        assertEquals(1, arena("Haven").getZiplines().size());
        startMatch("Haven", new String[] {"Bob", "Carl"}, new int[] {10, 11});
        assertEquals(GameState.BUY_PHASE, arena("Haven").getGameState());
        // The barrier stands as glass during the buy phase and is gone once goLive brings the
        // round to LIVE.
        assertEquals(Material.LIGHT_BLUE_STAINED_GLASS, block(7, 65, 5));
        assertEquals(Material.IRON_BLOCK, block(5, 64, 8));
        goLive();
        assertEquals(GameState.LIVE, arena("Haven").getGameState());
        assertEquals(Material.AIR, block(7, 65, 5));
    }

    @Test
    void ultOrbsIsoSpotsSignsAndDelete() {
        setUpArena("Haven");
        // The orb is stored in the config under the name as typed ("Haven"), while the arena
        // manager keys maps in lower case.
        assertTrue(run("Admin move 3.5 64 3.5", "Admin /val addultorb Haven").contains("Ultimate orb added to Haven."));
        assertTrue(run("Admin /val addultorb Nowhere").contains("Map not found."));
        assertEquals(1, plugin().getConfig().getList("maps.Haven.ult_orbs").size());
        assertTrue(run("Admin /val isoult Haven iso").contains("Iso ult point iso set for Haven."));
        assertTrue(run("Admin move 9.5 64 3.5", "Admin /val isoult Haven enemy").contains("Iso ult point enemy set for Haven."));
        assertTrue(run("Admin /val isoult Haven friend").contains("Invalid type. Use iso or enemy."));
        // The enemy point keeps the admin's X of 9.5 from the move just before the command.
        assertEquals(9.5, arena("Haven").getMapLocation("Haven", "enemy").getX());

        // Yaw 0 faces +z, so from 3.5 64 3.5 the admin's eye line meets block (3,65,5); the same
        // command is refused while no sign is there and succeeds once one is placed.
        assertTrue(run("Admin move 3.5 64 3.5 0 0", "Admin /val sign Haven").contains("You are not looking at a sign."));
        assertTrue(run("Admin /val sign Nowhere").contains("Map not found."));
        run("block 3 65 5 OAK_SIGN");
        assertTrue(run("Admin /val sign Haven").contains("Join sign set for Haven."));
        // The join sign is saved at the sign's block coordinates, not at the admin's position.
        assertEquals(new Location(c.world(), 3, 65, 5), plugin().getConfig().getLocation("signs.Haven"));

        // The orb spot is live at the round start.
        startMatch("Haven", new String[] {"Bob", "Carl"}, new int[] {10, 11});
        // The one configured orb spot becomes an active orb location as soon as the match starts.
        assertEquals(1, arena("Haven").activeOrbLocations.size());

        // Deleting removes both the config section and the loaded arena; a second delete and a
        // player's join then both report that nothing is found.
        assertTrue(run("Admin /val delete Haven").contains("Map Haven deleted."));
        assertNull(plugin().getConfig().get("maps.Haven"));
        assertNull(arena("Haven"));
        assertTrue(run("Admin /val delete Haven").contains("Map not found."));
        assertTrue(run("join Dan", "Dan /val join Haven").contains("Dan: Arena not found."));
    }

    @Test
    void adminCommandsRefuseOthersAndNeedTheirArguments() {
        // Eve joins without op, so every admin subcommand must refuse her.
        run("join Eve");
        String[] admin = {"setlobby", "setwaitlobby Haven", "setplanta Haven", "mode Haven swift",
                "setminplayers Haven 2", "setmaxplayers Haven 4", "setminheight Haven 3", "pos1", "pos2",
                "addbarrier Haven", "addzipline Haven", "adddoor Haven", "addultorb Haven", "isoult Haven iso",
                "sign Haven", "delete Haven", "reload", "money Eve 100", "givegun Eve vandal", "spawndummy",
                "cleardummies"};
        for (String cmd : admin) {
            // The whole output must be exactly one line, so the permission check comes before any
            // argument or selection check, and nothing else is printed.
            assertEquals("Eve: You do not have permission.\n", run("Eve /val " + cmd), cmd);
        }
        // The refused commands left no lobby, no maps and no items behind.
        assertNull(plugin().getConfig().get("lobby"));
        assertNull(plugin().getConfig().get("maps"));
        assertTrue(c.player("Eve").getInventory().isEmpty());

        run("join Admin op");
        // Pairs each bare command with its expected usage text; the mixed-case setDefenders gets a
        // usage line in that same spelling.
        String[][] usage = {{"setwaitlobby", "/val setwaitlobby <map>"}, {"setDefenders", "/val setDefenders <map>"},
                {"mode Haven", "/val mode <map> <normal/swift/ranked/custom/tdm/skirmish> [rounds]"},
                {"setminplayers Haven", "/val setminplayers <map> <amount>"},
                {"setmaxplayers Haven", "/val setmaxplayers <map> <amount>"}, {"setminheight", "/val setminheight <map> [Y]"},
                {"addbarrier", "/val addbarrier <map>"}, {"addzipline", "/val addzipline <map>"},
                {"adddoor", "/val adddoor <map> [hp]"}, {"addultorb", "/val addultorb <map>"},
                {"isoult Haven", "/val isoult <arena> <iso/enemy>"}, {"sign", "/val sign <map>"},
                {"delete", "/val delete <map>"}, {"money Eve", "/val money <player> <amount>"},
                {"join", "/val join <map>"}, {"spectate", "/val spectate <map> [player]"},
                {"team", "/val team <attackers|defenders>"}};
        for (String[] u : usage) {
            // Exact equality means a short argument list yields only the usage line and no other
            // message.
            assertEquals("Admin: Usage: " + u[1] + "\n", run("Admin /val " + u[0]), u[0]);
        }
        assertTrue(run("Admin /val teleport").contains("Admin: Unknown subcommand."));
        // The console is refused even for a command that would be allowed to an operator player.
        assertTrue(run("console val setlobby").contains("CONSOLE: Only players can use this command."));
    }
}
