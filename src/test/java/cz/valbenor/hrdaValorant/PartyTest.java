/*
 * Checks the party feature end to end by sending console lines for several players and reading
 * back their chat and the plugin's party and arena state. Parties are formed with /party or /val
 * party, grouped into one arena team when the leader joins, and refused on bad input. Members also
 * leave, quit or see the leader end the party, and tab completion is checked. Each test starts
 * with a fresh server from the base class, so no party outlives its test.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** /party and /val party, and a party joining an arena and its teams together. */
class PartyTest extends ServerTestBase {

    /**
     * Tests name players by login name; the party manager and arena lists key them by UUID.
     */
    private UUID id(String name) {
        return c.player(name).getUniqueId();
    }

    /**
     * Returns null when the player is in no party, which the leave tests rely on.
     */
    private Party party(String name) {
        return plugin().getPartyManager().getParty(id(name));
    }

    @Test
    void twoPlayersFormAPartyThroughParty() {
        run("join Bob", "join Carl");
        assertTrue(run("Bob /party create").contains("Bob: Party created. Invite players with /party invite <player>."));
        String out = run("Bob /party invite Carl");
        assertTrue(out.contains("Bob: Invite sent to Carl."), out);
        assertTrue(out.contains("Carl: Bob invited you to their party. Type /party accept to join."), out);
        out = run("Carl /party accept");
        assertTrue(out.contains("Bob: Carl joined the party.") && out.contains("Carl: Carl joined the party."), out);
        assertSame(party("Bob"), party("Carl"));
        // The member list keeps join order with the leader first, so the copy compares equal to
        // [Bob, Carl].
        assertEquals(List.of(id("Bob"), id("Carl")), List.copyOf(party("Carl").getMembers()));
        // Every listed line carries the receiving player's prefix, so the whole text of the
        // listing is compared exactly.
        assertEquals("Carl: Party - Leader: Bob (2 members)\nCarl:  - Bob\nCarl:  - Carl\n", run("Carl /party list"));
    }

    @Test
    void leadersJoinBringsThePartyIntoOneLobbyTeamAndOneMatchTeam() {
        setUpArena("Ascent");
        run("join Bob", "join Carl", "join Dan", "Bob /val party create", "Bob /val party invite Carl", "Carl /val party accept");
        assertSame(party("Bob"), party("Carl"));
        // A member's own join is refused, and the empty player list shows the refusal added
        // nobody.
        assertTrue(run("Carl /val join Ascent").contains("Carl: Only the party leader can join a game."));
        assertTrue(arena("Ascent").getPlayers().isEmpty());

        String out = run("Bob /val join Ascent");
        // One join by the leader puts both members into the arena and sends each of them the
        // grouping message.
        assertTrue(out.contains("Bob: Your party was grouped into Team 1.") && out.contains("Carl: Your party was grouped into Team 1."), out);
        assertEquals(List.of(id("Bob"), id("Carl")), arena("Ascent").getPlayers());
        assertEquals(List.of(id("Bob"), id("Carl")), arena("Ascent").getTeam1());

        // A member invited later joins once the leader is in, and lands in the party's team.
        run("Bob /val party invite Dan", "Dan /val party accept", "Dan /val join Ascent");
        assertEquals(List.of(id("Bob"), id("Carl"), id("Dan")), arena("Ascent").getTeam1());

        // Each player opens the agent picker and takes slot 10, so all three hold an agent before
        // the countdown.
        for (String n : new String[] {"Bob", "Carl", "Dan"}) run(n + " /val agent", n + " click 10");
        // At 20 ticks a second, 80 ticks outlast the 3 s lobby countdown set by setUpArena, so the
        // match reaches its buy phase.
        run("tick 80");
        assertEquals(GameState.BUY_PHASE, arena("Ascent").getGameState());
        // All three must end on the same side, whatever name that side gets in the match.
        String team = arena("Ascent").getTeam(c.player("Bob"));
        assertEquals(team, arena("Ascent").getTeam(c.player("Carl")));
        assertEquals(team, arena("Ascent").getTeam(c.player("Dan")));

        // With the other side empty the buy phase ends in the lobby, and so does the round timer.
        run("tick 3000");
        assertEquals(GameState.LOBBY, arena("Ascent").getGameState());
    }

