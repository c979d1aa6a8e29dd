/*
 * Tests play whole matches on one arena. Each goes from the lobby countdown through buy phase,
 * live round, round end and ending, then back to the lobby, driven by tick commands and kills.
 * Outputs from run and kill are joined chat, title, bossbar and api lines and are checked by
 * substring. The tick counts the tests rely on are 80 from the countdown to the buy phase, 640
 * from the buy phase to LIVE, and 100 from a round end to the next round or from ENDING to LOBBY.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** A match from the lobby countdown to the results, its round ends, surrender and the match-end cleanup. */
class MatchFlowTest extends ServerTestBase {

    @Test
    void normalMatchRunsFromCountdownThroughSwapToResultsAndLobby() {
        setUpArena("ascent");
        // pos1 and pos2 mark a barrier column at x 20, from z 5.5 to -4.5, that addbarrier ties to
        // the arena. "custom 2" means two round wins end the match, with the swap after round 1,
        // as custom 7 gives a swap round of 6 in ModesTest. Bob's vandal is given before the match
        // so its return can be checked at the end, and the Bob and Cid party shapes the teams.
        run("Admin move 20.5 64 5.5", "Admin /val pos1", "Admin move 20.5 65 -4.5", "Admin /val pos2", "Admin /val addbarrier ascent",
                "Admin move 0.5 64 0.5", "Admin /val mode ascent custom 2", "api free",
                "join Bob", "join Cid", "join Dan", "join Eve", "console val givegun Bob vandal",
                "Bob /party create", "Bob /party invite Cid", "Cid /party accept");
        enter("Bob", "Cid", "Dan", "Eve");
        String out = run("tick 80");
        assertTrue(out.contains("Bob: The match starts in 3s."), out);
        Arena a = arena("ascent");
        assertEquals(GameState.BUY_PHASE, a.getGameState());
        // The party stays together; the two solo players make up the other side.
        String side = team("Bob");
        assertEquals(side, team("Cid"));
        assertEquals(team("Dan"), team("Eve"));
        assertNotEquals(side, team("Dan"));

        Player bob = c.player("Bob");
        assertEquals("classic", weapon("Bob", 1));
        assertEquals(Material.IRON_SWORD, bob.getInventory().getItem(2).getType());
        assertEquals(Material.EMERALD, bob.getInventory().getItem(8).getType());
        assertEquals(Material.LEATHER_HELMET, bob.getInventory().getHelmet().getType());
        // peek checks that each holder of tinted glass is an attacker before count, so the test
        // needs exactly one holder and that holder must attack.
        assertEquals(1, Stream.of("Bob", "Cid", "Dan", "Eve").filter(n -> c.player(n).getInventory().contains(Material.TINTED_GLASS)).peek(n -> assertEquals("attackers", team(n))).count());
        // During the buy phase the barrier shows as glass at 20, 65, 0, and at LIVE it turns to
        // air.
        assertEquals(Material.LIGHT_BLUE_STAINED_GLASS, c.world().getBlockAt(20, 65, 0).getType());
        String show = run("show Bob");
        // Each player starts with 800 credits and a round clock that starts at two minutes and
        // something.
        assertTrue(show.contains("Credits: 800") && show.contains("bossbar \"Round time: 2:"), show);

        out = run("tick 640");
        assertTrue(out.contains("Bob: FIGHT!"), out);
        assertEquals(GameState.LIVE, a.getGameState());
        assertEquals(Material.AIR, c.world().getBlockAt(20, 65, 0).getType());

        kill("Bob", "Dan");
        out = kill("Bob", "Eve");
        assertTrue(out.contains("Eve: " + side.toUpperCase() + " won the round!"), out);
        // Bob has 800 at the start plus 200 for each of two kills plus 3000 for the round win,
        // which makes 4200. Dan, on the losing side, has 800 + 2100 = 2900.
        assertEquals(800 + 2 * 200 + 3000, a.getBalance(bob));
        assertEquals(800 + 2100, a.getBalance(c.player("Dan")));

        out = run("tick 100");
        assertTrue(out.contains("Bob: Switching sides!"), out);
        String swapped = team("Bob");
        assertNotEquals(side, swapped);
        // The side swap puts every balance back to 800.
        assertEquals(800, a.getBalance(bob));
        // The score follows each team onto its new side: if Bob's winning team now defends, the 1
        // shows under DEF.
        assertTrue(run("show Bob").contains(swapped.equals("defenders") ? "ATK 0 - 1 DEF" : "ATK 1 - 0 DEF"));

        run("tick 640");
        kill("Bob", "Dan");
        out = kill("Bob", "Eve") + run("tick 100");
        // The winner is named by the side held at the end of the match.
        assertTrue(out.contains("Dan: The match is over! Winner: " + swapped.toUpperCase()), out);
        // Bob has four kills over two rounds and Dan died in both.
        assertTrue(out.contains("Dan: Bob - 4 kills / 0 deaths") && out.contains("Dan: Dan - 0 kills / 2 deaths"), out);
        // A normal win is worth 120 VP and a loss 50 VP.
        assertTrue(out.contains("Bob: +120 VP (total: 120 VP)") && out.contains("Dan: +50 VP (total: 50 VP)"), out);
        assertTrue(out.contains("Cid [title]: VICTORY") && out.contains("Eve [title]: DEFEAT"), out);
        assertTrue(out.contains("[api] match end: arenaName=ascent isDraw=false") && out.contains("winScore=2 loseScore=0 isCustomMatch=false"), out);
        // ENDING lasts another 100 ticks before the arena is back in LOBBY.
        assertEquals(GameState.ENDING, a.getGameState());

        run("tick 100");
        assertEquals(GameState.LOBBY, a.getGameState());
        assertTrue(a.getPlayers().isEmpty());
        // After the match Bob has his vandal again in slot 0, is in ADVENTURE and is back at the
        // spawn z of 0.5.
        assertEquals("vandal", weapon("Bob", 0));
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        assertEquals(0.5, bob.getLocation().getZ());
    }

