/*
 * Covers the features other plugins see: the ranked leaderboard hologram (read with "holo"), the
 * placeholders (read with "papi") and the ValorantAPI service (driven with "api" for start, free,
 * win, stop and cancel). Matches are started by the API and ended with the inherited shoot helper,
 * and ticks are advanced to reach the match end and the return to LOBBY. Restarts replace the
 * shared `c`, so hologram and RR state must come back from disk.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.Console;

/** The leaderboard hologram, the placeholders and the ValorantAPI service another plugin uses. */
class IntegrationsTest extends ServerTestBase {

    /**
     * Every supported placeholder in one string, plus one unknown, which the expected output shows
     * left untouched.
     */
    static final String ALL = "%valorant_rank% %valorant_rr% %valorant_vp% %valorant_arena% %valorant_agent% %valorant_credits% "
            + "%valorant_team% %valorant_map% %valorant_ult_points% %valorant_kills% %valorant_deaths% %valorant_state% "
            + "%valorant_ammo_primary% %valorant_reserve_primary% %valorant_ammo_secondary% %valorant_reserve_secondary% "
            + "%valorant_kd% %valorant_ult_points_required% %valorant_mode% %valorant_spike_planted% %valorant_nope%";

    @Test
    void leaderboardHologramShowsTopRrAndTimerRedrawsIt() {
        setUpArena("ascent");
        run("Admin /val mode ascent ranked", "Admin move 5.5 64 5.5");
        // The hologram is placed at the admin's position, and with no ranked results it shows only
        // the header and "No ranked players yet.".
        assertTrue(run("Admin /val setleaderboard").contains("Admin: Leaderboard location set."));
        String holo = run("holo");
        assertTrue(holo.contains("[holo] val_leaderboard @ world 5.50 64.00 5.50"), holo);
        assertTrue(holo.contains("[holo]   RANKED LEADERBOARD\n[holo]   \n[holo]   No ranked players yet."), holo);

        // A one-round ranked match: the winner gains 25 RR, the loser's 15 are floored at 0.
        run("join Bob", "join Ann", "api start ascent Bob Ann roundsToWin=1 team1Attacks=true", "tick 80");
        goLive();
        shoot("Bob", "Ann");
        run("tick 105");
        assertEquals(25, plugin().getArenaManager().getRR(c.player("Bob")));
        assertTrue(run("holo").contains("No ranked players yet."));

        // The timer redraws it every 12000 ticks from the start.
        String out = run("tick 12000");
        assertTrue(out.contains("Leaderboard refreshed: 2 players"), out);
        holo = run("holo");
        assertTrue(holo.contains("[holo]   #1 Bob - 25 RR\n[holo]   #2 Ann - 0 RR"), holo);

        // After a restart the saved location is drawn again at once, with the offline players' names.
        run("stop");
        // After a restart the saved location is drawn again straight away, with the RR read back.
        c = Console.startFromClasspath(dir);
        holo = run("holo");
        assertTrue(holo.contains("[holo] val_leaderboard @ world 5.50 64.00 5.50"), holo);
        assertTrue(holo.contains("#1 Bob - 25 RR"), holo);

        run("stop");
        // When the console is started this way, setleaderboard reports that DecentHolograms is not
        // installed.
        c = Console.startFromClasspath(dir, "DecentHolograms");
        assertTrue(run("join Admin op", "Admin /val setleaderboard").contains("Admin: DecentHolograms is not installed."));
    }

    @Test
    void placeholdersInAndOutOfGame() {
        setUpArena("ascent");
        run("console val addvp Admin 40");
        // Outside a game Admin shows 40 VP, while arena, agent, map and mode are None, team NONE,
        // state MAIN_LOBBY, kd 0.00 and 7 ult points required.
        assertEquals("[papi] [Iron] 0 40 None None 0 NONE None 0 0 0 MAIN_LOBBY 0 0 0 0 0.00 7 None No %valorant_nope%\n",
                run("papi Admin " + ALL));

        startMatch("ascent", new String[]{"Bob", "Ann"}, new int[]{10, 11});
        String team = arena("ascent").getTeam(c.player("Bob")).toUpperCase();
        // In the buy phase Bob shows Jett, 800 credits, his team in upper case, 12 / 36 for the
        // secondary, 6 ult points required and mode Normal.
        assertEquals("[papi] [Iron] 0 0 ascent JETT 800 " + team + " ascent 0. 0 0 BUY_PHASE 0 0 12 36 0 6 Normal No %valorant_nope%\n",
                run("papi Bob " + ALL));

        goLive();
        shoot("Bob", "Ann");
        // After Bob's kill: 1 kill, 0 deaths, kd 1, 10 rounds left in the classic and the state
        // ROUND_END.
        assertEquals("[papi] 1 0 1 10 ROUND_END\n", run("papi Bob %valorant_kills% %valorant_deaths% %valorant_kd% %valorant_ammo_secondary% %valorant_state%"));
        assertEquals("[papi] 0 1\n", run("papi Ann %valorant_kills% %valorant_deaths%"));

        run("quit Ann");
        // An offline player's placeholder resolves to an empty string.
        assertEquals("[papi] \n", run("papi Ann %valorant_vp%"));
    }

