/*
 * Checks arena rules on a simulated server by running scripted commands and then reading player
 * state, blocks, entities and chat. Arena players are compared with an outsider or with the admin,
 * to show that each rule applies only to players in a game: no hunger or regeneration, no building
 * apart from certain blocks, and only /val commands allowed. Other tests cover the minimum height
 * and spike cleanup, round-end removal of ultimates, the lobby teleport and quitting, tab
 * completion, and the admin's credit, gun and dummy commands.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Rules for players in a game, tab completion, credits, guns and training dummies. */
class ArenaRulesTest extends ServerTestBase {

    private Player p(String name) {
        return c.player(name);
    }

    /**
     * Counts spikes as dropped items of tinted glass lying in the world.
     */
    private long spikesOnTheGround() {
        return c.world().getEntitiesByClass(Item.class).stream()
                .filter(i -> i.getItemStack().getType() == Material.TINTED_GLASS).count();
    }

    @Test
    void playersInAGameKeepFoodAndHealthCannotBuildAndOnlyUseVal() {
        setUpArena("Ascent");
        run("join Bob", "join Out", "Bob /val join Ascent");
        // Out is online but not in the arena, so only Out loses food and regains health over the
        // 80 ticks.
        run("Bob hunger", "Out hunger");
        assertEquals(20, p("Bob").getFoodLevel());
        assertEquals(19, p("Out").getFoodLevel());
        p("Bob").setHealth(10);
        p("Out").setHealth(10);
        run("tick 80");
        assertEquals(10, p("Bob").getHealth());
        assertEquals(11, p("Out").getHealth());

        // Bob cannot break the floor or place stone. The daylight detector breaks without dropping
        // an item, and red stained glass can be placed.
        run("block 1 64 1 DAYLIGHT_DETECTOR", "Bob break 0 63 0", "Bob break 1 64 1",
                "Bob place 2 64 2 STONE", "Bob place 2 64 3 RED_STAINED_GLASS", "tick 1");
        assertEquals(Material.STONE, c.world().getBlockAt(0, 63, 0).getType());
        assertEquals(Material.AIR, c.world().getBlockAt(1, 64, 1).getType());
        assertEquals(0, c.world().getEntitiesByClass(Item.class).size());
        assertEquals(Material.AIR, c.world().getBlockAt(2, 64, 2).getType());
        assertEquals(Material.RED_STAINED_GLASS, c.world().getBlockAt(2, 64, 3).getType());
        // Creative mode lifts the building ban for Bob, and Out, who is not in a game, breaks
        // blocks freely.
        p("Bob").setGameMode(GameMode.CREATIVE);
        run("Bob break 0 63 0", "Out break 0 63 1");
        assertEquals(Material.AIR, c.world().getBlockAt(0, 63, 0).getType());
        assertEquals(Material.AIR, c.world().getBlockAt(0, 63, 1).getType());

        // A blocked command gets an explanation instead of the server's unknown-command reply, and
        // /valorant counts as /val. The admin, even after joining, gets the normal reply.
        String out = run("Bob /spawn");
        assertTrue(out.contains("Bob: Commands are blocked during a game."), out);
        assertTrue(out.contains("Bob: Allowed commands: /val, /valorant"), out);
        assertFalse(out.contains("Unknown command"), out);
        // The first /valorant leave only asks for confirmation.
        assertTrue(run("Bob /valorant leave").contains("Bob: Type /val leave again to confirm."));
        assertTrue(run("Out /spawn").contains("Out: Unknown command."));
        run("Admin /val join Ascent");
        assertTrue(run("Admin /spawn").contains("Admin: Unknown command."));
    }

