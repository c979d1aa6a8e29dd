/*
 * Checks the spike through a live round set up by the parent class: the round hands it to an
 * attacker, who carries it and plants it by sneaking and right-clicking on site A at 0 64 29. The
 * block placed there counts down until it ends the round, and a defender may defuse it by sneaking
 * on that block. When dropped by hand, by falling out of the map or by dying in Iso's duel, it
 * lies as an item for a teammate to pick up. The spike is recognised by its tinted glass item, and
 * its block by its position.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** The spike: carrying, dropping, planting on a site, the timer, defusing. Site A is at 0.5 64 30.5. */
class SpikeTest extends LiveRound {

    /** The attacker the round gave the spike to. */
    String carrier() {
        // Only the attacker names used by these tests are searched; the round picks the carrier
        // among them.
        for (String n : new String[] {"Bob", "Tom", "Ann"}) {
            if (carries(n)) return n;
        }
        throw new AssertionError("no attacker carries the spike");
    }

    boolean carries(String name) {
        return c.player(name).getInventory().contains(Material.TINTED_GLASS);
    }

    Material block(int x, int y, int z) {
        return c.world().getBlockAt(x, y, z).getType();
    }

    /** The carrier stands on site A, holds the spike and starts planting it at 0 64 29. */
    String plant(String who) {
        // The spike's slot depends on the round, so it is looked up before holding it.
        int slot = c.player(who).getInventory().first(Material.TINTED_GLASS);
        // Planting needs the carrier to stand on the site, sneak and right-click the block below
        // the planting spot, 0 63 29.
        return run(who + " move 0.5 64 28.5", who + " hold " + slot, who + " sneak on", who + " right 0 63 29");
    }

    @Test
    void anAttackerPlantsTheSpikeAndItExplodesAfter45Seconds() {
        live("Bob", "Eve", 10);
        // 90 ticks finish the plant, passing the 50% progress shown on the way.
        String out = plant("Bob") + run("tick 90");
        assertTrue(out.contains("Bob [actionbar]: Planting... 50%") && out.contains("Eve [title]: SPIKE PLANTED | Defenders, defuse it!"), out);
        assertEquals(Material.TINTED_GLASS, block(0, 64, 29));
        assertTrue(arena("ascent").isSpikePlanted());
        assertFalse(carries("Bob"));

        // After 880 more ticks the round is still live; the next 30 set the spike off.
        run("tick 880");
        assertEquals(GameState.LIVE, arena("ascent").getGameState());
        out = run("tick 30");
        assertTrue(out.contains("ATTACKERS won the round!"), out);
        // Bob stood by the spike, Eve at her spawn 30 blocks away.
        assertEquals(GameMode.SPECTATOR, c.player("Bob").getGameMode());
        assertEquals(20, c.player("Eve").getHealth());
    }

    @Test
    void plantingNeedsASiteAFreeBlockAndAPlayerWhoKeepsStill() {
        live("Bob", "Eve", 10);
        run("Bob move 0.5 64 10.5", "Bob hold 3", "Bob sneak on");
        // Off the site the right-click is refused before any planting starts.
        assertTrue(run("Bob right 0 63 10").contains("Bob [actionbar]: You can only plant on a site!"));
        // A stone block in the planting spot leaves no room; it is removed again before the next
        // tries.
        run("block 0 64 29 STONE");
        assertTrue(plant("Bob").contains("Bob: Not enough space to plant here."));
        run("block 0 64 29 AIR");

        // Stopping the sneak, or moving 8 blocks away, cancels the plant midway.
        String out = plant("Bob") + run("tick 20", "Bob sneak off", "tick 5");
        assertTrue(out.contains("Bob [actionbar]: Planting cancelled."), out);
        out = plant("Bob") + run("tick 20", "Bob move 0.5 64 20.5", "tick 5");
        assertTrue(out.contains("Bob [actionbar]: Planting cancelled."), out);
        assertFalse(arena("ascent").isSpikePlanted());
        assertEquals(Material.AIR, block(0, 64, 29));
        assertTrue(carries("Bob"));
    }

    @Test
    void aDroppedSpikeIsPickedUpByATeammateButNotByADefender() {
        live("Bob,Tom", "Eve", 10);
        String k = carrier(), mate = k.equals("Bob") ? "Tom" : "Bob";
        // The carrier drops the spike at the centre and walks off while his teammate stays 20
        // blocks south; Eve then stands on it for 60 ticks.
        run(k + " move 0.5 64 0.5 0 90", k + " hold 3", k + " drop", k + " move 0.5 64 -10.5", mate + " move 0.5 64 -20.5",
                "Eve move 0.5 64 0.5", "tick 60");
        assertFalse(carries(k));
        assertFalse(carries("Eve"));
        // Neither the dropper nor the defender picked it up, so the spike still lies as the only
        // item entity.
        assertEquals(1, c.world().getEntitiesByClass(Item.class).size());

        // Once Eve leaves, the teammate reaches the spike and picks it up within 2 ticks.
        String out = run("Eve move 0.5 64 20.5", mate + " move 0.5 64 0.5", "tick 2");
        assertTrue(out.contains(k + ": " + mate + " picked up the spike."), out);
        assertTrue(carries(mate));
    }

