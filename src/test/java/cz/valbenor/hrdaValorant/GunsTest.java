/*
 * Fires guns, the knife, practice dummies and doors through console scripts and checks health,
 * ammo, messages and block or entity state. LiveRound builds the common fixture: a LIVE round on
 * ascent with the first names attacking. Its `shoot` waits out the fire rate, so repeated shots in
 * a test are all counted. GunsTest uses that fixture or, for out-of-game cases, joins players
 * directly. Tests that rewrite guns.yml restart the server and replace the shared `c`.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.Console;

/** A LIVE round on ascent with fixed sides; the admin waits off the line of fire. */
abstract class LiveRound extends ServerTestBase {

    /**
     * Names are comma-separated and must contain no spaces, because they are passed as single
     * tokens to "api start". team1Attacks=true makes the first list the attackers, and every
     * player picks the agent at menu slot agentSlot.
     */
    void live(String attackers, String defenders, int agentSlot) {
        setUpArena("ascent");
        String all = attackers + "," + defenders;
        // Parks the admin far down +z so that shots fired along +x from the origin never reach the
        // admin.
        run("Admin move 0.5 64 100.5");
        for (String n : all.split(",")) run("join " + n);
        run("api start ascent " + attackers + " " + defenders + " team1Attacks=true");
        for (String n : all.split(",")) run(n + " /val agent", n + " click " + agentSlot);
        // After these 80 ticks the match is in its buy phase, which goLive then ends.
        run("tick 80");
        goLive();
    }

    /** Waits out the fire rate, aims and right-clicks. */
    String shoot(String who, double yaw, double pitch) {
        // The 0.2 s wait is longer than the classic's 150 ms fire rate, so back-to-back shoot
        // calls each fire.
        return run("wait 0.2", who + " look " + yaw + " " + pitch, who + " right");
    }

    double hp(String name) {
        return c.player(name).getHealth();
    }
}

/** Guns, the knife, practice dummies and doors, fired from the console. */
class GunsTest extends LiveRound {

    // From Bob at 0.5 64 0.5 facing +x, these pitches hit a player standing 10 blocks away
    // in the body (0.7-1.45 above the feet) and in the legs (below 0.7).
    static final double BODY = 3.7, LEGS = 7.6;

    @Test
    void aGunFiresInALiveRound() {
        live("Bob", "Eve", 10);
        // Bob faces +x with pitch 0 and hits Eve's head at 10 blocks: the classic's 5.2 times 2.5
        // is 13, leaving Eve at 7, and the magazine drops from 12 to 11.
        String out = run("Bob move 0.5 64 0.5 -90 0", "Eve move 10.5 64 0.5", "Bob hold 1", "Bob right");
        assertTrue(out.contains("Bob: HEADSHOT!") && out.contains("Bob [actionbar]: 11 / 36"), out);
        assertEquals(20 - 5.2 * 2.5, hp("Eve"), 1e-9);
    }

    @Test
    void damageFollowsTheZoneAndTheDistanceAndALethalShotKills() {
        live("Bob", "Eve", 10);
        run("Bob move 0.5 64 0.5", "Eve move 10.5 64 0.5", "Bob hold 1");
        // A body hit costs 5.2 (20 to 14.8); a leg hit costs 5.2 * 0.8 = 4.16 (down to 10.64).
        shoot("Bob", -90, BODY);
        assertEquals(20 - 5.2, hp("Eve"), 1e-6);
        shoot("Bob", -90, LEGS);
        assertEquals(20 - 5.2 - 5.2 * 0.8, hp("Eve"), 1e-6);
        // Beyond the classic's long_range of 30 the long multiplier 0.85 applies.
        run("Eve move 34.5 64 0.5");
        // At 34 blocks the body needs a flatter pitch of 0.94; 5.2 * 0.85 = 4.42 leaves Eve at
        // 6.22.
        shoot("Bob", -90, 0.94);
        assertEquals(20 - 5.2 - 5.2 * 0.8 - 5.2 * 0.85, hp("Eve"), 1e-6);

        run("Eve move 10.5 64 0.5");
        // Back at 10 blocks a 13-point headshot exceeds her 6.22; as the only defender her death
        // ends the round for the attackers, and she becomes a spectator with her health reset to
        // 20.
        String out = shoot("Bob", -90, 0);
        assertTrue(out.contains("Eve: Bob killed Eve") && out.contains("Bob: +200 credits (Kill)")
                && out.contains("ATTACKERS won the round!"), out);
        assertEquals(GameMode.SPECTATOR, c.player("Eve").getGameMode());
        assertEquals(20, hp("Eve"));
        assertEquals(GameState.ROUND_END, arena("ascent").getGameState());
    }