    @Test
    void aRoundThatRunsOutOfTimeGoesToTheDefenders() {
        setUpArena("ascent");
        startMatch("ascent", new String[]{"Bob", "Eve"}, new int[]{10, 11});
        goLive();
        // The 2:20 round clock started with the buy phase; it ends 140 s after the round began.
        String out = run("tick 2100");
        assertTrue(out.contains("Bob: 30 seconds left in the round!") && out.contains("Bob [title]: 30 SECONDS"), out);
        assertEquals(GameState.LIVE, arena("ascent").getGameState());
        out = run("tick 80");
        // A round that runs out of time goes to the defenders, and the arena waits in ROUND_END.
        assertTrue(out.contains("Eve: DEFENDERS won the round!"), out);
        assertEquals(GameState.ROUND_END, arena("ascent").getGameState());
        // After 100 ticks the next buy phase starts and the score reads 0 to 1 for the defenders.
        assertTrue(run("tick 100", "show Bob").contains("ATK 0 - 1 DEF"));
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
    }

    @Test
    void surrenderNeedsTheWholeTeamWithinThirtySeconds() {
        setUpArena("ascent");
        // Bob tries ff first outside any game and then in the lobby, which gives the two refusals.
        // The two parties put Bob with Cid and Dan with Eve.
        String out = run("join Bob", "join Cid", "join Dan", "join Eve", "Bob /val ff",
                "Bob /party create", "Bob /party invite Cid", "Cid /party accept", "Dan /party create", "Dan /party invite Eve", "Eve /party accept",
                "Bob /val join ascent", "Bob /val ff");
        assertTrue(out.contains("Bob: You must join a game first.") && out.contains("Bob: You can only surrender during a match."), out);
        enter("Bob", "Cid", "Dan", "Eve");
        run("tick 80");

        out = run("Bob /val ff");
        // A vote that starts is only announced to the voter's team, and Dan sees nothing.
        assertTrue(out.contains("Cid: Bob started a surrender vote.") && !out.contains("Dan:"), out);
        out = run("Bob /val ff", "Dan /val ff");
        assertTrue(out.contains("Bob: You already voted.") && out.contains("Dan: A surrender vote is already running."), out);
        // 600 ticks are the thirty seconds. With only Bob's vote the vote fails and the match
        // stays LIVE.
        out = run("tick 600");
        assertTrue(out.contains("Cid: The surrender vote failed."), out);
        assertEquals(GameState.LIVE, arena("ascent").getGameState());

        String losers = team("Dan").toUpperCase();
        out = run("Dan /val ff", "Eve /val surrender");
        // Both of Dan's team vote, 2/2, so the surrender ends the match at once.
        assertTrue(out.contains("Dan: Eve voted to surrender (2/2)") && out.contains("Bob: The " + losers + " surrendered!"), out);
        // The winners get half of the 120 VP, the side that gave up nothing.
        assertTrue(out.contains("Bob: +60 VP (total: 60 VP)") && out.contains("Eve: +0 VP (total: 0 VP)"), out);
        assertEquals(GameState.ENDING, arena("ascent").getGameState());
    }

