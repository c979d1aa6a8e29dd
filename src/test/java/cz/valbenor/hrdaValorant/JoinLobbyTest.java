/*
 * Tests drive the lobby through text commands passed to run, then check the chat it returns
 * together with arena and player state. Each test sets up an arena and makes players join, leave,
 * spectate, use the join sign or pick teams and agents. Time only moves on explicit tick commands,
 * and 80 ticks take a full lobby from the countdown to the buy phase. joinAsJett readies players
 * with an agent, inArena checks membership by UUID, title reads the open inventory title, and
 * signLines reads the join sign at 3, 65, 5 with colours stripped.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Joining, leaving, spectating, join signs and the lobby: teams, agents and the countdown. */
class JoinLobbyTest extends ServerTestBase {

    /** The players join the server and MAP, each picking Jett, with no tick in between. */
    private void joinAsJett(String map, String... names) {
        // The picker is opened with /val agent before the click, so slot 10 is clicked right away
        // instead of waiting the few ticks after which joining opens the picker by itself.
        for (String n : names) run("join " + n, n + " /val join " + map, n + " /val agent", n + " click 10");
    }

    private boolean inArena(String map, String name) {
        // getPlayers holds UUIDs, so membership is tested by the player's UUID rather than the
        // Player object.
        return arena(map).getPlayers().contains(c.player(name).getUniqueId());
    }

    private String title(String name) {
        return c.player(name).getOpenInventory().getTitle();
    }

    private String[] signLines() {
        // The cast needs a sign at 3, 65, 5. Only the join-sign test places one there, and any
        // other block state fails with ClassCastException.
        Sign sign = (Sign) c.world().getBlockAt(3, 65, 5).getState();
        // Colour codes are stripped so the assertions compare plain words such as "FULL" whatever
        // colour the sign gives them.
        return Arrays.stream(sign.getLines()).map(ChatColor::stripColor).toArray(String[]::new);
    }

    @Test
    void joinSavesTheInventoryAndLeaveAskedTwiceRestoresIt() {
        setUpArena("Ascent");
        run("join Bob");
        Player bob = c.player("Bob");
        bob.getInventory().setItem(5, new ItemStack(Material.ARROW, 3));
        // A successful join sends no chat line to anyone, so the output is empty.
        assertEquals("", run("Bob /val join Ascent"));
        assertEquals(new Location(c.world(), 10.5, 64, 10.5), bob.getLocation());
        // The arrows in slot 5 are gone and the lobby kit of compass and clock fills slots 0 and
        // 1, so the saved inventory is swapped out, not merged.
        assertNull(bob.getInventory().getItem(5));
        assertEquals(Material.COMPASS, bob.getInventory().getItem(0).getType());
        assertEquals(Material.CLOCK, bob.getInventory().getItem(1).getType());
        // The agent picker is only open after a few ticks, not straight after the join.
        run("tick 3");
        assertEquals("Select your Agent", ChatColor.stripColor(title("Bob")));

        // The first leave only asks for confirmation, and the player is still in the arena until
        // the second.
        assertTrue(run("Bob /val leave").contains("Bob: Type /val leave again to confirm."));
        assertTrue(inArena("Ascent", "Bob"));
        assertTrue(run("Bob /val leave").contains("Bob: You left the game."));
        assertFalse(inArena("Ascent", "Bob"));
        assertEquals(new Location(c.world(), 0.5, 64, 0.5), bob.getLocation());
        // The three arrows come back in slot 5 and the compass is gone, so leaving restores the
        // saved inventory in place of the lobby kit.
        assertEquals(3, bob.getInventory().getItem(5).getAmount());
        assertFalse(bob.getInventory().contains(Material.COMPASS));
        assertTrue(run("Bob /val leave").contains("Bob: You are not in a game."));
    }