    @Test
    void fireRateMagazineAndReload() {
        live("Bob", "Eve", 10);
        run("Bob hold 1", "Bob look 0 -90");
        // The second click comes within the classic's 150 ms and does nothing.
        String out = run("Bob right", "Bob right");
        assertTrue(out.contains("11 / 36") && !out.contains("10 / 36"), out);
        // Eleven shots spaced 0.16 s apart empty the magazine from 11 to 0, and the next click
        // only reports no ammo.
        for (int i = 0; i < 11; i++) out = run("wait 0.16", "Bob right");
        assertTrue(out.contains("Bob [actionbar]: 0 / 36"), out);
        assertTrue(run("wait 0.16", "Bob right").contains("Bob [actionbar]: No ammo!"));

        // The reload lasts 40 ticks: after 39 the magazine is still 0, and on the 40th it holds 12
        // with the reserve down from 36 to 24.
        out = run("Bob drop", "Bob right", "tick 39");
        assertTrue(out.contains("Reloading...") && !out.contains("Reloaded"), out);
        assertEquals(0, arena("ascent").getAmmo(c.player("Bob"), 1));
        assertTrue(run("tick 1").contains("Bob [actionbar]: Reloaded: 12 / 24"));
        assertEquals(Material.IRON_HOE, c.player("Bob").getInventory().getItem(1).getType());
        // A full magazine is not reloaded.
        assertTrue(run("Bob drop").contains("Magazine is full."));

        // One shot leaves 11 in the magazine; with the reserve set to 0, a reload has nothing to
        // draw and reports no ammo.
        run("wait 0.16", "Bob right");
        arena("ascent").setReserve(c.player("Bob"), 1, 0);
        assertTrue(run("Bob drop").contains("Bob [actionbar]: No ammo!"));
    }

    @Test
    void teammatesAreNeitherShotNorStabbed() {
        live("Bob,Tom", "Eve", 10);
        // Tom stands between Bob and Eve on the line of fire.
        run("Bob move 0.5 64 0.5", "Tom move 5.5 64 0.5", "Eve move 10.5 64 0.5", "Bob hold 1");
        // The teammate stops the bullet: neither he nor the enemy behind him is hurt.
        assertTrue(shoot("Bob", -90, 0).contains("Bob: You cannot hurt your teammates!"));
        // Slot 2 holds the knife; a stab on a teammate is refused just like a shot.
        assertTrue(run("Bob hold 2", "Bob hit Tom").contains("Bob: You cannot hurt your teammates!"));
        assertEquals(20, hp("Tom"));
        assertEquals(20, hp("Eve"));
    }

    @Test
    void theKnifeStabsAndIsInspectedWithQ() {
        live("Bob", "Eve", 10);
        // A knife stab from slot 2 costs 9, and a hit with the gun held in slot 1 costs 1.
        run("Eve hold 2", "Eve hit Bob");
        assertEquals(20 - 9, hp("Bob"));
        run("Eve hold 1", "Eve hit Bob");
        assertEquals(20 - 9 - 1, hp("Bob"));

        // Dropping the knife inspects it: the knife stays in slot 2 while a single ItemDisplay
        // shows an iron sword.
        run("Bob hold 2", "Bob drop");
        Player bob = c.player("Bob");
        assertEquals(Material.IRON_SWORD, bob.getInventory().getItem(2).getType());
        List<ItemDisplay> shown = List.copyOf(c.world().getEntitiesByClass(ItemDisplay.class));
        assertEquals(1, shown.size());
        assertEquals(Material.IRON_SWORD, shown.get(0).getItemStack().getType());
        // After another drop and 51 ticks no display remains in the world.
        run("Bob drop", "tick 51");
        assertTrue(c.world().getEntitiesByClass(ItemDisplay.class).isEmpty());
    }

