/*
 * Checks the match economy and combat in the buy phase and the live round. The shop opened from
 * the slot-8 item sells and refunds guns, shields and ability charges against a credit balance
 * that starts at 800. A knife kill pays kill credits and an ultimate point and turns the victim
 * into a spectator. The round's end pays winners and losers and restores players for the next buy
 * phase. Each test builds its arena with setUpArena and reads the balances straight from the
 * Arena.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The buy menu in the buy phase, and kills with their credits, kill message, ult point and spectating. */
class ShopKillsTest extends ServerTestBase {

    /** Bob waits out the 200 ms click cool-down of the menus, then clicks a shop slot. */
    String buy(String slot) {
        // Clicks closer together than the cool-down would be ignored, so each purchase waits 0.25
        // s first.
        return run("wait 0.25", "Bob click " + slot);
    }

    @Test
    void buyMenuSellsAndTakesBackGunsShieldsAndAbilityCharges() {
        setUpArena("ascent");
        // Before a match the shop refuses, since the admin is in no arena.
        assertTrue(run("Admin /val shop").contains("Admin: You must join a game first."));
        startMatch("ascent", new String[]{"Bob", "Eve"}, new int[]{10, 11});
        Arena a = arena("ascent");
        Player bob = c.player("Bob");
        run("Bob hold 8", "Bob right");
        // The menu title shows the live balance and is checked again after each change.
        assertEquals("Valorant Shop | $800", ChatColor.stripColor(bob.getOpenInventory().getTitle()));

        String out = buy("11");
        assertTrue(out.contains("Bob: Purchased Ghost."), out);
        assertEquals("ghost", weapon("Bob", 1));
        // 800 - 500 for the Ghost leaves 300, and the refund below adds the 500 back.
        assertEquals(300, a.getBalance(bob));
        assertEquals("Valorant Shop | $300", ChatColor.stripColor(bob.getOpenInventory().getTitle()));
        // Three clicks in a row: slot 19 costs more than the 300 left, slot 12 was not bought this
        // round, and the Ghost is refunded.
        out = buy("19") + buy("12 right") + buy("11 right");
        assertTrue(out.contains("Bob: Not enough credits!"), out);
        assertTrue(out.contains("Bob: You can only refund items bought this round."), out);
        assertTrue(out.contains("Bob: Refunded Ghost: +500 credits"), out);
        // The refunded Ghost is replaced by the classic sidearm in slot 1.
        assertEquals("classic", weapon("Bob", 1));
        assertEquals(800, a.getBalance(bob));

        out = buy("16");
        assertTrue(out.contains("Bob: Purchased Light Shield."), out);
        assertEquals(Material.IRON_CHESTPLATE, bob.getInventory().getChestplate().getType());
        // The light shield costs 400 of the 800.
        assertEquals(400, a.getBalance(bob));
        out = buy("16 right");
        assertTrue(out.contains("Bob: Refunded Light Shield: +400 credits"), out);
        assertNull(bob.getInventory().getChestplate());
        run("Admin /val money Bob 1000");
        out = buy("25") + buy("16");
        assertEquals(Material.DIAMOND_CHESTPLATE, bob.getInventory().getChestplate().getType());
        // The light shield is refused once the stronger chestplate from slot 25 is worn.
        assertTrue(out.contains("Bob: You already have this armor or better."), out);
        // The balance is back at 800, so the refused light shield charged nothing.
        assertEquals(800, a.getBalance(bob));

        // Jett's Cloudburst: 200 credits a charge, two at most, into ability slot 5.
        out = buy("38") + buy("38") + buy("38");
        // Two charges at 200 take 800 down to 400; the third click is refused at the cap.
        assertTrue(out.contains("Bob: Ability charge purchased.") && out.contains("Bob: You already have the maximum charges."), out);
        assertEquals(2, bob.getInventory().getItem(5).getAmount());
        assertEquals(400, a.getBalance(bob));
        out = buy("38 right");
        assertTrue(out.contains("Bob: Ability charge refunded: +200 credits"), out);
        assertEquals(1, bob.getInventory().getItem(5).getAmount());
        // A refund returns one charge and its 200, for 600.
        assertEquals(600, a.getBalance(bob));

        goLive();
        out = run("Bob /val shop", "Bob hold 8", "Bob right");
        // After the buy phase both ways into the shop, the command and the slot-8 item, are
        // refused.
        assertTrue(out.contains("Bob: The shop is only open during the buy phase."), out);
        assertEquals(GameState.LIVE, a.getGameState());
    }

    @Test
    void aKillPaysCreditsAndAnUltPointAndTheVictimSpectatesUntilTheRoundEnds() {
        setUpArena("ascent");
        // Bob and Cid share a party, so Bob's join groups them on one side and Eve plays alone on
        // the other.
        run("join Bob", "join Cid", "join Eve", "Bob /party create", "Bob /party invite Cid", "Cid /party accept", "Bob /val join ascent",
                "Bob /val agent", "Bob click 10", "Cid /val agent", "Cid click 12", "Eve /val join ascent", "Eve /val agent", "Eve click 11", "tick 80");
        Arena a = arena("ascent");
        // No damage before the round is live.
        run("Eve hold 2", "Eve hit Bob", "tick 640", "Cid hold 2");
        assertEquals(20.0, c.player("Bob").getHealth());

        String out = run("Eve hit Bob", "Eve hit Bob", "Eve hit Bob");
        // The kill message reaches both teammates of the victim, Bob and Cid.
        assertTrue(out.contains("Cid: Eve killed Bob") && out.contains("Bob: Eve killed Bob"), out);
        // The ultimate point count is shown against each agent's own total, 6 for Eve and 8 for
        // Cid.
        assertTrue(out.contains("Eve: +200 credits (Kill)") && out.contains("Eve: Ultimate points: 1/6"), out);
        assertTrue(out.contains("Bob: You died! Wait for the next round."), out);
        assertEquals(1, a.getUltimatePoints(c.player("Eve")));
        assertEquals(GameMode.SPECTATOR, c.player("Bob").getGameMode());
        assertEquals(GameState.LIVE, a.getGameState());

        out = run("Cid hit Eve", "Cid hit Eve", "Cid hit Eve");
        assertTrue(out.contains("Cid: Ultimate points: 1/8") && out.contains(a.getTeam(c.player("Cid")).toUpperCase() + " won the round!"), out);
        // The winners get 3000 each and the loser 2100, on top of the starting 800 and each kill's
        // 200.
        assertEquals(800 + 3000, a.getBalance(c.player("Bob")));
        assertEquals(800 + 200 + 3000, a.getBalance(c.player("Cid")));
        assertEquals(800 + 200 + 2100, a.getBalance(c.player("Eve")));

        // 100 ticks lead from the round's end into the next buy phase, which revives the spectator
        // with a fresh classic.
        run("tick 100");
        assertEquals(GameState.BUY_PHASE, a.getGameState());
        assertEquals(GameMode.SURVIVAL, c.player("Bob").getGameMode());
        assertEquals("classic", weapon("Bob", 1));
    }
}
