/*
 * Runs a simulated server with text commands through run() to check agent abilities from start to
 * finish. Each test sets up the ascent arena and starts a two-player match with chosen agent
 * picks. It then buys charges through the shop menu, switches to the live round and steps ticks
 * while watching chat, inventory slots, velocity, potion effects and health. run() returns the
 * chat as "Name: message" lines, and an empty string means nobody was told anything.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * Agent abilities bought in the buy menu and cast by right-click in a round, the passives on
 * sneak and ziplines. The admin of setUpArena stands at 0.5 64 0.5, so no one is put there.
 */
class AbilitiesTest extends ServerTestBase {

    /** Bob plays the agent at picker slot bob, Eve the one at eve; the match is in its buy phase. */
    void match(int bob, int eve) {
        setUpArena("ascent");
        startMatch("ascent", new String[] {"Bob", "Eve"}, new int[] {bob, eve});
    }

    /** NAME opens the buy menu and clicks each shop slot (the menu takes one click per 200 ms). */
    String buy(String name, int... slots) {
        StringBuilder out = new StringBuilder(run(name + " /val shop"));
        // Each click follows a quarter-second wait so that it clears the menu's 200 ms gap. All
        // output is joined together so callers can look for the purchase messages.
        for (int slot : slots) out.append(run("wait 0.25", name + " click " + slot));
        return out + run(name + " close");
    }

    @Test
    void boughtUpdraftIsRefusedInBuyPhaseThenLaunchesJettInTheLiveRound() {
        match(10, 37);
        assertTrue(buy("Bob", 39).contains("Bob: Ability charge purchased."));
        Player bob = c.player("Bob");
        // Compared with the 800 credits seen after a free buy in another test, the balance of 650
        // means this charge cost 150. The charge sits in hotbar slot 6 as lime dye.
        assertEquals(650, arena("ascent").getBalance(bob));
        assertEquals(Material.LIME_DYE, bob.getInventory().getItem(6).getType());

        // A cast during the buy phase is refused and must not use up the charge.
        assertTrue(run("Bob hold 6", "Bob right").contains("Bob: This ability only works during a live round."));
        assertEquals(Material.LIME_DYE, bob.getInventory().getItem(6).getType());

        goLive();
        assertTrue(run("Bob right").contains("Bob: Updraft!"));
        // The launch sets exactly 1.25 upward velocity. Bob is above 70 after 10 ticks and back on
        // the ground at 64 after 70.
        assertEquals(1.25, bob.getVelocity().getY(), 1e-9);
        // The spent slot turns into a red pane, and the round's purchase record gains a "used:"
        // entry.
        assertEquals(Material.RED_STAINED_GLASS_PANE, bob.getInventory().getItem(6).getType());
        assertTrue(arena("ascent").currentRoundPurchases.get(bob.getUniqueId()).contains("used:jett_updraft"));
        run("tick 10");
        assertTrue(bob.getLocation().getY() > 70);
        run("tick 60");
        assertEquals(64, bob.getLocation().getY(), 1e-9);
        // With the charge spent, another right-click produces no message.
        assertEquals("", run("Bob right"));
    }

    @Test
    void healingOrbIsFreeHealsSageAndThenWaitsOutTheSignatureCooldown() {
        match(37, 10);
        buy("Bob", 40);
        Player bob = c.player("Bob");
        // The balance stays at 800 after buying slot 40, so the orb was free.
        assertEquals(800, arena("ascent").getBalance(bob));
        goLive();
        // Eve is moved into place and hits Bob so his health drops below 15 and the heal can be
        // measured.
        run("Eve move -28.5 64 0.5", "Eve hold 2", "Eve hit Bob");
        double hurt = bob.getHealth();
        assertTrue(hurt < 15);

        // A right-click while sneaking produces no output. The cast below, made standing, finds no
        // ally and heals Bob himself by 6.
        assertEquals("", run("Bob hold 7", "Bob sneak on", "Bob right", "Bob sneak off"));
        String out = run("Bob right");
        assertTrue(out.contains("Bob: Healing Orb used.") && out.contains("Bob: No ally to target."));
        assertEquals(hurt + 6, bob.getHealth(), 1e-9);

        out = run("Bob right");
        // The pattern accepts 29 or 30 seconds, so the time passing between the two casts cannot
        // make the test fail. Health stays the same.
        assertTrue(out.matches("(?s)Bob: Ability on cooldown: (29|30)s\\R?"), out);
        assertEquals(hurt + 6, bob.getHealth(), 1e-9);
    }

