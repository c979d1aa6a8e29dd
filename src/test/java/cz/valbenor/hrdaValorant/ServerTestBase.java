package cz.valbenor.hrdaValorant;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Starts the stand-in server with the plugin on a temporary folder. Tests drive it with the
 * console's verbs, as an admin and players would.
 */
abstract class ServerTestBase {

    @TempDir
    File dir;
    Console c;

    /** Stand-in plugins to leave out of the server; none by default. */
    String[] without() {
        return new String[0];
    }

    @BeforeEach
    void startServer() {
        c = Console.startFromClasspath(dir, without());
    }

    @AfterEach
    void stopServer() {
        if (!c.isStopped()) c.run("stop");
    }

    /** Runs the lines one by one and returns all that they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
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
        run("join Admin op", "Admin move 0.5 64 0.5", "Admin /val setlobby",
                "Admin move 10.5 64 10.5", "Admin /val setwaitlobby " + map,
                "Admin move 30.5 64 0.5 90 0", "Admin /val setattackers " + map,
                "Admin move -30.5 64 0.5 -90 0", "Admin /val setdefenders " + map,
                "Admin move 0.5 64 30.5", "Admin /val setplanta " + map,
                "Admin move 0.5 64 -30.5", "Admin /val setplantb " + map,
                "Admin /val setminplayers " + map + " 2");
        plugin().getConfig().set("maps." + map + ".lobby_countdown", 3);
        plugin().saveConfig();
        run("Admin /val reload", "Admin move 0.5 64 0.5");
    }

    /**
     * The players join MAP and each picks the agent at the given picker slot (agents[i] for
     * players[i]); then the lobby countdown runs out and the match is in its buy phase.
     */
    void startMatch(String map, String[] players, int[] agentSlots) {
        for (int i = 0; i < players.length; i++) {
            run("join " + players[i], players[i] + " /val join " + map, players[i] + " /val agent", players[i] + " click " + agentSlots[i]);
        }
        run("tick 80");
    }

    /** Waits out the buy phase: the round is LIVE afterwards. */
    void goLive() {
        run("tick 640");
    }
}