    @Test
    void fallingBelowTheMinimumHeightKillsInALiveRoundAndADroppedSpikeIsGoneNextRound() {
        setUpArena("Ascent");
        // Zed has only joined, so falling below the height of 60 does nothing and he stays in
        // survival. The second /val leave confirms the leave.
        run("Admin /val setminheight Ascent 60", "join Zed", "Zed /val join Ascent", "Zed move 10.5 50 10.5");
        assertEquals(GameMode.SURVIVAL, p("Zed").getGameMode());
        run("Zed /val leave", "Zed /val leave");
        startMatch("Ascent", new String[] {"Bob", "Carl", "Dan", "Eve"}, new int[] {10, 11, 12, 13});
        goLive();
        Arena a = arena("Ascent");
        List<Player> atk = a.getPlayers().stream().map(c.server()::getPlayer)
                .filter(pl -> a.getTeam(pl).equals("attackers")).collect(Collectors.toList());
        assertEquals(2, atk.size());
        // Exactly one of the two attackers starts with the spike. That holder falls first, so the
        // spike is dropped.
        Player holder = atk.get(0).getInventory().contains(Material.TINTED_GLASS) ? atk.get(0) : atk.get(1);
        Player other = holder == atk.get(0) ? atk.get(1) : atk.get(0);

        // "~" keeps the current x and z. Dropping to y 59, below the limit of 60, kills during a
        // live round.
        String out = run(holder.getName() + " move ~ 59 ~");
        assertTrue(out.contains(holder.getName() + ": You died! Wait for the next round."), out);
        assertEquals(GameMode.SPECTATOR, holder.getGameMode());
        assertEquals(GameState.LIVE, a.getGameState());
        // The dead holder's spike lies on the ground and is tracked in droppedSpikes.
        assertEquals(1, spikesOnTheGround());
        assertEquals(1, plugin().getSpikeListener().droppedSpikes.size());

        // The second attacker's death ends the round. After 100 ticks the next buy phase has
        // started, the dropped spike is gone from the world and from the list, and one attacker
        // holds a spike again.
        run(other.getName() + " move ~ 59 ~");
        assertEquals(GameState.ROUND_END, a.getGameState());
        run("tick 100");
        assertEquals(GameState.BUY_PHASE, a.getGameState());
        assertEquals(0, spikesOnTheGround());
        assertTrue(plugin().getSpikeListener().droppedSpikes.isEmpty());
        assertEquals(1, atk.stream().filter(pl -> pl.getInventory().contains(Material.TINTED_GLASS)).count());
    }

    @Test
    void roundEndTakesBackAnUnusedShowstopperAndTourDeForce() {
        setUpArena("Ascent");
        startMatch("Ascent", new String[] {"Bob", "Carl"}, new int[] {12, 39});
        goLive();
        Arena a = arena("Ascent");
        // Eight points are given to each player so that sneak plus swap can activate both
        // ultimates into slot 4.
        for (int i = 0; i < 8; i++) {
            a.addUltimatePoint(p("Bob"));
            a.addUltimatePoint(p("Carl"));
        }
        run("Bob sneak on", "Bob swap", "Carl sneak on", "Carl swap");
        assertEquals("§e§lSHOWSTOPPER", p("Bob").getInventory().getItem(4).getItemMeta().getDisplayName());
        assertEquals("§e§lTOUR DE FORCE", p("Carl").getInventory().getItem(4).getItemMeta().getDisplayName());

        // 2200 ticks run until the round has ended without kills. Both unused ultimate items are
        // then removed from slot 4, and Bob is told his has expired.
        String out = run("tick 2200");
        assertEquals(GameState.ROUND_END, a.getGameState());
        assertTrue(out.contains("Bob: Showstopper has expired."), out);
        assertNull(p("Bob").getInventory().getItem(4));
        assertNull(p("Carl").getInventory().getItem(4));
    }

    @Test
    void joiningTheServerGoesToTheLobbyAndQuittingLeavesTheArena() {
        setUpArena("Ascent");
        run("Admin move 5.5 64 -5.5 90 0", "Admin /val setlobby", "join Bob");
        // Joining the server teleports the player to the point set with /val setlobby, yaw and
        // pitch included.
        assertEquals(new Location(c.world(), 5.5, 64, -5.5, 90, 0), p("Bob").getLocation());
        p("Bob").getInventory().setItem(7, new ItemStack(Material.ARROW, 2));
        run("Bob /val join Ascent", "quit Bob");
        assertTrue(arena("Ascent").getPlayers().isEmpty());
        // After quitting, Bob is out of the arena, and the 2 arrows put in slot 7 before he joined
        // are still there.
        assertEquals(2, p("Bob").getInventory().getItem(7).getAmount());
    }