    @Test
    void outsideAGameGunsFireFreelyAndAScopeSlowsUntilTheSlotChanges() {
        run("join Ann");
        // Outside a game the console can give a gun; the Operator lands in slot 0.
        assertTrue(run("console val givegun Ann operator").contains("Weapon Operator was given to 1 player(s)."));
        Player ann = c.player("Ann");
        String out = run("Ann right", "Ann right", "Ann drop");
        // Splitting with limit -1 counts occurrences: two shots and a reload print the testing
        // notice only once.
        assertEquals(1, out.split("Testing mode: ammo is not tracked", -1).length - 1, out);
        assertTrue(out.contains("Ann [actionbar]: [TESTING] Infinite Ammo"), out);
        assertEquals(Material.NETHERITE_HOE, ann.getInventory().getItem(0).getType());

        // Left-click scopes in: a carved pumpkin goes on the head and the movement speed drops to
        // 0.3 times its value; changing slots takes both back.
        double speed = ann.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
        run("Ann left");
        assertEquals(Material.CARVED_PUMPKIN, ann.getInventory().getHelmet().getType());
        assertEquals(speed * 0.3, ann.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue(), 1e-9);
        run("Ann hold 1");
        assertNull(ann.getInventory().getHelmet());
        assertEquals(speed, ann.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue(), 1e-9);

        assertTrue(run("console val givegun Ann").contains("Usage: /val givegun <player> <gun_id>"));
        assertTrue(run("console val givegun Zed vandal").contains("Player not found."));
        assertTrue(run("console val givegun Ann nosuch").contains("Weapon not found. Check your guns.yml."));
        assertTrue(run("Ann /val givegun Ann vandal").contains("You do not have permission"));
    }

    @Test
    void theBuyMenuListsTheGunsOfGunsYmlWithTheirPrices() {
        setUpArena("ascent");
        startMatch("ascent", new String[] {"Bob", "Eve"}, new int[] {10, 11});
        // Slot 8 opens the buy menu, and "show" prints its top inventory as "top <slot>:
        // <material> x<count> <name>".
        String out = run("Bob hold 8", "Bob right", "show Bob");
        for (String gun : new String[] {"10: IRON_HOE x1 \"Classic\"", "11: WOODEN_HOE x1 \"Ghost\"", "12: GOLDEN_HOE x1 \"Sheriff\"",
                "19: STONE_HOE x1 \"Spectre\"", "20: GOLDEN_SHOVEL x1 \"Ares\"", "21: DIAMOND_SHOVEL x1 \"Vandal\"", "22: NETHERITE_HOE x1 \"Operator\""}) {
            assertTrue(out.contains("top " + gun), gun + "\n" + out);
        }
        // The (?s) regex lets .* cross lines while [^\n]* keeps the price on the Vandal's own
        // line.
        assertTrue(out.matches("(?s).*top 21: [^\n]*Price: \\$2900.*"), out);
    }

    @Test
    void shotsOnADummyShowTheDamageAndLeaveItStanding() {
        // The dummy stands 5 blocks ahead along +x of the admin, who holds a Vandal outside any
        // game.
        run("join Admin op", "Admin move 5.5 64 0.5", "Admin /val spawndummy", "Admin move 0.5 64 0.5 -90 0",
                "console val givegun Admin vandal");
        // No damage indicators exist yet, so the only armor stand is the dummy.
        ArmorStand dummy = c.world().getEntitiesByClass(ArmorStand.class).iterator().next();
        run("Admin right");
        // A pitch 0 shot shows 20 on the indicator and a pitch 8 shot shows 8, and the dummy stays
        // valid after both.
        assertEquals(List.of("20"), indicators());
        // The 16 ticks let the first indicator expire before the second shot, and the 0.2 s wait
        // clears the fire rate.
        run("tick 16", "wait 0.2", "Admin look -90 8");
        run("Admin right");
        assertEquals(List.of("8"), indicators());
        assertTrue(dummy.isValid());
        run("tick 16");
        assertTrue(indicators().isEmpty());
        assertTrue(run("Admin /val cleardummies").contains("Removed 1 dummies."));
        assertFalse(dummy.isValid());
    }

    /**
     * Damage indicators are marker armor stands; the regex strips each § colour code and its
     * following character from the name.
     */
    private List<String> indicators() {
        return c.world().getEntitiesByClass(ArmorStand.class).stream().filter(ArmorStand::isMarker)
                .map(a -> a.getCustomName().replaceAll("§.", "")).toList();
    }

