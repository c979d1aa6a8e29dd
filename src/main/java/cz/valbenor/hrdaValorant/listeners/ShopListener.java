/*
 * Guards arena items and runs the shop and agent-picker GUIs for players in an arena. Click, drag,
 * drop and hand-swap events are cancelled when they would move a protected item (weapons, armor,
 * abilities, the emerald and clock opener items, red empty-slot panes). Clicks inside a view whose
 * title matches a GUI are always cancelled and then routed by title to agent selection or to shop
 * handling. Shop clicks read persistent-data tags on the clicked icon to pick weapon, armor or
 * ability, with a plain right-click refunding and other clicks buying. Buys and refunds share the
 * arena's per-round purchase list: buys add an entry, refunds need one and remove it.
 * Right-clicking the emerald opens the shop in buy phase, and the clock opens the agent picker in
 * lobby.
 */
package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.AgentGUI;
import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import cz.valbenor.hrdaValorant.ShopGUI;
import cz.valbenor.hrdaValorant.WeaponManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class ShopListener implements Listener {
    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    /**
     * Maps a player's UUID to the epoch-millisecond time before which further GUI clicks are
     * ignored. Entries are overwritten on each accepted click and never removed here.
     */
    private final Map<UUID, Long> shopClickCooldown = new HashMap<>();

    public ShopListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    /**
     * Checks in order: null or air is never protected, so empty slots never block a move. Then
     * come the marker materials, anything the weapon manager recognises, items tagged armor_id or
     * ability_id, and iron swords with custom model data.
     */
    private boolean isProtectedItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        if (item.getType() == Material.RED_STAINED_GLASS_PANE) return true;
        if (item.getType() == Material.EMERALD || item.getType() == Material.CLOCK) return true;
        if (plugin.getWeaponManager().isWeapon(item)) return true;
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "armor_id"), PersistentDataType.STRING)) return true;
            if (meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "ability_id"), PersistentDataType.STRING)) return true;
            if (item.getType() == Material.IRON_SWORD && meta.hasCustomModelData()) return true;
        }
        return false;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks outside any inventory window have no clicked inventory and are ignored entirely,
        // including GUI cancelling.
        if (event.getClickedInventory() == null) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        // GUIs are recognised only by a substring of the view title, so any title containing
        // "Shop" counts as a GUI here.
        boolean isGuiOpen = title.contains("Shop") || title.contains("Select your Agent");
        if (isGuiOpen) {
            event.setCancelled(true);
        }
        Arena arena = arenaManager.getArenaByPlayer(player);
        // Item protection applies only to arena players who are not in a GUI; GUI clicks were
        // already cancelled above.
        if (arena != null && !isGuiOpen) {
            ItemStack currentItem = event.getCurrentItem();
            ItemStack cursorItem = event.getCursor();
            if (isProtectedItem(currentItem) || isProtectedItem(cursorItem)) {
                event.setCancelled(true);
                return;
            }
            // A number-key click also moves the item in the pressed hotbar slot, so that item is
            // checked too. getHotbarButton is -1 for other clicks, hence the guard.
            if (event.getClick() == ClickType.NUMBER_KEY) {
                int hotbarSlot = event.getHotbarButton();
                if (hotbarSlot >= 0) {
                    ItemStack hotbarItem = player.getInventory().getItem(hotbarSlot);
                    if (isProtectedItem(hotbarItem)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
            // Any offhand-swap click is cancelled in an arena, whatever the item.
            if (event.getClick() == ClickType.SWAP_OFFHAND) {
                event.setCancelled(true);
                return;
            }
        }
        if (!isGuiOpen) return;

        ItemStack clicked = event.getCurrentItem();
        // Icons without meta carry no tags to route on, so they do nothing.
        if (clicked == null || clicked.getType() == Material.AIR || !clicked.hasItemMeta()) return;

        // Short per-player cooldown against double clicks in the GUIs
        long now = System.currentTimeMillis();
        if (shopClickCooldown.getOrDefault(player.getUniqueId(), 0L) > now) return;
        // Blocks clicks for 200 ms: a click at t=1000 stores 1200. A second click at 1150 is
        // dropped, while one at 1200 passes because the check is a strict greater-than.
        shopClickCooldown.put(player.getUniqueId(), now + 200);
        if (title.contains("Select your Agent")) {
            handleAgentSelection(player, clicked);
        } else if (title.contains("Valorant Shop")) {
            handleShopClick(player, clicked, event.getClick());
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (title.contains("Shop") || title.contains("Select your Agent")) {
            event.setCancelled(true);
            return;
        }
        // Only the dragged item is checked; for a drag it is the old cursor.
        if (isProtectedItem(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;
        // Protected items cannot be dropped while in an arena.
        if (isProtectedItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;
        // The swap is cancelled if either hand holds a protected item.
        if (isProtectedItem(event.getMainHandItem()) || isProtectedItem(event.getOffHandItem())) {
            event.setCancelled(true);
        }
    }

    private void handleAgentSelection(Player player, ItemStack clicked) {
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;

        // The agent name comes from the icon's display name with colour codes stripped and
        // upper-cased, so "§bJett" becomes "JETT". The same string goes to the arena, the chat
        // message and the skin manager, and lower-cased ("jett") into the sound key.
        String agentName = ChatColor.stripColor(meta.getDisplayName()).toUpperCase();
        arena.selectAgent(player, agentName);

        String msg = plugin.getLanguageManager().getMessage("agents.agent-selected");
        player.sendMessage(msg.replace("{agent}", agentName));

        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.agent." + agentName.toLowerCase(), 2.0f, 1.0f);
        
        plugin.getSkinManager().applyAgentSkin(player, agentName);

        // Closing fires onInventoryClose, which reopens the picker only if the arena still reports
        // NONE for this player.
        player.closeInventory();
    }

    private void handleShopClick(Player player, ItemStack clicked, ClickType clickType) {
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;
        ItemMeta meta = clicked.getItemMeta();

        // Tags are tried in a fixed order: weapon key, then armor_id, then ability_id. Icons with
        // none of them fall through and only cause the shop to reopen.
        if (meta.getPersistentDataContainer().has(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING)) {
            WeaponManager.ValorantWeapon weapon = plugin.getWeaponManager().getWeapon(clicked);
            if (weapon == null) return;
            // Only a plain right-click refunds; shift, middle and other clicks all take the buy
            // path.
            if (clickType == ClickType.RIGHT) {
                handleRefundWeapon(player, weapon, arena);
            } else {
                purchaseWeapon(player, weapon, arena);
            }
        } else if (meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "armor_id"), PersistentDataType.STRING)) {
            String armorId = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "armor_id"), PersistentDataType.STRING);
            if (clickType == ClickType.RIGHT) {
                handleRefundArmor(player, armorId, arena);
            } else {
                // An armor id other than these two neither charges nor equips anything.
                if ("light_shield".equals(armorId)) {
                    buyArmor(player, Material.IRON_CHESTPLATE, 400, "Light Shield", arena);
                } else if ("heavy_shield".equals(armorId)) {
                    buyArmor(player, Material.DIAMOND_CHESTPLATE, 1000, "Heavy Shield", arena);
                }
            }
        } else if (meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "ability_id"), PersistentDataType.STRING)) {
            String abilityId = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "ability_id"), PersistentDataType.STRING);
            // Ability icons are expected to carry all three integer tags; a missing one yields
            // null, which cannot be unboxed into an int.
            int slot = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "ability_slot"), PersistentDataType.INTEGER);
            int price = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "ability_price"), PersistentDataType.INTEGER);
            int maxCharges = meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "ability_max_charges"), PersistentDataType.INTEGER);
            if (clickType == ClickType.RIGHT) {
                handleRefundAbility(player, abilityId, price, slot, arena);
            } else {
                buyAbility(player, clicked, abilityId, price, slot, maxCharges, arena);
            }
        }
        // The shop is reopened after every shop click, whether the buy or refund succeeded or was
        // refused.
        new ShopGUI(plugin).openShop(player, arena);
    }

    @EventHandler
    public void onShopOpen(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event fires once for each hand; only the main hand's opens or answers.
        if (event.getHand() != EquipmentSlot.HAND) return;
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() != Material.EMERALD) return;
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;
        // Outside the buy phase the player only gets a message.
        if (arena.getGameState() == GameState.BUY_PHASE) {
            new ShopGUI(plugin).openShop(player, arena);
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.only-buy-phase"));
        }
    }

    @EventHandler
    public void onAgentGuiOpen(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() != Material.CLOCK) return;
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;
        // The picker opens only in the lobby; otherwise the player only gets a message.
        if (arena.getGameState() == GameState.LOBBY) {
            new AgentGUI().openAgentPicker(player);
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("agent.only-lobby"));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        String title = event.getView().getTitle();
        // Only closes of the agent picker matter here.
        if (!title.contains("Select your Agent")) return;
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;
        // getAgent must return a non-null string, with "NONE" meaning no agent chosen yet.
        String agent = arena.getAgent(player);
        // Reopen the picker until the player has chosen an agent
        if (agent.equals("NONE")) {
            // Opening another inventory from inside a close event is unreliable in Bukkit, so the
            // reopen is deferred by one tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    new AgentGUI().openAgentPicker(player);
                    player.sendMessage(plugin.getLanguageManager().getMessage("agent.choose-required"));
                }
            }.runTaskLater(plugin, 1);
        }
    }

    private void purchaseWeapon(Player player, WeaponManager.ValorantWeapon weapon, Arena arena) {
        // Weapons priced 0 skip removeMoney entirely. When it reports failure, the player gets a
        // message and their inventory is left unchanged.
        if (weapon.price() > 0 && !arena.removeMoney(player, weapon.price())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.credits"));
            return;
        }
        ItemStack item = new ItemStack(weapon.material());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(weapon.name());
            if (weapon.customModelData() > 0) {
                meta.setCustomModelData(weapon.customModelData());
            }
            meta.getPersistentDataContainer().set(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING, weapon.id());
            item.setItemMeta(meta);
        }
        plugin.getWeaponSkinManager().applySkin(player, item);
        // Sidearms go to hotbar slot 1 and every other type to slot 0, overwriting whatever is
        // there.
        int invSlot = weapon.type().equalsIgnoreCase("SIDEARM") ? 1 : 0;
        player.getInventory().setItem(invSlot, item);

        // The weapon id is recorded so handleRefundWeapon can find this purchase in the same
        // round.
        arena.recordPurchase(player, weapon.id());
        arena.giveAmmoForWeapon(player, weapon);
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.purchased").replace("{item}", weapon.name()));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.2f);
    }

    private void buyArmor(Player player, Material material, int price, String name, Arena arena) {
        ItemStack chestplate = player.getInventory().getChestplate();
        // Only a diamond chestplate blocks buying. An iron one does not, so a light shield can be
        // bought again over itself or upgraded to heavy at the full 1000.
        if (chestplate != null && chestplate.getType() == Material.DIAMOND_CHESTPLATE) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.best-armor"));
            return;
        }
        if (!arena.removeMoney(player, price)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.credits"));
            return;
        }
        ItemStack armorItem = new ItemStack(material);
        ItemMeta meta = armorItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§f" + name);
            // Adding any attribute modifiers replaces the material's default ones, so these
            // zero-valued modifiers leave the chestplate with no vanilla armor or toughness.
            // HIDE_ATTRIBUTES keeps them off the tooltip.
            AttributeModifier zeroArmor = new AttributeModifier(new NamespacedKey(plugin, "zero_armor"), 0.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST);
            AttributeModifier zeroToughness = new AttributeModifier(new NamespacedKey(plugin, "zero_toughness"), 0.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST);
            meta.addAttributeModifier(Attribute.GENERIC_ARMOR, zeroArmor);
            meta.addAttributeModifier(Attribute.GENERIC_ARMOR_TOUGHNESS, zeroToughness);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            armorItem.setItemMeta(meta);
        }
        player.getInventory().setChestplate(armorItem);
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.purchased-armor").replace("{item}", name));
        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 1.0f, 1.0f);
        // Armor is recorded by its plain name ("Light Shield" or "Heavy Shield"), the same strings
        // handleRefundArmor looks up.
        arena.recordPurchase(player, ChatColor.stripColor(name));
    }

    private void handleRefundWeapon(Player player, WeaponManager.ValorantWeapon weapon, Arena arena) {
        // A refund needs a matching purchase in this round's list.
        if (!arena.hasPurchasedThisRound(player, weapon.id())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.refund-round"));
            return;
        }
        boolean isSidearm = weapon.type().equalsIgnoreCase("SIDEARM");
        int invSlot = isSidearm ? 1 : 0;
        // The weapon's slot is emptied whatever it currently holds.
        player.getInventory().setItem(invSlot, null);
        arena.addMoney(player, weapon.price());
        // List.remove(Object) drops only the first matching entry, so one refund cancels one
        // recorded purchase.
        List<String> purchases = arena.currentRoundPurchases.get(player.getUniqueId());
        if (purchases != null) {
            purchases.remove(weapon.id());
        }
        // A refunded sidearm is replaced by the free Classic
        if (isSidearm && !weapon.id().equals("classic")) {
            // The replacement goes through purchaseWeapon, which charges any positive Classic
            // price and records it as this round's purchase.
            WeaponManager.ValorantWeapon classic = plugin.getWeaponManager().getAllWeapons().stream().filter(w -> w.id().equals("classic")).findFirst().orElse(null);
            if (classic != null) {
                purchaseWeapon(player, classic, arena);
            }
        }
        // The message reports the weapon's full price as the refunded amount.
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.refunded").replace("{item}", weapon.name()).replace("{amount}", String.valueOf(weapon.price())));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
    }

    private void handleRefundArmor(Player player, String armorId, Arena arena) {
        // Any id other than light_shield is treated as the heavy shield, for both the name and the
        // amount.
        String displayName = armorId.equals("light_shield") ? "Light Shield" : "Heavy Shield";
        if (!arena.hasPurchasedThisRound(player, displayName)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.refund-round"));
            return;
        }
        // These amounts match the prices buyArmor charges for each shield.
        int refundAmount = armorId.equals("light_shield") ? 400 : 1000;
        // The chestplate slot is cleared whatever it holds.
        player.getInventory().setChestplate(null);
        arena.addMoney(player, refundAmount);

        List<String> purchases = arena.currentRoundPurchases.get(player.getUniqueId());
        if (purchases != null) {
            purchases.remove(displayName);
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.refunded").replace("{item}", displayName).replace("{amount}", String.valueOf(refundAmount)));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
    }

    private void buyAbility(Player player, ItemStack shopItem, String abilityId, int price, int slot, int maxCharges, Arena arena) {
        // Current charges are read from the ability's hotbar slot. A red pane marks an empty slot
        // and counts as zero charges.
        ItemStack currentItem = player.getInventory().getItem(slot);
        int currentAmount = 0;
        if (currentItem != null && currentItem.getType() != Material.AIR && currentItem.getType() != Material.RED_STAINED_GLASS_PANE) {
            currentAmount = currentItem.getAmount();
        }
        if (currentAmount >= maxCharges) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.ability-max-charges"));
            return;
        }
        List<String> roundPurchases = arena.currentRoundPurchases.get(player.getUniqueId());
        // There is a separate per-round cap. With maxCharges 2, a player holding 1 charge from an
        // earlier round and none bought this round may buy. One who bought 2 this round and used
        // both is refused here.
        int boughtThisRound = roundPurchases == null ? 0 : Collections.frequency(roundPurchases, abilityId);
        if (boughtThisRound >= maxCharges) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.ability-buy-limit").replace("{amount}", String.valueOf(maxCharges)));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        if (price > 0 && !arena.removeMoney(player, price)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.credits"));
            return;
        }
        // The copy keeps the icon's tags, so the ability stays protected and routable; only its
        // lore is cleared.
        ItemStack abilityItem = shopItem.clone();
        ItemMeta meta = abilityItem.getItemMeta();
        if (meta != null) {
            meta.setLore(null);
            abilityItem.setItemMeta(meta);
        }
        // An empty or pane slot gets a fresh single item. Otherwise the existing stack is
        // incremented in place, whatever its type.
        if (currentAmount == 0) {
            abilityItem.setAmount(1);
            player.getInventory().setItem(slot, abilityItem);
        } else {
            currentItem.setAmount(currentAmount + 1);
        }
        arena.recordPurchase(player, abilityId);
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.ability-purchased"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.2f);
    }

    private void handleRefundAbility(Player player, String abilityId, int price, int slot, Arena arena) {
        if (!arena.hasPurchasedThisRound(player, abilityId)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.refund-round"));
            return;
        }
        List<String> roundPurchases = arena.currentRoundPurchases.get(player.getUniqueId());
        // Refundable charges are bought minus used. With 2 bought and 1 used, one refund is
        // allowed; with 1 bought and 1 used, it is refused.
        int bought = roundPurchases == null ? 0 : Collections.frequency(roundPurchases, abilityId);
        // Charges used this round are recorded with a "used:" prefix
        int used = roundPurchases == null ? 0 : Collections.frequency(roundPurchases, AbilityListener.USED_PREFIX + abilityId);

        if (bought - used <= 0) {
            player.sendMessage(plugin.getLanguageManager().getMessage("shop.ability-refund-used"));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }
        ItemStack currentItem = player.getInventory().getItem(slot);
        // With nothing in the slot to take back, it returns silently without paying anything.
        if (currentItem == null || currentItem.getType() == Material.RED_STAINED_GLASS_PANE) {
            return;
        }
        // It removes one charge. The last charge is replaced by the red empty-slot pane that
        // buyAbility treats as zero.
        if (currentItem.getAmount() > 1) {
            currentItem.setAmount(currentItem.getAmount() - 1);
        } else {
            ItemStack emptyAbility = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta emptyMeta = emptyAbility.getItemMeta();
            if (emptyMeta != null) {
                emptyMeta.setDisplayName(plugin.getLanguageManager().getMessage("ability.empty-slot"));
                emptyAbility.setItemMeta(emptyMeta);
            }
            player.getInventory().setItem(slot, emptyAbility);
        }
        // The refund is the price tag read from the clicked icon.
        arena.addMoney(player, price);
        List<String> purchases = arena.currentRoundPurchases.get(player.getUniqueId());
        if (purchases != null) {
            // Removing one plain entry lowers the bought count for the next check; "used:" entries
            // are left in place.
            purchases.remove(abilityId);
        }
        player.sendMessage(plugin.getLanguageManager().getMessage("shop.ability-refunded").replace("{price}", String.valueOf(price)));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
    }
}
