/*
 * Shows a paged 54-slot chest shop where players buy and equip knife and weapon skins with VP.
 * openShop draws the border, balance star and info book, plus arrow and page items when there is
 * more than one page. It then fills the 21-slot grid from KnifeSkin.values() on page 0 or from one
 * weapon's skin list on later pages. The page number is stored in a private InventoryHolder, which
 * lets the click handler recognise the shop and know which page was shown. A grid click maps the
 * slot back to a list index, then equips an owned skin or takes VP and unlocks it, and reopens the
 * same page so the lore shows the new state. Drags are cancelled, and closing an inventory whose
 * title starts with a fixed prefix schedules an inventory skin refresh one tick later.
 */
package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SkinShopGUI implements Listener {

    private final HrdaValorant plugin;

    /**
     * Carries the page index so click handling never has to parse the localised title. The
     * inventory is attached after creation because createInventory needs the holder first.
     */
    private static class SkinShopHolder implements InventoryHolder {
        private Inventory inventory;
        private final int page;
        private SkinShopHolder(int page) { this.page = page; }
        @Override public Inventory getInventory() { return inventory; }
        private void setInventory(Inventory inventory) { this.inventory = inventory; }
    }

    /**
     * Recognising the shop by holder type rather than by title keeps it working whatever the
     * translated title is.
     */
    private boolean isShopInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof SkinShopHolder;
    }

    // Navigation slots in the bottom row, identical on every page.
    private static final int SLOT_PREV = 45;
    private static final int SLOT_PAGE = 49;
    private static final int SLOT_NEXT = 53;

    // Content grid inside the border. Page 0 = knives, pages 1..n = the
    // weapons that have skins.
    private static final int[] GRID_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    public SkinShopGUI(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    /**
     * Border filler with a single-space display name, so the panes show no item name on hover.
     */
    private ItemStack createFiller() {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }
        return filler;
    }

    /**
     * Page 0 is the translated knife category; page n uses weapon n-1 with colour codes stripped,
     * so page 1 is the first weapon in the list.
     */
    private String pageName(int page, List<WeaponManager.ValorantWeapon> weaponPages) {
        if (page == 0) return plugin.getLanguageManager().getMessage("skinshop.knife-category");
        return ChatColor.stripColor(weaponPages.get(page - 1).name());
    }

    /**
     * Reverse lookup from inventory slot to grid position. Border, navigation and info slots
     * return -1, which callers treat as not a skin.
     */
    private int gridIndex(int slot) {
        for (int i = 0; i < GRID_SLOTS.length; i++) {
            if (GRID_SLOTS[i] == slot) return i;
        }
        return -1;
    }

    public void openShop(Player player) {
        openShop(player, 0);
    }

    public void openShop(Player player, int page) {
        String separator = plugin.getLanguageManager().getMessage("skinshop.separator");
        List<WeaponManager.ValorantWeapon> weaponPages =
                plugin.getWeaponSkinManager().getWeaponsWithSkins();
        // One knife page plus one page per weapon with skins. With 3 such weapons total is 4, so a
        // requested page of -1 becomes ((-1 % 4) + 4) % 4 = 3, and 4 becomes 0.
        int total = 1 + weaponPages.size();
        // Wrap around both edges - cycling works 53(next)->0 and 45(prev)->last.
        page = ((page % total) + total) % total;

        // The holder is created first and given the inventory afterwards, because createInventory
        // needs the holder.
        SkinShopHolder holder = new SkinShopHolder(page);
        String title = plugin.getLanguageManager().getMessage("skinshop.gui-title")
                .replace("{category}", pageName(page, weaponPages));
        Inventory gui = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(gui);

        ItemStack filler = createFiller();
        // Fills rows 0 and 5 (slots 0-8 and 45-53), then columns 0 and 8 of rows 1-4. This leaves
        // exactly the GRID_SLOTS cells plus row 4 open, and row 4 is filled next except for its
        // two side slots already set. Navigation items placed later replace the fillers at 45, 49
        // and 53.
        for (int i = 0; i < 9; i++) { gui.setItem(i, filler); gui.setItem(45 + i, filler); }
        for (int row = 1; row <= 4; row++) { gui.setItem(row * 9, filler); gui.setItem(row * 9 + 8, filler); }
        for (int i = 37; i <= 43; i++) gui.setItem(i, filler); // row below the grid, holds the info item

        // Read once and used both for the balance star and for each locked skin's can-buy or
        // no-money line.
        int vp = plugin.getArenaManager().getVP(player);

        // Balance indicator - always top-center.
        ItemStack vpItem = new ItemStack(Material.NETHER_STAR);
        ItemMeta vpMeta = vpItem.getItemMeta();
        if (vpMeta != null) {
            vpMeta.setDisplayName(plugin.getLanguageManager().getMessage("skinshop.balance-title"));
            List<String> lore = new ArrayList<>();
            lore.add(separator);
            lore.add(plugin.getLanguageManager().getMessage("skinshop.balance-lore").replace("{vp}", String.valueOf(vp)));
            lore.add(separator);
            vpMeta.setLore(lore); vpItem.setItemMeta(vpMeta);
        }
        gui.setItem(4, vpItem);

        ItemStack infoItem = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = infoItem.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName(plugin.getLanguageManager().getMessage("skinshop.info-title"));
            List<String> lore = new ArrayList<>();
            lore.add(separator);
            lore.add(plugin.getLanguageManager().getMessage("skinshop.info-unlocked"));
            lore.add(plugin.getLanguageManager().getMessage("skinshop.info-locked"));
            // The two cosmetic lines appear only on weapon pages, never on the knife page.
            if (page != 0) {
                lore.add("");
                lore.add(plugin.getLanguageManager().getMessage("skinshop.info-cosmetic-1"));
                lore.add(plugin.getLanguageManager().getMessage("skinshop.info-cosmetic-2"));
            }
            lore.add(separator);
            infoMeta.setLore(lore); infoItem.setItemMeta(infoMeta);
        }
        gui.setItem(40, infoItem); // same column as the balance star

        // One page -> no navigation (prev == next == itself on a 1-page shop).
        if (total > 1) {
            // Same wrap as above: on page 0 of 4, prev is 3 and next is 1; the arrows' lore names
            // those categories.
            int prev = ((page - 1) % total + total) % total;
            int next = (page + 1) % total;
            gui.setItem(SLOT_PREV, createNavItem(plugin.getLanguageManager().getMessage("skinshop.prev-page"), "\u00a77" + pageName(prev, weaponPages)));
            gui.setItem(SLOT_NEXT, createNavItem(plugin.getLanguageManager().getMessage("skinshop.next-page"), "\u00a77" + pageName(next, weaponPages)));

            // Paper shows the page number and the current category.
            ItemStack pageItem = new ItemStack(Material.PAPER);
            ItemMeta pageMeta = pageItem.getItemMeta();
            if (pageMeta != null) {
                pageMeta.setDisplayName(plugin.getLanguageManager().getMessage("skinshop.page-title")
                        .replace("{page}", String.valueOf(page + 1))
                        .replace("{total}", String.valueOf(total)));
                List<String> lore = new ArrayList<>();
                lore.add(separator);
                lore.add(plugin.getLanguageManager().getMessage("skinshop.category-lore")
                        .replace("{category}", pageName(page, weaponPages)));
                lore.add(separator);
                pageMeta.setLore(lore); pageItem.setItemMeta(pageMeta);
            }
            gui.setItem(SLOT_PAGE, pageItem);
        }

        // The content is drawn last and the inventory opened only after every slot is set.
        if (page == 0) renderKnifeSkins(gui, player, vp);
        else renderWeaponSkins(gui, player, vp, weaponPages.get(page - 1));
        player.openInventory(gui);
    }

    /**
     * Builds an arrow with a single lore line that names the target category.
     */
    private ItemStack createNavItem(String name, String lore) {
        ItemStack nav = new ItemStack(Material.ARROW);
        ItemMeta meta = nav.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(List.of(lore));
            nav.setItemMeta(meta);
        }
        return nav;
    }

    /**
     * Skins go into the grid in KnifeSkin declaration order, stopping after 21. handleKnifeClick
     * maps a clicked index back with the same order. Selection and ownership are both compared by
     * custom model data number.
     */
    private void renderKnifeSkins(Inventory gui, Player player, int vp) {
        int currentSkinCmd = plugin.getArenaManager().getSelectedKnifeSkin(player);
        List<Integer> unlocked = plugin.getArenaManager().getUnlockedKnifeSkins(player);
        int index = 0;

        for (KnifeSkin skin : KnifeSkin.values()) {
            if (index >= GRID_SLOTS.length) break;
            ItemStack item = new ItemStack(skin.getIconMaterial());
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                boolean isSelected = (currentSkinCmd == skin.getCustomModelData());
                boolean isUnlocked = unlocked.contains(skin.getCustomModelData());

                // Equipped beats unlocked beats locked, so the selected skin shows as equipped
                // even if it is missing from the unlocked list.
                String prefixColor = isSelected ? "§a§l" : (isUnlocked ? "§f§l" : "§7§l");
                meta.setDisplayName(prefixColor + skin.getDisplayName());
                meta.setCustomModelData(skin.getCustomModelData());

                String separator = plugin.getLanguageManager().getMessage("skinshop.separator");
                List<String> lore = new ArrayList<>();
                lore.add(separator);

                if (isSelected) {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-equipped"));
                } else if (isUnlocked) {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-unlocked"));
                } else {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-price").replace("{price}", String.valueOf(skin.getPriceVP())));
                    lore.add(vp >= skin.getPriceVP() ? plugin.getLanguageManager().getMessage("skinshop.state-can-buy") : plugin.getLanguageManager().getMessage("skinshop.state-no-money"));
                }
                lore.add(separator);

                meta.setLore(lore);
                // Only the equipped skin glows; every other item has the glint forced off.
                meta.setEnchantmentGlintOverride(isSelected);
                item.setItemMeta(meta);
            }
            gui.setItem(GRID_SLOTS[index++], item);
        }
    }

    /**
     * Each icon uses the weapon's material, with the skin's model data applied only when it is
     * positive; otherwise the default model shows. Skins appear in getSkins order, the same order
     * handleWeaponClick indexes.
     */
    private void renderWeaponSkins(Inventory gui, Player player, int vp,
                                   WeaponManager.ValorantWeapon weapon) {
        WeaponSkinManager sm = plugin.getWeaponSkinManager();
        List<WeaponSkinManager.Skin> skins = sm.getSkins(weapon.id());
        WeaponSkinManager.Skin selected = sm.getSelectedSkin(player, weapon.id());

        for (int i = 0; i < skins.size() && i < GRID_SLOTS.length; i++) {
            WeaponSkinManager.Skin skin = skins.get(i);
            ItemStack item = new ItemStack(weapon.material());
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // id() is called on the result with no null check, so getSelectedSkin must return
                // a skin for every weapon shown.
                boolean isSelected = selected.id().equals(skin.id());
                boolean isUnlocked = sm.isUnlocked(player, weapon.id(), skin);
                // A price of zero or less marks a skin as exclusive: when it is neither selected
                // nor unlocked, it shows three exclusive lines instead of a price.
                boolean isExclusive = skin.priceVP() <= 0;

                String prefixColor = isSelected ? "§a§l" : (isUnlocked ? "§f§l" : "§7§l");
                meta.setDisplayName(prefixColor + ChatColor.stripColor(skin.name()));

                if (skin.customModelData() > 0) {
                    meta.setCustomModelData(skin.customModelData());
                }
                // Hides the weapon material's attribute lines so the tooltip shows only the shop
                // lore.
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);

                String separator = plugin.getLanguageManager().getMessage("skinshop.separator");
                List<String> lore = new ArrayList<>();
                lore.add(separator);

                if (isSelected) {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-equipped"));
                } else if (isUnlocked) {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-unlocked"));
                } else if (isExclusive) {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-locked-exclusive-1"));
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-locked-exclusive-2"));
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-locked-exclusive-3"));
                } else {
                    lore.add(plugin.getLanguageManager().getMessage("skinshop.state-price").replace("{price}", String.valueOf(skin.priceVP())));
                    lore.add(vp >= skin.priceVP() ? plugin.getLanguageManager().getMessage("skinshop.state-can-buy") : plugin.getLanguageManager().getMessage("skinshop.state-no-money"));
                }
                lore.add(separator);

                meta.setLore(lore);
                meta.setEnchantmentGlintOverride(isSelected);
                item.setItemMeta(meta);
            }
            gui.setItem(GRID_SLOTS[i], item);
        }
    }

    /**
     * Any click is cancelled while the shop is the top inventory, including clicks in the player's
     * own inventory, so nothing can be moved in or out. Only clicks inside the shop itself go on
     * to be handled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!isShopInventory(topInventory)) return;

        event.setCancelled(true);
        if (event.getClickedInventory() == null) return;
        if (!event.getClickedInventory().equals(topInventory)) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        SkinShopHolder holder = (SkinShopHolder) topInventory.getHolder();

        int slot = event.getSlot();
        // The ARROW check matters on a one-page shop, where slots 45 and 53 hold glass filler and
        // must do nothing.
        if (slot == SLOT_PREV || slot == SLOT_NEXT) {
            ItemStack nav = event.getCurrentItem();
            if (nav == null || nav.getType() != Material.ARROW) return;
            player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
            // The page is passed as page ±1 without wrapping; openShop normalises it, so 0 - 1
            // lands on the last page.
            openShop(player, holder.page + (slot == SLOT_NEXT ? 1 : -1));
            return;
        }

        int index = gridIndex(slot);
        if (index < 0) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // Page 0 is knives. Otherwise the weapon list is fetched again at click time, and if it
        // has shrunk since the shop opened, the out-of-range page is ignored.
        if (holder.page == 0) {
            handleKnifeClick(player, index, holder.page);
        } else {
            List<WeaponManager.ValorantWeapon> weaponPages =
                    plugin.getWeaponSkinManager().getWeaponsWithSkins();
            if (holder.page - 1 >= weaponPages.size()) return;
            handleWeaponClick(player, weaponPages.get(holder.page - 1), index, holder.page);
        }
    }

    /**
     * Three outcomes: an already equipped skin is refused, an owned skin is equipped, and a locked
     * skin is bought and equipped only if the VP deduction succeeds. After a change the page is
     * reopened so lore and glint update.
     */
    private void handleKnifeClick(Player player, int index, int page) {
        KnifeSkin[] values = KnifeSkin.values();
        // Guards against a grid slot that holds an item but lies past the enum's length.
        if (index >= values.length) return;
        KnifeSkin skin = values[index];
        int cmd = skin.getCustomModelData();

        int currentSkinCmd = plugin.getArenaManager().getSelectedKnifeSkin(player);
        List<Integer> unlocked = plugin.getArenaManager().getUnlockedKnifeSkins(player);

        if (currentSkinCmd == cmd) {
            player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.already-equipped"));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (unlocked.contains(cmd)) {
            plugin.getArenaManager().setSelectedKnifeSkin(player, cmd);
            player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.equipped").replace("{name}", skin.getDisplayName()));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.5f);
            openShop(player, page);
        } else {
            // Unlock and select run only when removeVP returns true; a failed deduction leaves
            // ownership and selection unchanged.
            if (plugin.getArenaManager().removeVP(player, skin.getPriceVP())) {
                plugin.getArenaManager().unlockKnifeSkin(player, cmd);
                plugin.getArenaManager().setSelectedKnifeSkin(player, cmd);
                player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.bought-equipped").replace("{name}", skin.getDisplayName()).replace("{price}", String.valueOf(skin.getPriceVP())));
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
                openShop(player, page);
            } else {
                player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.not-enough-vp"));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        }
    }

    /**
     * Same flow as handleKnifeClick, using WeaponSkinManager for ownership and selection. It also
     * refreshes the player's inventory so weapons already held switch to the newly selected skin.
     */
    private void handleWeaponClick(Player player, WeaponManager.ValorantWeapon weapon,
                                   int index, int page) {
        WeaponSkinManager sm = plugin.getWeaponSkinManager();
        List<WeaponSkinManager.Skin> skins = sm.getSkins(weapon.id());
        // An index past the skin list is ignored, which can happen if the list changed after the
        // page was drawn.
        if (index >= skins.size()) return;

        WeaponSkinManager.Skin skin = skins.get(index);
        String skinName = ChatColor.stripColor(skin.name());
        WeaponSkinManager.Skin currentSelected = sm.getSelectedSkin(player, weapon.id());

        if (currentSelected.id().equals(skin.id())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.already-equipped"));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (sm.isUnlocked(player, weapon.id(), skin)) {
            sm.select(player, weapon.id(), skin);
            player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.equipped").replace("{name}", skinName));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.5f);
            sm.refreshInventory(player);
            openShop(player, page);
        } else {
            // A skin priced exactly 0 that is not unlocked cannot be bought here; the click does
            // nothing and sends no message.
            if (skin.priceVP() == 0) return;

            if (plugin.getArenaManager().removeVP(player, skin.priceVP())) {
                sm.unlock(player, weapon.id(), skin);
                sm.select(player, weapon.id(), skin);
                player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.bought-equipped").replace("{name}", skinName).replace("{price}", String.valueOf(skin.priceVP())));
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
                sm.refreshInventory(player);
                openShop(player, page);
            } else {
                player.sendMessage(plugin.getLanguageManager().getMessage("skinshop.not-enough-vp"));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        }
    }

    /**
     * The whole drag is cancelled whenever the shop is on top, even if the drag only touches the
     * player's inventory.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (isShopInventory(event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    /**
     * Matches by title prefix rather than by holder, so it reacts to any inventory whose title
     * begins with that text.
     */
    @EventHandler
    public void onGameShopClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            if (event.getView().getTitle().startsWith("§8Valorant Shop")) {
                // The refresh runs one tick after the close and is skipped if the player has
                // logged off in that tick.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        plugin.getWeaponSkinManager().refreshInventory(player);
                    }
                }, 1L);
            }
        }
    }
}
