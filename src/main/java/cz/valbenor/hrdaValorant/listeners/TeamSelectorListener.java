/*
 * Handles the lobby team picker: a compass with item meta acts as the selector, and while the
 * player's arena is in LOBBY a right-click with it opens a nine-slot menu holding a red and a blue
 * wool. Clicking the red wool puts the player in team 1, and clicking the blue wool puts them in
 * team 2. The drop, hand-swap and inventory-click handlers stop the compass from leaving its slot
 * during LOBBY. Every handler first looks up the player's arena and does nothing outside an arena
 * or outside LOBBY. The menu is recognised only by its localised title, so openTeamGUI and
 * onInventoryClick depend on the same team.gui-title message.
 */
package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TeamSelectorListener implements Listener {
    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    public TeamSelectorListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    /**
     * Pomocná metoda: Bezpečně zkontroluje, zda je předmět Team Selector (Kompas).
     */
    private boolean isTeamSelector(ItemStack item) {
        // Any compass that has item meta counts, whatever its name; a null item or a compass
        // without meta is never a selector.
        return item != null && item.getType() == Material.COMPASS && item.hasItemMeta();
    }

    // Pravé kliknutí s kompasem v Lobby otevře GUI výběru týmu
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null || arena.getGameState() != GameState.LOBBY) return;

        if (e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // getItem is null for an empty hand, which isTeamSelector treats as not a selector.
            ItemStack item = e.getItem();
            if (isTeamSelector(item)) {
                e.setCancelled(true);

                // Kompas otevře GUI pro výběr týmu Valorant
                openTeamGUI(p, arena);
            }
        }
    }

    // Zabrání hráči vyhodit kompas ven z inventáře v Lobby
    @EventHandler
    public void onItemDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null || arena.getGameState() != GameState.LOBBY) return;

        if (isTeamSelector(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
        }
    }

    // Zabrání hráči přehodit kompas do druhé ruky
    @EventHandler
    public void onOffhandSwap(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null || arena.getGameState() != GameState.LOBBY) return;

        if (isTeamSelector(e.getMainHandItem()) || isTeamSelector(e.getOffHandItem())) {
            e.setCancelled(true);
        }
    }

    // Obsluha kliknutí v GUI týmů a zákaz přesunu kompasu v inventáři
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null || arena.getGameState() != GameState.LOBBY) return;

        // Logika pro chytré GUI výběru týmu
        if (e.getView().getTitle().equals(plugin.getLanguageManager().getMessage("team.gui-title"))) {
            e.setCancelled(true);
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;

            // The team is chosen by wool material, not by slot; clicks on anything else in the
            // menu stay cancelled and change nothing.
            if (clicked.getType() == Material.RED_WOOL) {
                arena.joinLobbyTeam(p, 1);
                p.closeInventory();
            } else if (clicked.getType() == Material.BLUE_WOOL) {
                arena.joinLobbyTeam(p, 2);
                p.closeInventory();
            }
            return;
        }

        // Zákaz posouvání kompasu myší
        ItemStack current = e.getCurrentItem();
        ItemStack cursor = e.getCursor();
        if (isTeamSelector(current) || isTeamSelector(cursor)) {
            e.setCancelled(true);
        }
    }

    /**
     * GUI pro výběr týmu
     */
    private void openTeamGUI(Player player, Arena arena) {
        // Built fresh on each open, so the counts and names show the teams as they are at that
        // moment.
        String title = plugin.getLanguageManager().getMessage("team.gui-title");
        Inventory gui = Bukkit.createInventory(null, 9, title);

        // Item pro Team 1
        ItemStack t1 = new ItemStack(Material.RED_WOOL);
        ItemMeta m1 = t1.getItemMeta();
        if (m1 != null) {
            m1.setDisplayName(plugin.getLanguageManager().getMessage("team.team-1-name"));
            List<String> lore = new ArrayList<>();
            // The count line uses the full team size, but only players currently online are listed
            // by name, so the list can be shorter than the count.
            lore.add(plugin.getLanguageManager().getMessage("team.players-count").replace("{count}", String.valueOf(arena.getTeam1().size())));
            for (UUID uuid : arena.getTeam1()) {
                Player tp = Bukkit.getPlayer(uuid);
                if (tp != null) lore.add(plugin.getLanguageManager().getMessage("team.player-format").replace("{player}", tp.getName()));
            }
            m1.setLore(lore);
            t1.setItemMeta(m1);
        }

        // Item pro Team 2
        ItemStack t2 = new ItemStack(Material.BLUE_WOOL);
        ItemMeta m2 = t2.getItemMeta();
        if (m2 != null) {
            m2.setDisplayName(plugin.getLanguageManager().getMessage("team.team-2-name"));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getLanguageManager().getMessage("team.players-count").replace("{count}", String.valueOf(arena.getTeam2().size())));
            for (UUID uuid : arena.getTeam2()) {
                Player tp = Bukkit.getPlayer(uuid);
                if (tp != null) lore.add(plugin.getLanguageManager().getMessage("team.player-format").replace("{player}", tp.getName()));
            }
            m2.setLore(lore);
            t2.setItemMeta(m2);
        }

        // Slots 2 and 6 of the single nine-slot row leave a gap between the two team items.
        gui.setItem(2, t1);
        gui.setItem(6, t2);
        player.openInventory(gui);
    }
}