    @Test
    void flashDriveLandsAndBlindsTheEnemyWhoSeesKayo() {
        match(20, 10);
        buy("Bob", 39, 39);
        Player bob = c.player("Bob");
        // Buying the same slot twice stacks two charges, and one throw leaves one.
        assertEquals(2, bob.getInventory().getItem(6).getAmount());
        goLive();
        // Yaw -90 makes Bob face +x toward Eve, with pitch 30 aimed downward. Eve at x 9.5 has yaw
        // 90 and faces back toward him.
        run("Bob move 0.5 64 5.5 -90 30", "Eve move 9.5 64 5.5 90 0");

        assertTrue(run("Bob hold 6", "Bob right").contains("Bob: FLASH/drive thrown."));
        assertEquals(1, bob.getInventory().getItem(6).getAmount());
        // The blind is not instant: it arrives within the next 30 ticks. The thrower himself is
        // not blinded.
        assertFalse(c.player("Eve").hasPotionEffect(PotionEffectType.BLINDNESS));
        String out = run("tick 30");
        assertTrue(out.contains("Eve: You were blinded by FLASH/drive!"));
        assertTrue(c.player("Eve").hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(bob.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void aWallBetweenTheEnemyAndSkyesBirdOrVysesRoseKeepsHimFromBeingBlinded() {
        match(22, 40);
        buy("Bob", 40);
        buy("Eve", 40);
        goLive();
        // Three stone blocks at x 6, from y 64 to 66, block the line between x 0.5 and x 10.5, so
        // neither player's flash reaches the other.
        run("block 6 64 5 STONE", "block 6 65 5 STONE", "block 6 66 5 STONE", "Bob move 0.5 64 5.5 -90 0", "Eve move 10.5 64 5.5 90 30");
        run("Bob hold 7", "Bob right", "tick 10");
        assertFalse(c.player("Eve").hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(run("Eve hold 7", "Eve right").contains("Eve: Arc Rose placed."));
        // Eve's second right-click and one tick still leave Bob, behind the wall, without
        // blindness.
        run("Eve right", "tick 1");
        assertFalse(c.player("Bob").hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void sovasDroneTellsTheEnemyOnceThatHeIsRevealed() {
        match(19, 10);
        buy("Bob", 38);
        goLive();
        run("Bob move 0.5 64 5.5 -90 0", "Eve move 8.5 64 5.5 90 0");
        String out = run("Bob hold 5", "Bob right", "tick 45");
        // Splitting with limit -1 counts every occurrence, so the message must appear exactly once
        // during the 45 ticks, even though the glowing effect stays.
        assertEquals(1, out.split("Eve: You were revealed!", -1).length - 1, out);
        assertTrue(c.player("Eve").hasPotionEffect(PotionEffectType.GLOWING));
    }

    @Test
    void fragmentExplodesWhereItLandsAndHurtsThoseAround() {
        match(20, 10);
        buy("Bob", 38);
        goLive();
        run("Bob move 0.5 64 5.5 -90 5", "Eve move 11.5 64 5.5 90 0");
        Player bob = c.player("Bob"), eve = c.player("Eve");
        assertTrue(run("Bob hold 5", "Bob right").contains("Bob: FRAG/ment thrown."));
        assertEquals(Material.RED_STAINED_GLASS_PANE, bob.getInventory().getItem(5).getType());
        // Nothing happens during the first 4 ticks. Over the next 80, Eve, 11 blocks away, is hit
        // four times and ends at 4 health, while Bob takes no damage.
        assertEquals("", run("tick 4"));
        String out = run("tick 80");
        assertEquals(4, out.split("Eve: You were hit by FRAG/ment!", -1).length - 1);
        assertEquals(4, eve.getHealth(), 1e-9);
        assertEquals(20, bob.getHealth(), 1e-9);
    }

    @Test
    void turretPlacedByKilljoyShootsAnEnemyInSight() {
        match(38, 10);
        buy("Bob", 40);
        goLive();
        run("Bob move 0.5 64 5.5 -90 0", "Eve move 8.5 64 5.5 90 0");
        assertTrue(run("Bob hold 7", "Bob right").contains("Bob: Turret placed."));
        // Bob walks away before the ticks run, so any damage comes from the turret alone. Eve ends
        // at 11 health.
        run("Bob move -5.5 64 5.5", "tick 40");
        assertEquals(11, c.player("Eve").getHealth(), 1e-9);
    }

    @Test
    void rendezvousAnchorTeleportsChamberBackWithinRangeAndTrademarkSlowsEnemies() {
        match(39, 10);
        buy("Bob", 38, 40);
        // Placing the anchor during the buy phase is refused.
        assertTrue(run("Bob hold 7", "Bob right").contains("Bob: This ability only works during a live round."));
        goLive();
        run("Bob move 0.5 64 5.5 -90 0", "Eve move -20.5 64 20.5 90 0");
        assertTrue(run("Bob right").contains("Bob: Rendezvous anchor placed."));
        assertTrue(run("Bob hold 5", "Bob right").contains("Bob: Trademark placed."));

        // From 20 blocks away the teleport is refused, and from 10 it works and puts Bob back at x
        // 0.5. The next cast then runs into the cooldown.
        assertTrue(run("Bob move 20.5 64 5.5", "Bob hold 7", "Bob right").contains("Bob: Too far from your anchor."));
        assertTrue(run("Bob move 10.5 64 5.5", "Bob right").contains("Bob: Teleported to your anchor."));
        assertEquals(0.5, c.player("Bob").getLocation().getX(), 1e-9);
        assertTrue(run("Bob right").startsWith("Bob: Ability on cooldown:"));

        assertFalse(c.player("Eve").hasPotionEffect(PotionEffectType.SLOWNESS));
        // Eve stands far off with no effect. Once she is moved to 0.5 64 8.5, near where the
        // trademark was placed, she is slowed within 10 ticks.
        run("Eve move 0.5 64 8.5", "tick 10");
        assertTrue(c.player("Eve").hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void tejosShopItemsEachRunTheAbilityTheyAreNamedAfter() {
        match(25, 10);
        buy("Bob", 39, 40);
        goLive();
        run("Bob move 0.5 64 5.5 -90 0");
        // The items in slots 6 and 7 each fire the ability that their message names.
        assertTrue(run("Bob hold 6", "Bob right").contains("Bob: Special Delivery fired."));
        assertTrue(run("Bob hold 7", "Bob right").contains("Bob: Guided Salvo fired."));
    }

    @Test
    void jettGlidesOnSneakInTheAirAndHushPullsTheNearestDroppedItem() {
        match(10, 9);
        buy("Bob", 39);
        goLive();
        Player bob = c.player("Bob");
        // Sneaking on the ground gives no slow falling. After an updraft and 12 ticks in the air,
        // sneaking gives it, and releasing sneak removes it.
        run("Bob move 0.5 64 5.5", "Bob sneak on", "tick 1");
        assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        run("Bob sneak off", "Bob hold 6", "Bob right", "tick 12", "Bob sneak on", "tick 1");
        assertTrue(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        run("Bob sneak off", "tick 1");
        assertFalse(bob.hasPotionEffect(PotionEffectType.SLOW_FALLING));

        // Whoever started with the spike (tinted glass) drops it from slot 3 at 10.5 64 10.5. Eve
        // is then placed 8 blocks away along z.
        String carrier = bob.getInventory().contains(Material.TINTED_GLASS) ? "Bob" : "Eve";
        run(carrier + " move 10.5 64 10.5 0 0", carrier + " hold 3", carrier + " drop", "tick 20", "Eve move 10.5 64 18.5");
        // The spike is the only dropped item in the world, so the first Item found is the spike.
        Item spike = c.world().getEntitiesByClass(Item.class).iterator().next();
        Player eve = c.player("Eve");
        double before = spike.getLocation().distance(eve.getLocation());
        run("Eve sneak on");
        // Sneaking pulls the item toward Eve at a speed of exactly 0.8, and within 3 ticks it is
        // more than 2 blocks closer.
        assertEquals(0.8, spike.getVelocity().length(), 1e-9);
        run("tick 3");
        assertTrue(spike.getLocation().distance(eve.getLocation()) < before - 2);
    }

    @Test
    void ziplineRidesToTheFarAnchorAndSneakingStopsTheRide() {
        setUpArena("ascent");
        // The zipline's anchors are set at z 10.5 and z 30.5 before the match starts, and the
        // admin then goes back to the spot named in the class comment.
        run("Admin move 10.5 64 10.5", "Admin /val pos1", "Admin move 10.5 64 30.5", "Admin /val pos2", "Admin /val addzipline ascent", "Admin move 0.5 64 0.5");
        startMatch("ascent", new String[] {"Bob", "Eve"}, new int[] {10, 37});
        goLive();
        Player bob = c.player("Bob");
        run("Bob hold 4", "Bob move 11.5 64 11.5", "Bob right");
        // Riding turns gravity off. After 40 ticks the ride is over, gravity is back and Bob is
        // within 2.5 blocks of the far anchor.
        assertTrue(arena("ascent").isZiplining(bob));
        assertFalse(bob.hasGravity());
        run("tick 40");
        assertFalse(arena("ascent").isZiplining(bob));
        assertTrue(bob.hasGravity());
        assertTrue(bob.getLocation().distance(new Location(c.world(), 10.5, 64, 30.5)) < 2.5, bob.getLocation().toString());

        // Riding back and sneaking after 10 ticks stops him partway, between z 20 and z 27.
        run("Bob right", "tick 10", "Bob sneak on", "tick 21");
        assertFalse(arena("ascent").isZiplining(bob));
        double z = bob.getLocation().getZ();
        assertTrue(z > 20 && z < 27, bob.getLocation().toString());
    }
}