    @Test
    void aDefenderDefusesBySneakingOnThePlantedSpike() {
        live("Bob", "Eve", 10);
        plant("Bob");
        run("tick 90", "Bob move 0.5 64 10.5", "Eve move 0.5 64 27.5");
        // A right-click without sneaking only prompts how to defuse.
        assertTrue(run("Eve right 0 64 29").contains("Eve [actionbar]: Sneak and right click to defuse."));
        // Other tinted glass in the map is no spike.
        assertFalse(run("block 2 64 27 TINTED_GLASS", "Eve sneak on", "Eve right 2 64 27", "tick 20", "Eve sneak off").contains("Defus"));
        // Stopping the sneak partway cancels the defuse, so the next try starts over.
        String out = run("Eve sneak on", "Eve right 0 64 29", "tick 60", "Eve sneak off", "tick 20");
        assertTrue(out.contains("Eve [actionbar]: Defuse cancelled."), out);

        // After 190 ticks the bar is full but not yet done, and the next 20 complete the defuse.
        out = run("Eve sneak on", "Eve right 0 64 29", "tick 190");
        assertTrue(out.contains("Defusing ██████████ 10") && !out.contains("DEFUSED"), out);
        out = run("tick 20");
        assertTrue(out.contains("Eve [actionbar]: SPIKE DEFUSED!"), out);
        assertEquals(Material.AIR, block(0, 64, 29));
        assertFalse(arena("ascent").isSpikePlanted());
        // The defuse has won the round: Eve falling before it ends does not hand it to the attackers.
        out = kill("Bob", "Eve") + run("tick 100");
        assertTrue(out.contains("DEFENDERS won the round!") && !out.contains("ATTACKERS won"), out);
    }

    @Test
    void theSpikeReturnsToSpawnWhenItsCarrierFallsAndDropsWhereHeDies() {
        // Five players: the balance keeps the sides within one of each other.
        live("Bob,Tom,Ann", "Eve,Zed", 10);
        String k = carrier();
        String[] mates = Stream.of("Bob", "Tom", "Ann").filter(n -> !n.equals(k)).toArray(String[]::new);
        // A minimum height of 60 means the carrier's drop to y 59 takes him out of the match.
        run("Admin /val setminheight ascent 60", mates[0] + " move 0.5 64 -20.5", mates[1] + " move 0.5 64 -40.5");
        String out = run(k + " move 0.5 59 0.5");
        assertTrue(out.contains(mates[1] + ": The spike has been dropped!"), out);
        assertEquals(GameMode.SPECTATOR, c.player(k).getGameMode());
        assertFalse(carries(k));
        Item spike = c.world().getEntitiesByClass(Item.class).iterator().next();
        // The spike falls at x 30.5, the attacker spawn set by setUpArena, not where the carrier
        // fell.
        assertEquals(30.5, spike.getLocation().getX(), 1e-9);
        assertTrue(spike.getItemStack().getItemMeta().getDisplayName().contains("SPIKE"));
        assertTrue(run(mates[0] + " move 30.5 64 0.5", "tick 25").contains(mates[0] + " picked up the spike."));

        run("Eve move 20.5 64 0.5", "Eve hold 1");
        // Two shots are fired so the carrier dies and drops the spike where he stands.
        shoot("Eve", -90, 0);
        out = shoot("Eve", -90, 0);
        assertTrue(out.contains(mates[1] + ": " + mates[0] + " died and dropped the spike!"), out);
        assertEquals(GameMode.SPECTATOR, c.player(mates[0]).getGameMode());
        assertTrue(run(mates[1] + " move 30.5 64 0.5", "tick 25").contains(mates[1] + " picked up the spike."));
        assertTrue(carries(mates[1]));
    }

    @Test
    void theSpikeDroppedByIsosDuelCanBePickedUpAndPlanted() {
        live("Bob,Tom", "Eve", 13);
        run("Admin move 0.5 64 60.5", "Admin /val isoult ascent iso", "Admin move 0.5 64 70.5", "Admin /val isoult ascent enemy",
                "Admin move 0.5 64 100.5");
        String k = carrier(), mate = k.equals("Bob") ? "Tom" : "Bob";
        // Six points fill the carrier's ultimate.
        for (int i = 0; i < 6; i++) arena("ascent").addUltimatePoint(c.player(k));
        // Sneaking and swapping hands starts the ultimate, which moves the carrier into the duel
        // at z 60.5 and leaves the spike behind.
        run(k + " move 0.5 64 0.5 -90 0", mate + " move 0.5 64 -20.5", "Eve move 10.5 64 0.5", k + " sneak on", k + " swap");
        assertFalse(carries(k));
        assertEquals(60.5, c.player(k).getLocation().getZ(), 1e-9);

        String out = run(mate + " move 0.5 64 0.5", "tick 25");
        assertTrue(out.contains(mate + " picked up the spike."), out);
        // The teammate who picked up the dropped spike can plant it as usual.
        out = plant(mate) + run("tick 90");
        assertTrue(out.contains("SPIKE PLANTED"), out);
        assertTrue(arena("ascent").isSpikePlanted());
    }
}
