/*
 * Checks VP and the cosmetics bought with it. VP is granted from the console or by an admin, the
 * skin shop pages through knives and weapon skins to buy and equip them, an admin unlocks
 * exclusive skins, and the equipped skins appear on the items players get in a match. It also
 * checks the finisher shown on a last kill with a skinned weapon, and agent skins set through
 * another plugin's skin command when an agent is picked. The shop is a chest view: slot 4 shows
 * the balance, slots from 10 the items, and slots 45 and 53 turn the page back and forward.
 */
package cz.valbenor.hrdaValorant;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.Console;

/** VP, the skin shop, admin-given skins, finishers and agent skins, driven from the console. */
class SkinsAndVpTest extends ServerTestBase {

    String title(String name) {
        return ChatColor.stripColor(c.player(name).getOpenInventory().getTitle());
    }

    /** The lore of slot SLOT of NAME's open view, colours stripped. */
    String lore(String name, int slot) {
        // The lore list is turned into one string so tests can look for text anywhere in it.
        return ChatColor.stripColor(String.valueOf(c.player(name).getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()));
    }

    int model(String name, int slot) {
        ItemStack item = c.player(name).getInventory().getItem(slot);
        // The model number tells which skin an item shows; the unskinned items read 1.
        return item.getItemMeta().getCustomModelData();
    }

    @Test
    void addVpFromAdminAndConsole() {
        // Console and admin replies use different wording, and both grants add up: 300 + 200 =
        // 500.
        String out = run("join Bob", "join Admin op", "console val addvp Bob 300", "Admin /val addvp Bob 200");
        assertTrue(out.contains("CONSOLE: Given 300 VP to Bob"), out);
        assertTrue(out.contains("Admin: Gave 200 VP to Bob."), out);
        assertEquals(500, vp("Bob"));
    }

    @Test
    void addVpRefusals() {
        run("join Bob", "join Admin op");
        assertTrue(run("Bob /val addvp Bob 100").contains("Bob: You do not have permission."));
        assertTrue(run("Admin /val addvp Bob").contains("Usage: /val addvp <player> <amount>"));
        assertTrue(run("Admin /val addvp Zed 5").contains("Admin: Player not found."));
        assertTrue(run("Admin /val addvp Bob lots").contains("Admin: Please enter a valid number."));
        // The console has its own replies for the same refusals, with different text from the
        // player ones.
        assertTrue(run("console val addvp Bob").contains("CONSOLE: Usage: /val addvp <player> <amount>"));
        assertTrue(run("console val addvp Zed 5").contains("CONSOLE: Player not found!"));
        assertTrue(run("console val addvp Bob x").contains("CONSOLE: Invalid number!"));
        // The console reaches only addvp and givegun.
        assertTrue(run("console val skinshop").contains("CONSOLE: Only players can use this command."));
        // No refusal changed the balance.
        assertEquals(0, vp("Bob"));
    }

    @Test
    void skinShopPagesBuyAndEquip() {
        run("join Bob", "console val addvp Bob 1200", "Bob /val skinshop");
        assertEquals("Skins: Knives", title("Bob"));
        // The balance shown in slot 4 is the 1200 VP just granted.
        assertTrue(lore("Bob", 4).contains("Balance: 1200 VP"));
        // The default knife in slot 10 is equipped before anything is bought.
        assertTrue(lore("Bob", 10).contains("EQUIPPED"));
        assertTrue(lore("Bob", 11).contains("Price: 1000 VP, Click to buy"));
        assertTrue(lore("Bob", 12).contains("Price: 1500 VP, Not enough VP"));

        assertTrue(run("Bob click 11").contains("Bob: Bought and equipped Bloody Knife for 1000 VP."));
        // 1200 - 1000 leaves 200 VP.
        assertEquals(200, vp("Bob"));
        assertEquals(2, plugin().getArenaManager().getSelectedKnifeSkin(c.player("Bob")));
        assertTrue(lore("Bob", 11).contains("EQUIPPED"));

        assertTrue(run("Bob click 12").contains("Bob: Not enough VP!"));
        assertEquals(200, vp("Bob"));
        // The refused purchase unlocks nothing and charges nothing.
        assertFalse(plugin().getArenaManager().getUnlockedKnifeSkins(c.player("Bob")).contains(5));

        // Owned skins are equipped for free; the equipped one refuses.
        assertTrue(run("Bob click 10").contains("Bob: Equipped Default Tactical Knife."));
        assertTrue(run("Bob click 10").contains("Bob: This skin is already equipped."));
        assertTrue(run("Bob click 11").contains("Bob: Equipped Bloody Knife."));
        assertEquals(200, vp("Bob"));

        // Page 2 is the cheapest weapon with skins; the pages wrap both ways.
        run("Bob click 53");
        assertEquals("Skins: Classic", title("Bob"));
        assertTrue(lore("Bob", 49).contains("Category: Classic"));
        // 200 VP is short of 875; adding 700 makes 900, leaving 25 after the purchase.
        assertTrue(lore("Bob", 11).contains("Price: 875 VP, Not enough VP"));
        run("console val addvp Bob 700");
        assertTrue(run("Bob click 11").contains("Bob: Bought and equipped Frost Classic for 875 VP."));
        assertEquals(25, vp("Bob"));
        assertEquals("frost", plugin().getWeaponSkinManager().getSelectedSkin(c.player("Bob"), "classic").id());
        // Slot 45 goes back a page: from Classic to Knives, then round to the last page, Operator.
        run("Bob click 45", "Bob click 45");
        assertEquals("Skins: Operator", title("Bob"));
        // The next-page button on the last page names the first page, Knives.
        assertTrue(lore("Bob", 53).contains("Knives"));
    }

