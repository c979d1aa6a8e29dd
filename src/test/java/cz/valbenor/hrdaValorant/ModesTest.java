/*
 * Tests set an arena's mode and check the rules that follow from it. These cover rounds to win and
 * the swap round, VP sizes, ranked RR and ranks, the kill goal, clock, respawn and weapon phases
 * of TDM, and the size limits and timeout tie-breaks of skirmish. Several tests write maps.ascent
 * config keys directly to make matches short. Matches run on the same tick counts as in
 * MatchFlowTest.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The modes an admin sets with /val mode: swift, custom, ranked with RR, TDM and skirmish. */
class ModesTest extends ServerTestBase {

    @Test
    void modeCommandChecksItsInput() {
        setUpArena("ascent");
        // Five bad inputs run together: a non-admin, a missing mode, custom without rounds, custom
        // 0 and an unknown mode. None of them sets the mode.
        String out = run("join Bob", "Bob /val mode ascent swift", "Admin /val mode ascent", "Admin /val mode ascent custom",
                "Admin /val mode ascent custom 0", "Admin /val mode ascent blitz");
        assertTrue(out.contains("Bob: You do not have permission"), out);
        assertTrue(out.contains("Admin: Usage: /val mode <map> <normal/swift/ranked/custom/tdm/skirmish> [rounds]"), out);
        assertTrue(out.contains("Admin: Usage: /val mode <map> custom <rounds>"), out);
        assertTrue(out.contains("Admin: Invalid number of rounds.") && out.contains("Admin: Invalid mode."), out);
        assertFalse(out.contains("Mode of ascent set"), out);
        out = run("Admin /val mode ascent custom 7");
        assertTrue(out.contains("Admin: Mode of ascent set to CUSTOM (7 rounds)."), out);
        // custom 7 gives 7 rounds to win and swaps after round 6, one round before.
        assertEquals(7, arena("ascent").getRoundsToWin());
        assertEquals(6, arena("ascent").getRoundToSwap());
    }

    @Test
    void swiftIsFiveRoundsWithTheSwapAfterFourAndHalfRewards() {
        setUpArena("ascent");
        run("Admin /val mode ascent swift");
        startMatch("ascent", new String[]{"Bob", "Eve"}, new int[]{10, 11});
        StringBuilder out = new StringBuilder();
        // Bob wins every round, and the output of all rounds so far is kept in one builder.
        for (int round = 1; round <= 5; round++) {
            run("tick 640");
            out.append(kill("Bob", "Eve")).append(run("tick 100"));
            if (round == 3) assertTrue(out.toString().contains("Bob [title]: LAST ROUND OF THE HALF"), out.toString());
            if (round == 4) assertTrue(out.toString().contains("Bob [title]: MATCH POINT") && out.toString().contains("Bob: Switching sides!"), out.toString());
            // The "over" text is searched for in everything so far, so it must be missing after
            // rounds 1 to 4 and present after round 5.
            assertEquals(round < 5, out.indexOf("The match is over!") < 0, "round " + round);
        }
        // Swift pays half the normal VP: 60 for the win and 25 for the loss, instead of 120 and
        // 50.
        assertTrue(out.toString().contains("Bob: +60 VP (total: 60 VP)") && out.toString().contains("Eve: +25 VP (total: 25 VP)"), out.toString());
    }

    @Test
    void rankedWinsAndLossesChangeTheRrShownByRank() {
        setUpArena("ascent");
        run("Admin /val mode ascent ranked", "join Bob", "join Eve");
        String out = run("Bob /val rank");
        // A new player is Iron at 0 RR, and Bronze starts at 100.
        assertTrue(out.contains("Bob: Rank: [Iron]") && out.contains("Bob: Rating: 0 RR") && out.contains("Bob: Next: [Bronze] (100 RR needed)"), out);

        // A one-round ranked match started through the API: Eve, at 80 RR, wins it and ranks up.
        plugin().getArenaManager().addRR(c.player("Eve"), 80);
        run("api start ascent Bob Eve roundsToWin=1", "tick 80", "tick 640");
        kill("Eve", "Bob");
        out = run("tick 100");
        // A ranked win adds 25, so Eve goes from 80 to 105 and passes 100. A loss takes 15, but
        // Bob stays at 0 while the message still shows -15.
        assertTrue(out.contains("Eve: RR: 80 -> 105 (+25)") && out.contains("Bob: RR: 0 -> 0 (-15)"), out);
        assertTrue(out.contains("Eve: Your rank changed to [Bronze]!"), out);
        run("tick 100");

        // Bob wins the next one when Eve, alone on her side, surrenders; her fall to Iron is no rank-up.
        enter("Bob", "Eve");
        out = run("tick 80", "Eve /val ff");
        assertTrue(out.contains("Bob: RR: 0 -> 25 (+25)") && out.contains("Eve: RR: 105 -> 90 (-15)"), out);
        assertFalse(out.contains("Eve: Your rank changed"), out);
        out = run("Bob /val rank", "Eve /val rank");
        // Bob needs 100 - 25 = 75 RR for Bronze.
        assertTrue(out.contains("Bob: Rating: 25 RR") && out.contains("Bob: Next: [Bronze] (75 RR needed)"), out);
        assertTrue(out.contains("Eve: Rating: 90 RR") && out.contains("Eve: Rank: [Iron]"), out);
    }

