package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Console;

/** /val timeout, the ranked leave penalty, /val report and /val reports. */
class TimeoutReportTest extends ServerTestBase {

    /**
     * Checks membership by UUID in the arena's player collection rather than by chat, so it also
     * sees removals that print nothing; the name must belong to a player joined on the current
     * console c.
     */
    private boolean inArena(String map, String name) {
        return arena(map).getPlayers().contains(c.player(name).getUniqueId());
    }

    /** Stops the server and starts it again on the same folder; the admin comes back online. */
    private void restart() {
        // The old server stops before a new one starts on the same dir, and that folder is what
        // carries config.yml across.
        run("stop");
        // From here on c is the new console, so every later run and c.player call reaches the new
        // server.
        c = Console.startFromClasspath(dir, without());
        // Only Admin comes back, so each test joins its other players again, and puts them back in
        // their game when a command needs it.
        run("join Admin op");
    }

    /**
     * Bob is in the game before the timeout, so his removal can be seen; 2s keeps the later wait
     * short.
     */
    @Test
    void adminTimeoutRemovesFromTheGameAndRefusesJoinsUntilItRunsOut() {
        setUpArena("Ascent");
        run("join Bob", "Bob /val join Ascent");
        String out = run("Admin /val timeout Bob 2s");
        assertTrue(out.contains("Admin: Bob got a timeout for 2s."), out);
        assertTrue(out.contains("Bob: You received a timeout for 2s."), out);
        assertFalse(inArena("Ascent", "Bob"));
        // The refusal starts with the remaining time, which varies, so only the fixed prefix is
        // checked.
        assertTrue(run("Bob /val join Ascent").contains("Bob: You have a timeout for "));
        assertFalse(inArena("Ascent", "Bob"));
        // Waits just past the 2 s so the timeout has run out; the empty output that follows means
        // the join printed nothing.
        run("wait 2.1");
        assertEquals("", run("Bob /val join Ascent"));
        assertTrue(inArena("Ascent", "Bob"));
    }

    @Test
    void timeoutRefusalsDurationsAndPartyJoins() {
        setUpArena("Ascent");
        run("join Bob", "join Carl");
        // Only Admin joined with op, so Bob is refused.
        assertTrue(run("Bob /val timeout Carl 1h").contains("Bob: You do not have permission."));
        assertTrue(run("Admin /val timeout Bob").contains("Admin: Usage: /val timeout <player> <time>"));
        assertTrue(run("Admin /val timeout Zed 1h").contains("Admin: Player not found."));
        // Each value is refused: an unknown unit, zero, a bare number, a negative value and two
        // units joined together.
        for (String bad : new String[] {"5x", "0s", "10", "-5m", "1h30m"}) {
            assertTrue(run("Admin /val timeout Bob " + bad).contains("Admin: Invalid duration. Use e.g. 30m, 2h or 1d."), bad);
        }
        // None of the refused commands left Bob timed out.
        assertFalse(plugin().getTimeoutManager().isTimedOut(c.player("Bob").getUniqueId()));
        // Tab completion after the player name offers four fixed durations; trim drops the
        // whitespace around the output.
        assertEquals("Admin [tab]: 30s, 15m, 1h, 1d", run("tab Admin /val timeout Bob ").trim());

        assertTrue(run("Admin /val timeout Bob 1h").contains("Admin: Bob got a timeout for 1h."));
        // A longer timeout replaces a running shorter one, so the 1h becomes 1d.
        assertTrue(run("Admin /val timeout Bob 1d").contains("Admin: Bob got a timeout for 1d."));
        // A shorter timeout never cuts a running longer one.
        assertTrue(run("Admin /val timeout Bob 30s").contains("Admin: Bob got a timeout for 1d."));

        // A timed-out player cannot accept a party invite, and a leader cannot bring a timed-out member.
        run("Carl /party create", "Carl /party invite Bob");
        // The refused accept leaves Bob out of the party, as the null from getParty shows.
        assertTrue(run("Bob /party accept").contains("Bob: You have a timeout for "));
        assertEquals(null, plugin().getPartyManager().getParty(c.player("Bob").getUniqueId()));
        // Dan is already in the party when he gets his timeout, so the next refusal comes from the
        // check on members, not on the leader.
        run("join Dan", "Carl /party invite Dan", "Dan /party accept");
        assertTrue(run("Admin /val timeout Dan 15m").contains("Admin: Dan got a timeout for 15m."));
        assertTrue(run("Carl /val join Ascent").contains("Carl: Dan has a timeout and cannot join."));
        // The whole party is refused, and not even Carl, who has no timeout, is put in the arena.
        assertTrue(arena("Ascent").getPlayers().isEmpty());

        // The timeout is kept in config.yml and outlives a restart.
        restart();
        run("join Bob");
        // Bob's 1d timeout was set before the restart and still refuses him.
        assertTrue(run("Bob /val join Ascent").contains("Bob: You have a timeout for "));
        assertTrue(arena("Ascent").getPlayers().isEmpty());
    }