    @Test
    void mapNameInAnyCaseIsTheSameArena() {
        setUpArena("Ascent");
        run("join Bob", "join Carl", "Bob /val join Ascent", "Carl /val join ascent");
        // Map names are matched without case, so "ascent" and "ASCENT" reach the Ascent arena and
        // no second arena is made.
        assertSame(arena("Ascent"), arena("ASCENT"));
        assertEquals(2, arena("Ascent").getPlayers().size());
        assertEquals(1, plugin().getArenaManager().getArenas().size());
        assertTrue(arena("Ascent").isStarting());
    }

    @Test
    void joinRefusesUnknownMapsPlayersInAGameFullAndRunningArenas() {
        setUpArena("Ascent");
        // The cap of 2 lets two players fill Ascent. Bind gets a site but no lobby, which leads to
        // the "lobby not set" refusal.
        run("Admin /val setmaxplayers Ascent 2", "Admin /val setplanta Bind");
        run("join Dan");
        assertTrue(run("Dan /val join Nowhere").contains("Dan: Arena not found."));
        assertTrue(run("Dan /val join Bind").contains("Dan: The lobby of this map is not set."));
        joinAsJett("Ascent", "Bob", "Carl");
        assertTrue(run("Bob /val join Ascent").contains("Bob: You are already in a game."));
        // With the cap at 2 and Bob and Carl in, Dan is the third and is turned away, and the
        // message quotes the cap.
        assertTrue(run("Dan /val join Ascent").contains("Dan: The lobby of Ascent is full (2 players)."));
        run("tick 80");
        assertEquals(GameState.BUY_PHASE, arena("Ascent").getGameState());
        // Raising the cap to 4 removes the full-lobby reason, so the refusal that follows can only
        // come from the running match.
        run("Admin /val setmaxplayers Ascent 4");
        assertTrue(run("Dan /val join Ascent").contains("Dan: A match is already in progress."));
        assertFalse(inArena("Ascent", "Dan"));
    }

    @Test
    void spectateWatchesAMapAloneOrForAnotherPlayer() {
        setUpArena("Ascent");
        run("join Sam", "join Tom");
        assertTrue(run("Sam /val spectate Ascent").contains("Sam: You are now spectating Ascent."));
        assertEquals(GameMode.SPECTATOR, c.player("Sam").getGameMode());
        assertEquals(new Location(c.world(), 10.5, 64, 10.5), c.player("Sam").getLocation());
        assertTrue(arena("Ascent").getSpectators().contains(c.player("Sam").getUniqueId()));
        // A second spectate gets the "already in a game" reply, so spectating counts as being in a
        // game, and /val join refuses the same way.
        assertTrue(run("Sam /val spectate Ascent").contains("Sam: That player is already in a game."));
        assertTrue(run("Sam /val join Ascent").contains("Sam: You are already in a game."));

        assertTrue(run("Sam /val spectate Ascent Nobody").contains("Sam: Player not found."));
        // Moving another player into spectating needs permission. The whole output is the refusal
        // and Tom's game mode does not change.
        assertEquals("Sam: You do not have permission.\n", run("Sam /val spectate Ascent Tom"));
        assertEquals(GameMode.SURVIVAL, c.player("Tom").getGameMode());
        assertTrue(run("Admin /val spectate Nowhere Tom").contains("Admin: Map not found."));
        // The admin form writes two lines, one to the target and one to the admin.
        String out = run("Admin /val spectate Ascent Tom");
        assertTrue(out.contains("Tom: You are now spectating Ascent."), out);
        assertTrue(out.contains("Admin: Spectating Tom in Ascent."), out);
        assertEquals(2, arena("Ascent").getSpectators().size());
        // Spectators are kept apart from players, so two spectators still leave getPlayers empty.
        assertTrue(arena("Ascent").getPlayers().isEmpty());

        // A spectator also needs two leaves. Tom ends in ADVENTURE, not the SURVIVAL he had
        // before.
        run("Tom /val leave", "Tom /val leave");
        assertEquals(GameMode.ADVENTURE, c.player("Tom").getGameMode());
        assertEquals(1, arena("Ascent").getSpectators().size());
    }

