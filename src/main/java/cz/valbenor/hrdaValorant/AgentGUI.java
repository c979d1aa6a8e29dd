/*
 * Builds a six-row chest inventory that lets a player pick an agent and opens it for that player.
 * openAgentPicker first frames the grid with gray glass panes. It then places one agent icon per
 * slot, grouped into four rows by role, and finally opens the finished inventory. createAgentItem
 * builds each icon: it sets the coloured name, a lore block with the role and four ability lines,
 * and a custom model data number.
 */
package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AgentGUI {

    public void openAgentPicker(Player player) {
        // A null holder means the inventory is tied to no block or entity. A size of 54 gives six
        // rows of nine slots, numbered 0 to 53.
        Inventory gui = Bukkit.createInventory(null, 54, "§8Select your Agent");

        // Bordure
        ItemStack borderItem = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta borderMeta = borderItem.getItemMeta();
        if (borderMeta != null) {
            // A single space as the display name hides the default material name when the pane is
            // hovered.
            borderMeta.setDisplayName(" ");
            // getItemMeta hands back a copy, so the new name only takes effect once the meta is
            // written back to the item.
            borderItem.setItemMeta(borderMeta);
        }
        // Fills the top row, slots 0 to 8, and the bottom row, slots 45 to 53, by offsetting i by
        // 45.
        for (int i = 0; i < 9; i++) { gui.setItem(i, borderItem); gui.setItem(45 + i, borderItem); }
        // i takes the values 9, 18, 27 and 36, so the pairs i and i + 8 cover the left and right
        // columns: 9/17, 18/26, 27/35 and 36/44.
        for (int i = 9; i < 45; i += 9) { gui.setItem(i, borderItem); gui.setItem(i + 8, borderItem); }

        // --- LIGNE 1 : DUELISTES (Slots 9 à 17) ---
        gui.setItem(10, createAgentItem(Material.FEATHER, "§b§lJETT", "§7Role: §bDuelist", "Cloudburst", "Updraft", "Tailwind", "Blade Storm", 1));
        gui.setItem(11, createAgentItem(Material.FIRE_CHARGE, "§6§lPHOENIX", "§7Role: §6Duelist", "Blaze", "Hot Hands", "Curveball", "Run it Back", 2));
        gui.setItem(12, createAgentItem(Material.TNT, "§e§lRAZE", "§7Role: §eDuelist", "Boom Bot", "Blast Pack", "Paint Shells", "Showstopper", 15));
        gui.setItem(13, createAgentItem(Material.BLUE_DYE, "§1§lISO", "§7Role: §1Duelist", "Contingency", "Undercut", "Double Tap", "Kill Contract", 9));
                gui.setItem(14, createAgentItem(Material.CYAN_CANDLE, "§1§lYORU", "§7Role: §1Duelist", "Fakeout", "Blindside", "Gatecrash", "Dimension Drift", 18));
        gui.setItem(15, createAgentItem(Material.PURPLE_DYE, "§5§lREYNA", "§7Role: §5Duelist", "Leer", "Dismiss", "Devour", "Empress", 19));
        gui.setItem(16, createAgentItem(Material.YELLOW_DYE, "§e§lNEON", "§7Role: §eDuelist", "Fast Lane", "Relay Bolt", "High Gear", "Overdrive", 23));
        gui.setItem(17, createAgentItem(Material.YELLOW_CANDLE, "§e§lWAYLAY", "§7Role: §eDuelist", "Saturate", "Light Speed", "Refract", "Convergent Path", 29));
            // Slot 9, like slot 17 above, was filled by the border. setItem replaces that pane, so
            // the duelist row spans all nine slots from 9 to 17.
            gui.setItem(9, createAgentItem(Material.PINK_CANDLE, "§D§lHUSH", "§7Role: §eDuelist", "Flow", "Flash Bulb", "Displacement", "Suspension", 30));


        // --- LIGNE 2 : INITIATEURS (Slots 19 à 25) ---
        gui.setItem(19, createAgentItem(Material.OMINOUS_TRIAL_KEY, "§3§lSOVA", "§7Role: §3Initiator", "Owl Drone", "Shock Bolt", "Recon Bolt", "Ray Trace", 14));
        // Initiators sit in slots 19 to 25, which keeps the border panes at 18 and 26.
        gui.setItem(20, createAgentItem(Material.ECHO_SHARD, "§1§lKAYO", "§7Role: §1Initiator", "FRAG/ment", "FLASH/drive", "ZERO/point", "NULL/cmd", 3));
        gui.setItem(21, createAgentItem(Material.SLIME_BALL, "§a§lGEKKO", "§7Role: §aInitiator", "Mosh Pit", "Wingman", "Dizzy", "Thrash", 6));
        gui.setItem(22, createAgentItem(Material.TOTEM_OF_UNDYING, "§a§lSKYE", "§7Role: §aInitiator", "Regrowth", "Trailblazer", "Guiding Light", "Seekers", 17));
        gui.setItem(23, createAgentItem(Material.ANVIL, "§6§lBREACH", "§7Role: §6Initiator", "Aftershock", "Flashpoint", "Fault Line", "Rolling Thunder", 16));
        gui.setItem(24, createAgentItem(Material.BLACK_DYE, "§8§lFADE", "§7Role: §8Initiator", "Seize", "Prowler", "Haunt", "Nightfall", 22));
                gui.setItem(25, createAgentItem(Material.ORANGE_CANDLE, "§6§lTEJO", "§7Role: §6Initiator", "Stealth Drone", "Special Delivery", "Guided Salvo", "Armageddon", 24));


        // --- LIGNE 3 : CONTRÔLEURS (Slots 28 à 34) ---
        gui.setItem(28, createAgentItem(Material.ENDER_PEARL, "§1§lOMEN", "§7Role: §1Controller", "Shrouded Step", "Paranoia", "Dark Cover", "From the Shadows", 5));
        // Controllers sit in slots 28 to 34, between the border columns at 27 and 35.
        gui.setItem(29, createAgentItem(Material.LIME_DYE, "§a§lVIPER", "§7Role: §aController", "Poison Cloud", "Snake Bite", "Toxic Screen", "Viper's Pit", 7));
        gui.setItem(30, createAgentItem(Material.ORANGE_DYE, "§6§lBRIMSTONE", "§7Role: §6Controller", "Stim Beacon", "Incendiary", "Sky Smoke", "Orbital Strike", 8));
        gui.setItem(31, createAgentItem(Material.DRAGON_BREATH, "§d§lCLOVE", "§7Role: §dController", "Pick-me-up", "Meddle", "Ruse", "Not Dead Yet", 12));
                gui.setItem(32, createAgentItem(Material.LIME_CANDLE, "§a§lMIKS", "§7Role: §aController", "M-pulse", "Harmonize", "Waveform", "Bassquake", 25));
        gui.setItem(33, createAgentItem(Material.BLUE_CANDLE, "§9§lHARBOR", "§7Role: §9Controller", "Storm Surge", "High Tide", "Cove", "Reckoning", 21));
        gui.setItem(34, createAgentItem(Material.MAGENTA_DYE, "§5§lASTRA", "§7Role: §5Controller", "Gravity Well", "Nova Pulse", "Nebula", "Cosmic Divide", 28));

        // --- LIGNE 4 : SENTINELLES (Slots 37 à 43) ---
        gui.setItem(37, createAgentItem(Material.CYAN_DYE, "§b§lSAGE", "§7Role: §bSentinel", "Barrier Orb", "Slow Orb", "Healing Orb", "Resurrection", 13));
        // Sentinels sit in slots 37 to 43, between the border columns at 36 and 44.
        gui.setItem(38, createAgentItem(Material.HONEYCOMB, "§6§lKILLJOY", "§7Role: §6Sentinel", "Nanoswarm", "Alarmbot", "Turret", "Lockdown", 4));
        gui.setItem(39, createAgentItem(Material.BRICK, "§e§lCHAMBER", "§7Role: §eSentinel", "Trademark", "Headhunter", "Rendezvous", "Tour de Force", 10));
        gui.setItem(40, createAgentItem(Material.END_CRYSTAL, "§5§lVYSE", "§7Role: §5Sentinel", "Razorvine", "Shear", "Arc Rose", "Steel Garden", 11));
        gui.setItem(41, createAgentItem(Material.GRAY_DYE, "§8§lCYPHER", "§7Role: §8Sentinel", "Trapwire", "Cyber Cage", "Spycam", "Neutral Theft", 20));
                gui.setItem(42, createAgentItem(Material.WHITE_DYE, "§f§lDEADLOCK", "§7Role: §fSentinel", "Barrier Mesh", "Sonic Sensor", "GravNet", "Annihilation", 26));
        gui.setItem(43, createAgentItem(Material.BLACK_CANDLE, "§1§lVETO", "§7Role: §1Sentinel", "Crosscut", "Chokehold", "Interceptor", "Evolution", 27));


        // Every slot is filled before the inventory is shown, so the player never sees a
        // half-built grid.
        player.openInventory(gui);

    }
    /**
     * The last argument, cmd, becomes the custom model data of the icon. The ability names are
     * only used as text in the lore.
     */
    private ItemStack createAgentItem(Material mat, String name, String role, String abilityC, String abilityQ, String abilityE, String ultimate, int cmd) {
    ItemStack item = new ItemStack(mat);
    ItemMeta meta = item.getItemMeta();

    // If the material yields no meta, the plain item is returned with no name, lore or model data.
    if (meta != null) {
        meta.setDisplayName(name);

        // The lore holds eight lines: the role, a divider, the C, Q, E and X abilities, another
        // divider, and a prompt to click.
        List<String> lore = new ArrayList<>();
        lore.add(role);
        lore.add("§8------------------------");
        lore.add("§e[C] §f" + abilityC);
        lore.add("§b[Q] §f" + abilityQ);
        // The E ability is tagged as the signature ability and the X line as the ultimate. The C
        // and Q lines carry no tag.
        lore.add("§a[E] §f" + abilityE + " §7(Signature)");
        lore.add("§d[X] §f" + ultimate + " §7(Ultimate)");
        lore.add("§8------------------------");
        lore.add("§eClick to select!");

        meta.setLore(lore);
        // For example, JETT is built with cmd 1 and so carries custom model data 1, which a
        // resource pack can map to its own model.
        meta.setCustomModelData(cmd);
        // As with the border, the edits live on the copied meta until it is set back on the item.
        item.setItemMeta(meta);
    }
    return item;
}
}
