/*
 * Plays rounds on the ascent arena through console lines and checks how ultimate points are earned
 * and how a cast uses them. liveRound, or LiveRound's live, brings a match to a live round. charge
 * then adds points straight through the arena until canUseUltimate is true, so the casting tests
 * do not depend on earning. ult casts by swapping hands while sneaking, and the tests check the
 * result through chat, held items, potion effects and positions after ticks pass.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * Ult points from orbs, plants, defuses and kills; ultimates cast with sneak + swap hands (F).
 * The admin of setUpArena stands at 0.5 64 0.5, so no one is put there.
 */
class UltimatesTest extends LiveRound {

    /** A and B play the agents at picker slots a and b; the round is LIVE. */
    void liveRound(String a, int agentA, String b, int agentB) {
        setUpArena("ascent");
        startMatch("ascent", new String[] {a, b}, new int[] {agentA, agentB});
        goLive();
    }

    /** NAME gets the points its agent's ultimate needs (the precondition; earning them is tested below). */
    void charge(String name) {
        // Adds one point at a time, so it fits any cost: 6 for slot 10 and 8 for slot 12, as the
        // "Ultimate points: 1/n" lines in the tests show.
        Player p = c.player(name);
        while (!arena("ascent").canUseUltimate(p)) arena("ascent").addUltimatePoint(p);
    }

    /** NAME presses F while sneaking. */
    String ult(String name) {
        // The swap falls between sneak on and sneak off, and releasing sneak afterwards means
        // later steps start from a standing player.
        return run(name + " sneak on", name + " swap", name + " sneak off");
    }

    @Test
    void orbsPlantsAndDefusesEarnPointsAndTheUltimateWaitsForThem() {
        setUpArena("ascent");
        // The orb is placed where the admin stands, so the admin steps to 5.5 64 10.5 and then
        // back to 0.5 64 0.5, the spot that is kept free of players.
        run("Admin move 5.5 64 10.5", "Admin /val addultorb ascent", "Admin move 0.5 64 0.5");
        startMatch("ascent", new String[] {"Bob", "Eve"}, new int[] {10, 37});
        goLive();
        Arena arena = arena("ascent");
        Player bob = c.player("Bob");
        // With no points the cast is refused.
        assertTrue(ult("Bob").contains("Bob: Your ultimate is not ready yet."));

        // Bob stands one block from the orb, sneaks for 40 ticks, stops for 2 and sneaks again;
        // the break resets the count.
        run("Bob move 5.5 64 11.5", "Bob sneak on", "tick 40", "Bob sneak off", "tick 2", "Bob sneak on");
        // 40 ticks of the new sneak are not enough.
        assertFalse(run("tick 40").contains("Ultimate orb collected"));
        // 22 more ticks make 62 unbroken ticks and the orb is collected; its point is the first of
        // the 6 that Bob's agent needs.
        String out = run("tick 22", "Bob sneak off");
        assertTrue(out.contains("Bob: Ultimate orb collected! (+1 point)") && out.contains("Bob: Ultimate points: 1/6"));
        assertEquals(1, arena.getUltimatePoints(bob));
        // Another 62 ticks of sneaking earn nothing, so the orb gives its point only once.
        run("Bob sneak on", "tick 62", "Bob sneak off");
        assertEquals(1, arena.getUltimatePoints(bob));

        // The arena assigns the sides, so the test finds out which of the two attacks.
        Player atk = "attackers".equals(arena.getTeam(bob)) ? bob : c.player("Eve");
        Player def = atk == bob ? c.player("Eve") : bob;
        // Points are compared with these starting values, because the orb point may belong to
        // either player.
        int atkPoints = arena.getUltimatePoints(atk), defPoints = arena.getUltimatePoints(def);
        String a = atk.getName(), d = def.getName();
        // The attacker holds hotbar slot 3 and right-clicks block 0 63 30 while sneaking; 90 ticks
        // finish the plant, which is worth one point.
        run(a + " move 0.5 64 28.5", a + " hold 3", a + " sneak on", a + " right 0 63 30", "tick 90", a + " sneak off");
        assertTrue(arena.isSpikePlanted());
        assertEquals(atkPoints + 1, arena.getUltimatePoints(atk));
        // The defender right-clicks 0 64 30, one block higher, and 230 ticks finish the defuse,
        // which is worth one point.
        run(d + " move 1.5 64 28.5", d + " sneak on", d + " right 0 64 30", "tick 230");
        assertEquals(defPoints + 1, arena.getUltimatePoints(def));
    }