    @Test
    void pelletsLandTogetherUnlessTheSpreadScattersThem() throws Exception {
        // An admin adds two shotguns to guns.yml and restarts the server.
        String gun = "    material: %s\n    damage: 1.0\n    cooldown: 100\n    pellet_count: 6\n    spread: %s\n";
        Files.writeString(plugin().getDataFolder().toPath().resolve("guns.yml"), "weapons:\n  judge:\n"
                + gun.formatted("IRON_AXE", "0") + "  bucky:\n" + gun.formatted("STONE_AXE", "3"));
        // The rewritten guns.yml is read only when the server restarts.
        run("stop");
        c = Console.startFromClasspath(dir);
        run("join Ann", "join Zed", "console val givegun Ann judge", "console val givegun Ann bucky",
                "Zed move 10.5 64 0.5", "Ann move 0.5 64 0.5");
        shoot("Ann", -90, BODY);
        // With spread 0 all six pellets hit the body: 6 damage leaves Zed at 14.
        assertEquals(20 - 6, hp("Zed"), 1e-9);
        run("Ann hold 1");
        shoot("Ann", -90, BODY);
        // The second gun, given second, is in slot 1; if all six pellets hit, Zed would be at 8,
        // so any higher value means the spread sent at least one pellet wide.
        assertTrue(hp("Zed") > 20 - 12, "every scattered pellet landed");
    }

    @Test
    void shotsBreakADoorAndTheNextRoundPutsItBack() {
        live("Bob", "Eve", 10);
        assertTrue(run("Admin /val adddoor").contains("Usage: /val adddoor <map> [hp]"));
        assertTrue(run("Admin /val adddoor ascent").contains("Set both positions first."));
        // The selection covers x 5, y 64 to 65 and z -1 to 1: six blocks across Bob's line of fire
        // to Eve.
        run("Admin move 5.5 64 -0.5", "Admin /val pos1", "Admin move 5.5 65 1.5", "Admin /val pos2");
        assertTrue(run("Admin /val adddoor nomap").contains("Map not found."));
        assertTrue(run("Admin /val adddoor ascent 10").contains("Door with 10.0 HP added to ascent."));
        run("Admin move 0.5 64 100.5", "Bob move 0.5 64 0.5", "Eve move 10.5 64 0.5", "Bob hold 1");
        assertEquals(Material.IRON_BLOCK, c.world().getBlockAt(5, 65, 0).getType());

        // At pitch 0 the shot meets the door block (5,65,0): one hit of 5.2 leaves a 10 HP door
        // standing and Eve untouched.
        shoot("Bob", -90, 0);
        assertEquals(Material.IRON_BLOCK, c.world().getBlockAt(5, 65, 0).getType());
        assertEquals(20, hp("Eve"));
        // The second hit brings the door's damage to 10.4, at least its 10 HP, so all six blocks
        // turn to air.
        shoot("Bob", -90, 0);
        for (int y = 64; y <= 65; y++) for (int z = -1; z <= 1; z++) assertEquals(Material.AIR, c.world().getBlockAt(5, y, z).getType());
        shoot("Bob", -90, 0);
        // With the door gone, a 13-point headshot reaches Eve and leaves her at 7.
        assertEquals(20 - 13, hp("Eve"), 1e-9);

        // The next headshot kills Eve and ends the round; 100 ticks later the next buy phase has
        // rebuilt the door as not broken.
        shoot("Bob", -90, 0);
        run("tick 100");
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
        assertEquals(Material.IRON_BLOCK, c.world().getBlockAt(5, 64, -1).getType());
        assertFalse(arena("ascent").getDoorAt(c.world().getBlockAt(5, 64, -1)).isBroken());
    }

    @Test
    void aPlayerJammedByVysesUltimateCannotFire() {
        // Agent slot 40 is used, and eight added ultimate points are enough for Bob to cast "Steel
        // Garden!" by sneaking and swapping.
        live("Bob", "Eve", 40);
        for (int i = 0; i < 8; i++) arena("ascent").addUltimatePoint(c.player("Bob"));
        run("Bob move 0.5 64 0.5", "Eve move 10.5 64 0.5 90 0", "Bob sneak on");
        assertTrue(run("Bob swap").contains("Bob: Steel Garden!"));
        assertTrue(run("tick 50").contains("Eve: Your weapon is jammed!"));
        // Eve faces Bob, yet both the shot and the switch to slot 0 only repeat the jam message:
        // she stays on slot 1, keeps 12 rounds and Bob keeps 20 health.
        String out = run("Eve hold 1", "Eve right", "Eve hold 0");
        assertEquals(2, out.split("Eve \\[actionbar]: Your weapon is jammed!", -1).length - 1, out);
        assertEquals(1, c.player("Eve").getInventory().getHeldItemSlot());
        assertEquals(12, arena("ascent").getAmmo(c.player("Eve"), 1));
        assertEquals(20, hp("Bob"));
    }
}