    @Test
    void tdmIsWonByKillsOrTimeWithRespawnsAndWeaponPhases() {
        setUpArena("ascent");
        // The match is won at 2 kills, and dead players respawn after 1 s.
        plugin().getConfig().set("maps.ascent.tdm_kills", 2);
        plugin().getConfig().set("maps.ascent.tdm_respawn", 1);
        run("Admin /val mode ascent tdm");
        startMatch("ascent", new String[]{"Bob", "Eve"}, new int[]{10, 11});
        // TDM skips the buy phase and is LIVE straight after the start, with sheriff, sword and
        // Tailwind handed out.
        assertEquals(GameState.LIVE, arena("ascent").getGameState());
        assertEquals("sheriff", weapon("Bob", 1));
        assertEquals(Material.IRON_SWORD, c.player("Bob").getInventory().getItem(2).getType());
        assertEquals("§aTailwind", c.player("Bob").getInventory().getItem(7).getItemMeta().getDisplayName());
        // Three seconds of spawn protection.
        run("Bob hold 2", "Bob hit Eve");
        assertEquals(20.0, c.player("Eve").getHealth());

        // The 60 ticks let the three seconds of spawn protection run out before the kill.
        run("tick 60");
        String out = kill("Bob", "Eve");
        // TDM kills pay no credits.
        assertTrue(out.contains("Eve: Bob killed Eve") && !out.contains("credits"), out);
        assertEquals(GameMode.SPECTATOR, c.player("Eve").getGameMode());
        out = run("tick 30");
        assertTrue(out.contains("Eve [actionbar]: Respawning in 1s"), out);
        // After the 1 s respawn Eve is in SURVIVAL again, at x 30.5 or -30.5 depending on her
        // side.
        assertEquals(GameMode.SURVIVAL, c.player("Eve").getGameMode());
        assertEquals(team("Eve").equals("attackers") ? 30.5 : -30.5, c.player("Eve").getLocation().getX());

        run("tick 60");
        out = kill("Bob", "Eve");
        // The second kill reaches the goal of 2 and ends the match.
        assertTrue(out.contains("Eve: The match is over! Winner: " + team("Bob").toUpperCase()), out);
        assertTrue(out.contains("Bob: +60 VP (total: 60 VP)") && out.contains("Eve: +25 VP (total: 25 VP)"), out);
        run("tick 100");

        // Out of time with no kills: a draw, after the weapons went up a phase every quarter.
        plugin().getConfig().set("maps.ascent.tdm_time", 8);
        enter("Bob", "Eve");
        out = run("tick 80", "tick 140");
        assertTrue(out.contains("Bob [title]: Phase 2/4 | Weapons: Ares + Sheriff") && out.contains("Bob [title]: Phase 4/4 | Weapons: Vandal + Sheriff"), out);
        assertEquals("vandal", weapon("Bob", 0));
        out = run("tick 40");
        assertTrue(out.contains("Bob: The match is over! Winner: DRAW") && out.contains("Eve [title]: DRAW"), out);
        // A draw pays 25 VP, so Bob goes from 60 to 85.
        assertTrue(out.contains("Bob: +25 VP (total: 85 VP)"), out);
    }

    @Test
    void skirmishTakesTwoToFourPlayersAndDecidesTimeoutsByPlayersThenHealth() {
        setUpArena("ascent");
        plugin().getConfig().set("maps.ascent.skirmish_round_time", 40);
        run("Admin /val mode ascent skirmish", "join Bob", "join Cid", "join Dan", "join Eve", "join Fay");
        enter("Bob", "Cid", "Dan");
        String out = run("tick 80");
        // Three players is odd, so skirmish does not start.
        assertTrue(out.contains("Bob: Skirmish needs an even number of players."), out);
        enter("Eve");
        out = run("Fay /val join ascent");
        // Skirmish caps the lobby at 4.
        assertTrue(out.contains("Fay: The lobby of ascent is full (4 players)."), out);
        run("tick 240");
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
        String[] a = new String[2], b = new String[2];
        int ia = 0, ib = 0;
        for (String n : new String[]{"Bob", "Cid", "Dan", "Eve"}) {
            // The players are split into Bob's team a and the other team b.
            if (team(n).equals(team("Bob"))) a[ia++] = n; else b[ib++] = n;
            // In skirmish nobody carries the tinted glass.
            assertFalse(c.player(n).getInventory().contains(Material.TINTED_GLASS), n);
        }
        // Skirmish gives unlimited credits.
        assertTrue(run("show Bob").contains("Credits: ∞"));

        // Two alive against one win on time, even with less health left.
        run("tick 640", a[0] + " hold 2", a[0] + " hit " + b[0], a[0] + " hit " + b[0], a[0] + " hit " + b[1], a[0] + " hit " + b[1]);
        // Skirmish kills pay no credits.
        out = kill(b[0], a[1]);
        assertFalse(out.contains("credits"), out);
        out = run("tick 200");
        assertTrue(out.contains(a[0] + ": " + team(b[0]).toUpperCase() + " won the round!"), out);
        // Equal numbers: more health wins.
        run("tick 100", "tick 640", a[0] + " hold 2", a[0] + " hit " + b[0]);
        out = run("tick 200");
        assertTrue(out.contains(b[0] + ": " + team(a[0]).toUpperCase() + " won the round!"), out);
        // Equal numbers and health: a draw.
        out = run("tick 100", "tick 640", "tick 200");
        assertTrue(out.contains("Bob: The round ended in a draw."), out);
        assertTrue(run("show Bob").contains("ATK 1 - 1 DEF"));
    }
}