    @Test
    void aSurrenderJustBeforeTheBuyPhaseEndsStopsTheBuyTimer() {
        setUpArena("ascent");
        run("join Bob", "join Eve", "console val givegun Bob vandal", "console val givegun Eve ghost");
        startMatch("ascent", new String[] {"Bob", "Eve"}, new int[] {10, 11});
        // 580 of the 640 buy-phase ticks have passed when Bob surrenders.
        run("tick 580");
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
        String out = run("Bob /val surrender");
        assertTrue(out.contains("Eve [title]: VICTORY"), out);
        // These 200 ticks cover the moment the buy phase would have ended and the 100 ticks of
        // ENDING. No FIGHT or draw follows, so the buy timer stopped with the surrender.
        out = run("tick 200");
        assertFalse(out.contains("FIGHT!") || out.contains("draw"), out);
        assertEquals(GameState.LOBBY, arena("ascent").getGameState());
        assertEquals("vandal", weapon("Bob", 0));
        assertEquals("ghost", weapon("Eve", 0));
    }

    @Test
    void eachPlayerGetsTheirItemsBackOnceWhenATeamEmptiesAndOnReload() {
        setUpArena("ascent");
        run("join Bob", "join Cid", "join Eve", "console val givegun Bob vandal", "console val givegun Cid ghost", "console val givegun Eve sheriff",
                "Bob /party create", "Bob /party invite Cid", "Cid /party accept");
        enter("Bob", "Cid", "Eve");
        run("tick 80");
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
        // The party puts Bob and Cid together, so Eve is alone on her side. Her leave empties that
        // team and ends the match as a draw straight back in LOBBY, with each saved gun returned.
        String out = run("Eve /val leave", "Eve /val leave");
        assertTrue(out.contains("Bob: A team is empty. The match ends in a draw.") && out.contains("Cid [title]: MATCH TERMINATED"), out);
        assertEquals(GameState.LOBBY, arena("ascent").getGameState());
        assertEquals("vandal", weapon("Bob", 0));
        assertEquals("ghost", weapon("Cid", 0));
        assertEquals("sheriff", weapon("Eve", 0));

        enter("Bob", "Cid", "Eve");
        // 80 + 640 ticks reach LIVE. A reload then resets the arena and gives the same guns back a
        // second time.
        run("tick 80", "tick 640");
        assertEquals(GameState.LIVE, arena("ascent").getGameState());
        out = run("Admin /val reload");
        assertTrue(out.contains("Eve: The arena has been reset."), out);
        assertEquals("vandal", weapon("Bob", 0));
        assertEquals("ghost", weapon("Cid", 0));
        assertEquals("sheriff", weapon("Eve", 0));
    }

    @Test
    void aLonePlayersMatchEndsAndTheArenaTakesNewJoins() {
        setUpArena("ascent");
        // The config key is set directly so a single player is enough to start.
        plugin().getConfig().set("maps.ascent.min-players", 1);
        run("join Bob");
        enter("Bob");
        String out = run("tick 80");
        // With no opponent, the match ends as soon as it starts, with no winner.
        assertTrue(out.contains("Bob: The match is over! Winner: none"), out);
        // Past the length a round timer would have run, the arena is back in its lobby.
        run("tick 3000");
        assertEquals(GameState.LOBBY, arena("ascent").getGameState());
        out = run("join Eve", "Eve /val join ascent");
        assertFalse(out.contains("already in progress"), out);
        assertTrue(arena("ascent").getPlayers().contains(c.player("Eve").getUniqueId()));
    }
}