    @Test
    void joinSignShowsTheArenaAndJoinsOnRightClick() {
        setUpArena("Ascent");
        // The sign block exists and the admin stands next to it before /val sign links it to
        // Ascent. Every read of the sign comes after tick 40, so the text is only checked once it
        // has been refreshed.
        run("block 3 65 5 OAK_SIGN", "Admin move 3.5 64 3.5 0 0", "Admin /val sign Ascent",
                "Admin /val setmaxplayers Ascent 2", "tick 40");
        // The lines are tag, map, status and count over cap. Status goes from NORMAL to FULL at
        // 2/2, and to LIVE once a match runs.
        assertEquals(Arrays.asList("[Valorant]", "Ascent", "NORMAL", "0/2"), Arrays.asList(signLines()));

        run("join Bob", "Bob right 3 65 5");
        assertTrue(inArena("Ascent", "Bob"));
        assertTrue(run("Bob right 3 65 5").contains("Bob: You are already in a game."));
        run("join Carl", "Carl right 3 65 5", "tick 40");
        assertEquals(Arrays.asList("[Valorant]", "Ascent", "FULL", "2/2"), Arrays.asList(signLines()));
        run("join Dan");
        assertTrue(run("Dan right 3 65 5").contains("Dan: This lobby is full."));
        run("tick 80");
        assertEquals(GameState.BUY_PHASE, arena("Ascent").getGameState());
        // Sign refusals use their own wording, not the wording of /val join.
        assertTrue(run("Dan right 3 65 5").contains("Dan: A match is already running on this map."));
        run("Admin /val setmaxplayers Ascent 3", "tick 40");
        // With the cap raised to 3, the sign shows LIVE at 2/3, so a running match wins over the
        // count.
        assertEquals(Arrays.asList("[Valorant]", "Ascent", "LIVE", "2/3"), Arrays.asList(signLines()));
        assertFalse(inArena("Ascent", "Dan"));
    }

    @Test
    void compassOpensTheTeamSelectorAndAClickJoinsALobbyTeam() {
        setUpArena("Ascent");
        run("Admin /val setmaxplayers Ascent 2");
        joinAsJett("Ascent", "Bob", "Carl");
        // Slot 0 holds the compass, and right-clicking while holding it opens the team selector.
        run("Bob hold 0", "Bob right");
        assertEquals("Select your team", ChatColor.stripColor(title("Bob")));
        // In the selector, slot 2 is Team 1 and slot 6 is Team 2. A successful pick closes it, as
        // the next assertion checks.
        assertTrue(run("Bob click 2").contains("Bob: You chose Team 1."));
        assertTrue(arena("Ascent").getTeam1().contains(c.player("Bob").getUniqueId()));
        assertFalse(title("Bob").contains("team"));
        // Dropping the compass does not remove it, and slot 0 still holds it afterwards.
        run("Bob drop");
        assertEquals(Material.COMPASS, c.player("Bob").getInventory().getItem(0).getType());

        run("Carl hold 0", "Carl right");
        // With the cap at 2, Bob alone already fills Team 1.
        assertTrue(run("Carl click 2").contains("Carl: Team 1 is full."));
        // Carl opens the selector again before clicking Team 2.
        assertTrue(run("Carl right", "Carl click 6").contains("Carl: You chose Team 2."));
        assertTrue(arena("Ascent").getTeam2().contains(c.player("Carl").getUniqueId()));
    }