    @Test
    void apiStartsReservedMatchAndReportsResult() {
        setUpArena("ascent");
        run("join Bob", "join Ann", "join Cid");
        assertTrue(run("api free").contains("[api] free arenas: [ascent]"));
        // Starting the match reserves the arena: it leaves the free list and refuses a normal
        // join.
        assertTrue(run("api start ascent Bob Ann roundsToWin=1 team1Attacks=true rewards=false").contains("[api] startMatch(ascent) = true"));
        assertTrue(run("api free").contains("[api] free arenas: []"));
        assertTrue(run("Cid /val join ascent").contains("Cid: This arena is reserved for an event."));

        run("tick 80");
        assertEquals("attackers", arena("ascent").getTeam(c.player("Bob")));
        assertEquals("defenders", arena("ascent").getTeam(c.player("Ann")));
        goLive();
        shoot("Bob", "Ann");
        String out = run("tick 105");
        // The end report lists winners and losers by name with score 1 to 0 and flags the match as
        // custom.
        assertTrue(out.contains("[api] match end: arenaName=ascent isDraw=false winners=[Bob] losers=[Ann] winScore=1 loseScore=0 isCustomMatch=true"), out);
        // rewards=false suppresses the VP payout and its message.
        assertEquals(0, vp("Bob")); // rewards=false
        assertFalse(out.contains("VP (total"), out);

        // Afterwards the arena is free and open to anyone again.
        run("tick 100");
        assertEquals(GameState.LOBBY, arena("ascent").getGameState());
        assertTrue(run("api free").contains("[api] free arenas: [ascent]"));
        run("Cid /val join ascent");
        assertTrue(arena("ascent").getPlayers().contains(c.player("Cid").getUniqueId()));
    }

    @Test
    void apiRefusalsStopCancelAndForceWin() {
        setUpArena("ascent");
        run("join Bob", "join Ann");
        // A start is refused for an unknown arena and for an offline player, and the refused start
        // adds no players.
        assertTrue(run("api start nowhere Bob Ann null").contains("startMatch(nowhere) = false"));
        assertTrue(run("api start ascent Bob Zed null").contains("startMatch(ascent) = false")); // Zed is offline
        assertTrue(arena("ascent").getPlayers().isEmpty());

        // A spectator of the match is sent back with the players and gets their items again.
        run("join Sam");
        c.player("Sam").getInventory().setItem(5, new ItemStack(Material.ARROW, 3));
        // team1Attacks=false puts Bob on defence, so forcing a DEFENDERS win makes him the winner
        // at 0 to 0.
        run("Sam /val spectate ascent", "api start ascent Bob Ann team1Attacks=false", "tick 80");
        // A second start on an arena already in a match is refused.
        assertTrue(run("api start ascent Bob Ann null").contains("startMatch(ascent) = false")); // busy
        String out = run("api win ascent DEFENDERS");
        assertTrue(out.contains("[api] match end: arenaName=ascent isDraw=false winners=[Bob] losers=[Ann] winScore=0 loseScore=0 isCustomMatch=true"), out);
        // Rewards are on by default: the winner gains 120 VP and the loser 50.
        assertTrue(out.contains("Bob: +120 VP (total: 120 VP)"), out);
        assertTrue(out.contains("Ann: +50 VP (total: 50 VP)"), out);
        run("tick 100");
        assertEquals(GameState.LOBBY, arena("ascent").getGameState());
        assertTrue(arena("ascent").getSpectators().isEmpty());
        // The spectator leaves with the players and gets back the 3 arrows held before spectating.
        assertEquals(3, c.player("Sam").getInventory().getItem(5).getAmount());

        // stop and cancel end the match without a result.
        run("api start ascent Bob Ann null", "tick 80");
        // stop resets the arena without a match-end report.
        out = run("api stop ascent");
        assertTrue(out.contains("Bob: The arena has been reset."), out);
        assertFalse(out.contains("[api] match end"), out);
        assertTrue(arena("ascent").getPlayers().isEmpty());

        // Bob, spectating when the match calls him in, gets the items from before spectating back.
        c.player("Bob").getInventory().setItem(5, new ItemStack(Material.ARROW, 2));
        // Bob is spectating when the match calls him in, and cancel gives back the 2 arrows held
        // before he spectated.
        run("Bob /val spectate ascent", "api start ascent Bob Ann null", "tick 80");
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
        out = run("api cancel ascent");
        assertEquals(2, c.player("Bob").getInventory().getItem(5).getAmount());
        assertTrue(out.contains("Bob [title]: MATCH TERMINATED"), out);
        assertFalse(out.contains("[api] match end"), out);
        // Cancel returns the arena to LOBBY at once and frees it, again with no match-end report.
        assertEquals(GameState.LOBBY, arena("ascent").getGameState());
        assertTrue(run("api free").contains("[api] free arenas: [ascent]"));

        // Unknown arenas are ignored.
        out = run("api stop nowhere", "api cancel nowhere", "api win nowhere ATTACKERS");
        // stop, cancel and win on unknown arenas print no error.
        assertFalse(out.contains("error"), out);
    }
}