    @Test
    void partyJoinRefusals() {
        setUpArena("Ascent");
        // The second arena Bind exists only after the wait lobby is set and the config is
        // reloaded.
        run("Admin /val setwaitlobby Bind", "Admin /val reload");
        run("join Bob", "join Carl", "Carl /val join Bind", "Bob /party create", "Bob /party invite Carl", "Carl /val party accept");
        // The join fails as a whole when any member is already in another game.
        assertTrue(run("Bob /val join Ascent").contains("Bob: Carl is already in a game."));
        assertTrue(arena("Ascent").getPlayers().isEmpty());
        // With a maximum of 2 players split into two sides, a team holds 1, so the party of 2 is
        // refused.
        run("Carl /val leave", "Carl /val leave", "Admin /val setmaxplayers Ascent 2");
        assertTrue(run("Bob /val join Ascent").contains("Bob: Your party (2) is bigger than a team (1)."));
        assertTrue(arena("Ascent").getPlayers().isEmpty());
    }

    @Test
    void partyCommandRefusals() {
        run("join Bob", "join Carl", "join Dan");
        // Each refusal is checked against its exact message, and the party state it leaves is used
        // by the next step.
        assertTrue(run("Bob /party").contains("Bob: Usage: /party <create|invite|accept|leave|list>"));
        assertTrue(run("Bob /party invite Carl").contains("Bob: You are not in a party."));
        assertTrue(run("Bob /party list").contains("Bob: You are not in a party."));
        assertTrue(run("Bob /party leave").contains("Bob: You are not in a party."));
        assertTrue(run("Carl /party accept").contains("Carl: You have no pending party invite."));
        // The console's party verb goes through the same command and is refused for not being a
        // player.
        assertTrue(run("console party list").contains("Only players can use this command."));

        run("Bob /party create");
        assertTrue(run("Bob /party create").contains("Bob: You are already in a party. Leave it first."));
        assertTrue(run("Bob /party invite").contains("Bob: Usage: /party invite <player>"));
        assertTrue(run("Bob /party invite Zed").contains("Bob: Player not found."));
        assertTrue(run("Bob /party invite Bob").contains("Bob: You cannot invite yourself."));
        run("Dan /party create");
        // Dan already leads his own party, so he cannot be invited.
        assertTrue(run("Bob /party invite Dan").contains("Bob: Dan is already in a party."));
        run("Bob /party invite Carl", "Carl /party accept");
        assertTrue(run("Carl /party invite Dan").contains("Carl: Only the party leader can do that."));
        assertTrue(run("Carl /party accept").contains("Carl: You are already in a party. Leave it first."));
    }

    @Test
    void leavingQuittingAndTheLeaderEndingTheParty() {
        run("join Bob", "join Carl", "join Dan", "join Eve", "Bob /party create");
        // Eve is invited but never accepts, so her invite is still pending when the leader ends
        // the party.
        run("Bob /party invite Carl", "Carl /party accept", "Bob /party invite Dan", "Dan /party accept", "Bob /party invite Eve");
        String out = run("Carl /party leave");
        assertTrue(out.contains("Carl: You left the party.") && out.contains("Bob: Carl left the party."), out);
        assertNull(party("Carl"));
        // A member who quits the server is removed from the party like one who leaves.
        run("quit Dan");
        assertEquals(List.of(id("Bob")), List.copyOf(party("Bob").getMembers()));

        // When the leader leaves, the party is ended for everyone rather than handed on.
        out = run("Bob /val party leave");
        assertTrue(out.contains("Bob: The party was disbanded."), out);
        assertNull(party("Bob"));
        // The invite of an ended party is void.
        assertTrue(run("Eve /party accept").contains("Eve: You have no pending party invite."));
        assertNull(party("Eve"));
    }

    @Test
    void tabCompletionOffersSubcommandsAndOnlinePlayers() {
        run("join Bob", "join Carl", "join Cleo");
        // The empty argument after /party lists every subcommand in their fixed order.
        assertEquals("Bob [tab]: create, invite, accept, leave, list", run("tab Bob /party ").trim());
        assertEquals("Bob [tab]: leave, list", run("tab Bob /party l").trim());
        // Player names are matched on their prefix without regard to case, as the lowercase cl
        // matching Cleo shows.
        assertEquals("Bob [tab]: Carl, Cleo", run("tab Bob /party invite C").trim());
        assertEquals("Bob [tab]: invite", run("tab Bob /val party i").trim());
        assertEquals("Bob [tab]: Cleo", run("tab Bob /val party invite cl").trim());
        // The partial word pa is completed to party among the /val subcommands.
        assertTrue(run("tab Bob /val pa").contains("party"));
    }
}