    @Test
    void showstopperGivesALauncherWhoseRocketLandsAndItsKillEarnsAPoint() {
        liveRound("Bob", 12, "Eve", 37);
        // Yaw -90 faces +x, because getDirection gives (-sin(-90°), 0, cos(-90°)) = (1, 0, 0). Bob
        // at x 0.5 therefore looks straight at Eve at x 6.5 on the same z, and Eve's yaw of 90
        // faces him back.
        run("Bob move 0.5 64 5.5 -90 0", "Eve move 6.5 64 5.5 90 0");
        charge("Bob");
        String out = ult("Bob");
        assertTrue(out.contains("Eve: Bob used the RAZE ultimate!") && out.contains("Bob: HERE COMES THE PARTY!"));
        Player bob = c.player("Bob");
        assertEquals(Material.WARPED_FUNGUS_ON_A_STICK, bob.getInventory().getItemInMainHand().getType());
        // Casting spends all the points.
        assertEquals(0, arena("ascent").getUltimatePoints(bob));

        run("Bob right");
        // After the shot, hotbar slot 4 is empty.
        assertNull(bob.getInventory().getItem(4));
        // Ten ticks let the rocket cover the 6 blocks to Eve, and the kill gives Bob 1 of the 8
        // points his agent needs.
        out = run("tick 10");
        assertTrue(out.contains("Bob killed Eve"), out);
        assertTrue(out.contains("Bob: Ultimate points: 1/8"));
    }

    @Test
    void nullCmdSuppressesEnemiesAbilitiesAndUltimate() {
        // Own names: the suppression is kept in a static map for 12 s of real time.
        setUpArena("ascent");
        startMatch("ascent", new String[] {"Kay", "Sil"}, new int[] {20, 38});
        // Sil buys from shop slot 40 before goLive.
        run("Sil /val shop", "wait 0.25", "Sil click 40", "Sil close");
        goLive();
        run("Kay move 0.5 64 5.5 -90 0", "Sil move 10.5 64 5.5 90 0");
        charge("Kay");
        charge("Sil");
        // One more tick lets the suppression reach Sil.
        String out = ult("Kay") + run("tick 1");
        assertTrue(out.contains("Kay: NULL/cmd active!") && out.contains("Sil: You are suppressed! Abilities disabled."));
        assertTrue(c.player("Sil").hasPotionEffect(PotionEffectType.BLINDNESS));
        // Only the enemy is blinded, not the caster.
        assertFalse(c.player("Kay").hasPotionEffect(PotionEffectType.BLINDNESS));

        // Sil was charged too, so a refused ultimate comes from the suppression and not from
        // missing points; Sil then tries the item in hotbar slot 7.
        out = ult("Sil") + run("Sil hold 7", "Sil right");
        assertTrue(out.contains("Sil: You are suppressed! Abilities disabled."));
        assertFalse(out.contains("ultimate!") || out.contains("Turret placed."));
        // The refused cast kept Sil's points.
        assertTrue(arena("ascent").canUseUltimate(c.player("Sil")));
        // The lime dye in slot 7 was not used up.
        assertEquals(Material.LIME_DYE, c.player("Sil").getInventory().getItem(7).getType());
        // The end message arrives within 200 ticks.
        assertTrue(run("tick 200").contains("Kay: NULL/cmd has ended."));
    }

    @Test
    void hushsWaveLiftsTheEnemyButNotTheTeammateInItsPath() {
        // Tom is Bob's teammate and Eve is the enemy.
        live("Bob,Tom", "Eve", 9);
        // All three stand on z 5.5: Bob at x 0.5 faces +x, Tom at x 4.5 stands in the path, and
        // Eve at x 8.5 is further along.
        run("Bob move 0.5 64 5.5 -90 0", "Tom move 4.5 64 5.5", "Eve move 8.5 64 5.5");
        charge("Bob");
        ult("Bob");
        // Ten ticks let the wave reach both of them.
        run("tick 10");
        assertTrue(c.player("Eve").hasPotionEffect(PotionEffectType.LEVITATION));
        assertFalse(c.player("Tom").hasPotionEffect(PotionEffectType.LEVITATION));
    }

    @Test
    void fromTheShadowsMovesOmenToTheSpotHeLooksAt() {
        liveRound("Bob", 28, "Eve", 37);
        // Yaw -90 with pitch 30 looks along +x and downward: getDirection gives (cos 30°, -sin
        // 30°, 0) ≈ (0.866, -0.5, 0).
        run("Bob move 0.5 64 5.5 -90 30");
        charge("Bob");
        String out = ult("Bob");
        assertTrue(out.contains("Bob: From the Shadows..."));
        // The cast does not move Bob at once.
        assertEquals(0.5, c.player("Bob").getLocation().getX(), 1e-9);
        out = run("tick 40");
        assertTrue(out.contains("Bob: You emerged from the shadows."));
        // After 40 ticks Bob has moved 2 blocks in the direction he faces, from x 0.5 to x 2.5.
        assertEquals(2.5, c.player("Bob").getLocation().getX(), 1e-9);
        assertTrue(c.player("Bob").hasPotionEffect(PotionEffectType.INVISIBILITY));
    }
}
