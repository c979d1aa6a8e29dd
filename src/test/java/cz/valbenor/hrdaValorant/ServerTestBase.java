/*
 * Gives every game test a fresh server with the plugin loaded on a temporary folder, and helpers
 * that drive it through console lines. Before each test a server starts on a new folder; after it
 * the server stops unless the test already stopped it. setUpArena builds a playable arena as an
 * admin, startMatch and enter bring players in and pick agents, and goLive, kill and shoot advance
 * the round. The remaining helpers read back team, weapon and VP state for assertions.
 */
package cz.valbenor.hrdaValorant;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the stand-in server with the plugin on a temporary folder. Tests drive it with the
 * console's verbs, as an admin and players would.
 */
abstract class ServerTestBase {

    /**
     * JUnit gives each test an empty folder, so config, messages and player data never carry over
     * between tests.
     */
    @TempDir
    File dir;
    /**
     * Reassigned by tests that restart the server on the same folder.
     */
    Console c;

    /** Stand-in plugins to leave out of the server; none by default. */
    String[] without() {
        return new String[0];
    }

    @BeforeEach
    void startServer() {
        // Subclasses override without() to start the server lacking some of the other plugins.
        c = Console.startFromClasspath(dir, without());
    }

    @AfterEach
    void stopServer() {
        // Tests that stop the server themselves must not be stopped a second time.
        if (!c.isStopped()) c.run("stop");
    }

    /** Runs the lines one by one and returns all that they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // The lines run in order, and each one finishes before the next starts.
        for (String line : lines) out.append(c.run(line));
        return out.toString();
    }

    HrdaValorant plugin() {
        return (HrdaValorant) c.plugin();
    }

    Arena arena(String map) {
        return plugin().getArenaManager().getArena(map);
    }

    /**
     * An admin sets up MAP: the main lobby at the spawn, the wait lobby, both team spawns 60
     * blocks apart, plant sites A and B, two players to start and a 3 s lobby countdown; then
     * /val reload. The admin stays online, outside the arena.
     */
    void setUpArena(String map) {
        // The attacker spawn at x 30.5 and the defender spawn at x -30.5 lie 60 blocks apart and
        // face each other with yaw 90 and -90. Sites A and B lie 30 blocks north and south of the
        // centre.
        run("join Admin op", "Admin move 0.5 64 0.5", "Admin /val setlobby",
                "Admin move 10.5 64 10.5", "Admin /val setwaitlobby " + map,
                "Admin move 30.5 64 0.5 90 0", "Admin /val setattackers " + map,
                "Admin move -30.5 64 0.5 -90 0", "Admin /val setdefenders " + map,
                "Admin move 0.5 64 30.5", "Admin /val setplanta " + map,
                "Admin move 0.5 64 -30.5", "Admin /val setplantb " + map,
                "Admin /val setminplayers " + map + " 2");
        // No command sets the countdown, so it is written into the config and saved before the
        // reload reads it back.
        plugin().getConfig().set("maps." + map + ".lobby_countdown", 3);
        plugin().saveConfig();
        // The admin returns to the main lobby so he stays outside the arena and its spawns.
        run("Admin /val reload", "Admin move 0.5 64 0.5");
    }

    /**
     * The players join MAP and each picks the agent at the given picker slot (agents[i] for
     * players[i]); then the lobby countdown runs out and the match is in its buy phase.
     */
    void startMatch(String map, String[] players, int[] agentSlots) {
        for (int i = 0; i < players.length; i++) {
            // Player i takes picker slot agentSlots[i]; the arrays must be the same length.
            run("join " + players[i], players[i] + " /val join " + map, players[i] + " /val agent", players[i] + " click " + agentSlots[i]);
        }
        // 80 ticks let the 3 s lobby countdown from setUpArena run out.
        run("tick 80");
    }

    /** Waits out the buy phase: the round is LIVE afterwards. */
    void goLive() {
        // 640 ticks outlast the buy phase, so the round is live afterwards.
        run("tick 640");
    }

    /** The players join ascent one after another and pick agents (JETT, PHOENIX, RAZE, ...); no tick passes. */
    void enter(String... names) {
        // Slots rise from 10, so the first player takes slot 10, the next 11, and so on.
        for (int i = 0; i < names.length; i++) run(names[i] + " /val join ascent", names[i] + " /val agent", names[i] + " click " + (10 + i));
    }

    /** Three knife hits (9 each) take a full-health player out. */
    String kill(String killer, String victim) {
        // Slot 2 is the knife; 3 × 9 = 27 damage exceeds a full 20 health.
        return run(killer + " hold 2", killer + " hit " + victim, killer + " hit " + victim, killer + " hit " + victim);
    }

    String team(String name) {
        return arena("ascent").getTeam(c.player(name));
    }

    String weapon(String name, int slot) {
        ItemStack item = c.player(name).getInventory().getItem(slot);
        WeaponManager.ValorantWeapon w = plugin().getWeaponManager().getWeapon(item);
        // Null when the item in the slot is not a weapon the plugin knows.
        return w == null ? null : w.id();
    }

    int vp(String name) {
        return plugin().getArenaManager().getVP(c.player(name));
    }

    /** KILLER steps 3 blocks east of VICTIM, looks west at her head and fires the held sidearm twice. */
    String shoot(String killer, String victim) {
        // The victim's spot is read first, so the killer ends up exactly 3 blocks east of her on
        // the x axis, facing west with yaw 90.
        Location v = c.player(victim).getLocation();
        // The wait between the two shots lets the sidearm fire a second time.
        return run(killer + " move " + (v.getX() + 3) + " 64 " + v.getZ() + " 90 0", killer + " hold 1",
                killer + " right", "wait 0.2", killer + " right");
    }
}