    @Test
    void equippedSkinsShowOnMatchItems() {
        setUpArena("ascent");
        // 3150 VP pays for the second knife, the Frost Classic and slot 11 on the page after
        // Classic; Bob then quits so the match starts from a fresh join.
        run("join Bob", "console val addvp Bob 3150", "Bob /val skinshop", "Bob click 11", "Bob click 53", "Bob click 11",
                "Bob click 53", "Bob click 11", "quit Bob");
        startMatch("ascent", new String[]{"Bob", "Ann"}, new int[]{10, 11});
        assertEquals(GameState.BUY_PHASE, arena("ascent").getGameState());
        // Skins follow the player into the match, while Ann, who owns none, gets the default
        // models.
        assertEquals(2, model("Bob", 2));      // Bloody Knife
        assertEquals(1001, model("Bob", 1));   // Frost Classic
        assertEquals(1, model("Ann", 2));
        assertEquals(1, model("Ann", 1));
        // A weapon bought in the buy phase comes with its skin (Sakura Ghost).
        run("wait 0.25", "Bob /val shop", "Bob click 11", "Bob close");
        assertEquals(Material.WOODEN_HOE, c.player("Bob").getInventory().getItem(1).getType());
        assertEquals(1001, model("Bob", 1));

        // Equipping another skin mid-match restyles the weapon already held.
        run("Bob /val skinshop", "Bob click 53", "Bob click 53", "Bob click 10");
        assertEquals(1, model("Bob", 1));
    }

    @Test
    void giveSkinUnlocksExclusiveSkin() {
        // Two pages back from Knives wrap past Operator onto Vandal.
        run("join Bob", "join Admin op", "Bob /val skinshop", "Bob click 45", "Bob click 45");
        assertEquals("Skins: Vandal", title("Bob"));
        assertTrue(lore("Bob", 12).contains("EXCLUSIVE"));
        // Not for sale: the click does nothing.
        assertEquals("", run("Bob click 12"));

        String out = run("Admin /val giveskin Bob vandal champions");
        assertTrue(out.contains("Admin: Unlocked skin champions for Bob."), out);
        assertTrue(out.contains("Bob: You received the skin Champions Vandal!"), out);
        run("Bob /val skinshop", "Bob click 45", "Bob click 45");
        // After the unlock the same click equips it for free, and the balance stays 0 VP.
        assertTrue(run("Bob click 12").contains("Bob: Equipped Champions Vandal."));
        assertEquals("champions", plugin().getWeaponSkinManager().getSelectedSkin(c.player("Bob"), "vandal").id());
        assertEquals(0, vp("Bob"));
    }