    @Test
    void agentPickerOpensFromCommandAndClockAndComesBackUntilAnAgentIsChosen() {
        setUpArena("Ascent");
        run("join Bob");
        assertTrue(run("Bob /val agent").contains("Bob: Join a game first with /val join <map>."));
        run("Bob /val join Ascent", "tick 3");
        // Closing the picker without an agent brings a reminder one tick later and opens the
        // picker again, while the agent stays "NONE".
        assertTrue(run("Bob close", "tick 1").contains("Bob: Choose an agent first!"));
        assertEquals("Select your Agent", ChatColor.stripColor(title("Bob")));
        assertEquals("NONE", arena("Ascent").getAgent(c.player("Bob")));

        assertTrue(run("Bob click 12").contains("Bob: You selected RAZE."));
        assertEquals("RAZE", arena("Ascent").getAgent(c.player("Bob")));
        assertFalse(title("Bob").contains("Agent"));
        // The clock in slot 1 reopens the picker even after an agent is chosen.
        run("Bob hold 1", "Bob right");
        assertEquals("Select your Agent", ChatColor.stripColor(title("Bob")));
        // Slot 39 picks CHAMBER. Closing the picker afterwards prints nothing on the next tick,
        // because an agent is already set.
        run("wait 0.2", "Bob click 39", "Bob /val agent", "Bob close");
        assertEquals("", run("tick 1"));
        assertEquals("CHAMBER", arena("Ascent").getAgent(c.player("Bob")));

        joinAsJett("Ascent", "Carl");
        run("tick 80");
        // After tick 80 the match has left the lobby, so agent changes are refused.
        assertTrue(run("Bob /val agent").contains("Bob: This only works in the lobby."));
    }

    @Test
    void countdownStartsAtTheMinimumAndStopsWhenOneLeaves() {
        setUpArena("Ascent");
        joinAsJett("Ascent", "Bob");
        // One player is below the minimum, so no countdown starts.
        assertFalse(arena("Ascent").isStarting());
        joinAsJett("Ascent", "Carl");
        assertTrue(arena("Ascent").isStarting());
        assertTrue(run("tick 1").contains("Carl: The match starts in 3s."));
        run("Carl /val leave", "Carl /val leave");
        // The cancel message comes during the following ticks, not at the leave itself.
        assertTrue(run("tick 20").contains("Bob: Not enough players. Start cancelled."));
        assertFalse(arena("Ascent").isStarting());
        // Even after 100 more ticks the arena stays in LOBBY, so a cancelled countdown does not
        // restart on its own.
        run("tick 100");
        assertEquals(GameState.LOBBY, arena("Ascent").getGameState());

        // Carl rejoins without picking an agent again, and two players restart the full countdown.
        run("Carl /val join Ascent");
        assertTrue(run("tick 1").contains("Bob: The match starts in 3s."));
        run("tick 80");
        assertEquals(GameState.BUY_PHASE, arena("Ascent").getGameState());
    }

    @Test
    void playersWhoChoseTheSameSideWithValTeamStartOnTheSameTeam() {
        setUpArena("Ascent");
        run("join Eve");
        assertTrue(run("Eve /val team attackers").contains("Eve: Join a game first with /val join <map>."));
        joinAsJett("Ascent", "Bob", "Carl", "Dan");
        // "attackers" is answered as Team 1, and "defenders" puts Dan in team 2.
        assertTrue(run("Bob /val team attackers").contains("Bob: You chose Team 1."));
        run("Carl /val team attackers", "Dan /val team defenders");
        assertTrue(arena("Ascent").getTeam2().contains(c.player("Dan").getUniqueId()));
        run("tick 80");
        Arena a = arena("Ascent");
        assertEquals(GameState.BUY_PHASE, a.getGameState());
        // Bob and Carl chose the same side and share a team when the match starts. Dan is on the
        // other one with a real side, not "none".
        assertEquals(a.getTeam(c.player("Bob")), a.getTeam(c.player("Carl")));
        assertNotEquals(a.getTeam(c.player("Bob")), a.getTeam(c.player("Dan")));
        assertNotEquals("none", a.getTeam(c.player("Dan")));
        assertTrue(run("Dan /val team attackers").contains("Dan: This only works in the lobby."));
    }
}