    @Test
    void tabCompletesSubcommandsMapsPlayersAndModes() {
        setUpArena("Ascent");
        run("join Eve");
        // The completion lists are compared in exact order. The admin-only set subcommands are
        // hidden from Eve, who gets an empty list.
        assertEquals("Eve [tab]: join, leave, spectate, team, shop, agent, rank, report, surrender, ff, skinshop, party\n",
                run("tab Eve /val "));
        assertEquals("Admin [tab]: setlobby, setwaitlobby, setattackers, setdefenders, setplanta, setplantb, setplantc, "
                + "setmaxplayers, setminplayers, setleaderboard, setminheight\n", run("tab Admin /val set"));
        assertEquals("Eve [tab]: \n", run("tab Eve /val set"));
        assertEquals("Eve [tab]: Ascent\n", run("tab Eve /val join asc"));
        assertEquals("Admin [tab]: Ascent\n", run("tab Admin /val mode "));
        assertEquals("Eve [tab]: attackers, defenders\n", run("tab Eve /val team "));
        assertEquals("Eve [tab]: Eve\n", run("tab Eve /val spectate Ascent E"));
        // The order of players from the server is not fixed, so both orders are accepted.
        assertTrue(run("tab Admin /val money ").matches("Admin \\[tab\\]: (Admin, Eve|Eve, Admin)\n"));
        assertEquals("Admin [tab]: normal, swift, ranked, custom, tdm, skirmish\n", run("tab Admin /val mode Ascent "));
        assertEquals("Admin [tab]: 5, 7, 10, 13, 15\n", run("tab Admin /val mode Ascent custom "));
        assertEquals("Admin [tab]: vandal\n", run("tab Admin /val givegun Eve va"));
        assertEquals("Admin [tab]: iso, enemy\n", run("tab Admin /val isoult Ascent "));
    }

    @Test
    void moneyGivegunAndTrainingDummies() {
        setUpArena("Ascent");
        startMatch("Ascent", new String[] {"Bob", "Carl"}, new int[] {10, 11});
        Arena a = arena("Ascent");
        assertTrue(run("Admin /val money Bob 500").contains("Admin: Gave 500 credits to Bob."));
        // Bob had 800 after startMatch, so adding 500 gives 1300. The refused calls below leave
        // that unchanged.
        assertEquals(1300, a.getBalance(p("Bob")));
        assertTrue(run("Admin /val money Admin 5").contains("Admin: That player is not in a game."));
        assertTrue(run("Admin /val money Nobody 5").contains("Admin: Player not found."));
        assertTrue(run("Admin /val money Bob lots").contains("Admin: Please enter a valid number."));
        // The console may not give money, although givegun below works from the console.
        assertTrue(run("console val money Bob 5").contains("CONSOLE: Only players can use this command."));
        assertEquals(1300, a.getBalance(p("Bob")));

        assertTrue(run("console val givegun Bob vandal").contains("CONSOLE: Weapon Vandal was given to 1 player(s)."));
        // The Vandal is a diamond shovel tagged with its weapon id in the persistent data
        // container.
        ItemStack gun = p("Bob").getInventory().getItem(p("Bob").getInventory().first(Material.DIAMOND_SHOVEL));
        assertEquals("vandal", gun.getItemMeta().getPersistentDataContainer()
                .get(plugin().getWeaponManager().getWeaponKey(), PersistentDataType.STRING));
        // @a gives the gun to all three online players: Admin, Bob and Carl.
        assertTrue(run("console val givegun @a sheriff").contains("CONSOLE: Weapon Sheriff was given to 3 player(s)."));
        assertTrue(run("Admin /val givegun Admin ghost").contains("Admin: Weapon Ghost was given to 1 player(s)."));
        assertTrue(p("Admin").getInventory().contains(Material.WOODEN_HOE));
        assertTrue(run("console val givegun Nobody vandal").contains("CONSOLE: Player not found."));
        assertTrue(run("console val givegun Bob nerf").contains("CONSOLE: Weapon not found. Check your guns.yml."));
        assertTrue(run("console val givegun Bob").contains("CONSOLE: Usage: /val givegun <player> <gun_id>"));

        // Both spawns succeed. cleardummies removes 0 dummies from 30.5 64 30.5 but 2 back at the
        // origin, so it only clears dummies near the admin.
        assertTrue(run("Admin /val spawndummy", "Admin /val spawndummy").contains("Admin: Training dummy spawned."));
        assertEquals(2, c.world().getEntitiesByClass(ArmorStand.class).size());
        assertTrue(run("Admin move 30.5 64 30.5", "Admin /val cleardummies").contains("Admin: Removed 0 dummies."));
        assertTrue(run("Admin move 0.5 64 0.5", "Admin /val cleardummies").contains("Admin: Removed 2 dummies."));
        assertEquals(0, c.world().getEntitiesByClass(ArmorStand.class).size());
    }
}