    @Test
    void giveSkinRefusals() {
        run("join Bob", "join Admin op");
        assertTrue(run("Bob /val giveskin Bob vandal champions").contains("Bob: You do not have permission."));
        assertTrue(run("Admin /val giveskin Bob vandal").contains("Usage: /val giveskin <player> <weapon> <skin_id>"));
        assertTrue(run("Admin /val giveskin Zed vandal champions").contains("Admin: Player not found."));
        // The knife has no entry among the weapon skins, so it is refused before the skin id is
        // looked up.
        assertTrue(run("Admin /val giveskin Bob knife gold").contains("Admin: That weapon has no skins."));
        assertTrue(run("Admin /val giveskin Bob vandal gold").contains("Admin: Skin gold not found for vandal."));
        // No refusal wrote an unlocked skin into Bob's stored data in the config.
        assertTrue(plugin().getConfig().getStringList("player-data." + c.player("Bob").getUniqueId() + ".weapon-skins.vandal.unlocked").isEmpty());
    }

    @Test
    void lastKillWithSkinnedWeaponPlaysFinisher() {
        setUpArena("ascent");
        // 875 VP buys exactly the Frost Classic on page 2, leaving 0.
        run("join Bob", "console val addvp Bob 875", "Bob /val skinshop", "Bob click 53", "Bob click 11", "quit Bob");
        startMatch("ascent", new String[]{"Bob", "Ann"}, new int[]{10, 11});
        goLive();
        // shoot fires the sidearm, slot 1, which carries the Frost skin, so this last kill plays
        // its finisher.
        String out = shoot("Bob", "Ann");
        assertTrue(out.contains("Bob killed Ann"), out);
        assertTrue(out.contains("Bob [actionbar]: ✦ Frost Classic FINISHER ✦"), out);

        // Round 2: a kill with an unskinned weapon plays none.
        run("tick 100");
        goLive();
        out = shoot("Ann", "Bob");
        assertTrue(out.contains("Ann killed Bob"), out);
        assertFalse(out.contains("FINISHER"), out);

        // Round 3: finishers switched off in the config.
        plugin().getConfig().set("finishers.enabled", false);
        run("tick 100");
        goLive();
        out = shoot("Bob", "Ann");
        assertTrue(out.contains("Bob killed Ann"), out);
        assertFalse(out.contains("FINISHER"), out);
    }

    @Test
    void agentSkinAppliedOnPickAndClearedOnLeave() {
        setUpArena("ascent");
        // skins.enabled is off by default: picking an agent leaves the skin alone.
        run("join Bob", "Bob /val join ascent", "Bob /val agent", "Bob click 10", "Bob /val leave", "Bob /val leave");
        assertFalse(run("show Bob").contains("skin "));

        plugin().getConfig().set("skins.enabled", true);
        plugin().getConfig().set("skins.agent-skins.jett", "https://example.org/jett.png");
        plugin().saveConfig();
        // The edited config is saved and the server restarted on the same folder, so it starts
        // with skins switched on.
        run("stop");
        c = Console.startFromClasspath(dir);

        run("join Bob", "Bob /val join ascent", "Bob /val agent");
        String out = run("Bob click 10");
        assertTrue(out.contains("Bob: You selected JETT."), out);
        assertTrue(out.contains("Bob: Your skin has been changed."), out);
        assertTrue(run("show Bob").contains("skin url \"https://example.org/jett.png\""));
        assertFalse(c.player("Bob").isOp());

        // No URL is set for the agent in slot 11, so the pick warns and Bob keeps the earlier
        // skin.
        out = run("wait 0.25", "Bob /val agent", "Bob click 11");
        assertTrue(out.contains("Skin URL for agent PHOENIX is not defined in config.yml!"), out);
        assertTrue(run("show Bob").contains("skin url \"https://example.org/jett.png\""));

        // Leaving the arena clears the applied skin.
        out = run("Bob /val leave", "Bob /val leave");
        assertTrue(out.contains("Bob: Your skin has been cleared."), out);
        assertTrue(run("show Bob").contains("skin clear"));

        // The skin command runs with its own permission lent, never as an operator.
        List<Boolean> opWhileSkinning = new ArrayList<>();
        ((JavaPlugin) c.server().getPluginManager().getPlugin("SkinsRestorer")).getCommand("skin")
                .setExecutor((sender, command, label, args) -> opWhileSkinning.add(sender.isOp()));
        out = run("Bob /val join ascent", "wait 0.25", "Bob /val agent", "Bob click 10");
        // Exactly one skin command ran, and Bob was not an operator when it did.
        assertEquals(List.of(false), opWhileSkinning, out);
    }
}