    @Test
    void leavingARunningRankedMatchGivesAFifteenMinuteTimeout() {
        setUpArena("Ascent");
        run("Admin /val mode Ascent ranked", "join Dan", "Dan /val join Ascent", "Dan /val leave");
        // Leaving the lobby costs nothing.
        assertTrue(run("Dan /val leave").contains("Dan: You left the game."));
        // Leaves made before any match starts give Dan no timeout.
        assertFalse(plugin().getTimeoutManager().isTimedOut(c.player("Dan").getUniqueId()));

        // Bob and Carl get picker slots 10 and 11 in that order; the buy phase that startMatch
        // leaves already counts as a running match for the penalty.
        startMatch("Ascent", new String[] {"Bob", "Carl"}, new int[] {10, 11});
        assertEquals(GameState.BUY_PHASE, arena("Ascent").getGameState());
        // The first leave only warns and keeps Bob in the game; the second one, given right after,
        // confirms.
        assertTrue(run("Bob /val leave").contains("Bob: Leaving a ranked match gives a timeout! Type /val leave again to confirm."));
        String out = run("Bob /val leave");
        assertTrue(out.contains("Bob: You left a ranked match and got a 15 minute timeout."), out);
        assertFalse(inArena("Ascent", "Bob"));
        // No time passes between the penalty and this join, so the remaining time still reads 15m.
        assertTrue(run("Bob /val join Ascent").contains("Bob: You have a timeout for 15m."));
    }

    @Test
    void playerReportsSomeoneInTheirGameAndAdminsListTheReports() {
        setUpArena("Ascent");
        run("join Bob", "join Carl", "Bob /val join Ascent", "Carl /val join Ascent");
        assertTrue(run("Admin /val reports").contains("Admin: There are no reports."));
        // Everything after the player name is the reason, so "aim assist" keeps its space.
        assertTrue(run("Bob /val report Carl aim assist").contains("Bob: Report against Carl sent."));
        assertTrue(run("Carl /val report Bob wall hack").contains("Carl: Report against Bob sent."));
        String out = run("Admin /val reports");
        // Reports are numbered from 1 in the order they were sent.
        assertTrue(out.contains("Admin: Reports (2):"), out);
        assertTrue(out.contains("Admin: #1 Bob reported Carl: aim assist"), out);
        assertTrue(out.contains("Admin: #2 Carl reported Bob: wall hack"), out);

        // The reports are kept in config.yml: they outlive a restart and the numbering goes on.
        restart();
        // Reporting needs both players in the same game, so Bob and Carl join the arena again
        // after the restart.
        run("join Bob", "join Carl", "Bob /val join Ascent", "Carl /val join Ascent", "Bob /val report Carl afk");
        out = run("Admin /val reports");
        // The two stored reports plus the new one make three, and the new one takes #3 instead of
        // starting again at #1.
        assertTrue(out.contains("Admin: Reports (3):"), out);
        assertTrue(out.contains("Admin: #1 Bob reported Carl: aim assist"), out);
        assertTrue(out.contains("Admin: #3 Bob reported Carl: afk"), out);
    }

    @Test
    void reportRefusals() {
        setUpArena("Ascent");
        // Dan then joins Bind while Bob joins Ascent, so Dan is in a game but not in Bob's.
        run("Admin /val setwaitlobby Bind", "Admin /val reload");
        run("join Bob", "join Carl", "join Dan", "Bob /val join Ascent", "Dan /val join Bind");
        assertTrue(run("Bob /val report Carl").contains("Bob: Usage: /val report <player> <reason>"));
        assertTrue(run("Bob /val report Zed cheating").contains("Bob: Player not found."));
        // Carl is online but in no game, so he cannot report.
        assertTrue(run("Carl /val report Bob cheating").contains("Carl: You must be in a game to report."));
        assertTrue(run("Bob /val report Dan cheating").contains("Bob: That player is not in your game."));
        // Carl, who is in no game, also counts as not being in Bob's game.
        assertTrue(run("Bob /val report Carl cheating").contains("Bob: That player is not in your game."));
        assertTrue(run("Bob /val reports").contains("Bob: You do not have permission."));
        // None of the refused reports was stored.
        assertTrue(run("Admin /val reports").contains("Admin: There are no reports."));
    }
}
