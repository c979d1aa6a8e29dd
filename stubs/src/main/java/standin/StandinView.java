// Stand-in for the Minecraft server (host): an open window: a top inventory over the player's own inventory.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandinView implements InventoryView {
    private final StandinPlayer player;
    private final Inventory top;
    private final String title;
    private ItemStack cursor;

    StandinView(StandinPlayer player, Inventory top, String title) { this.player = player; this.top = top; this.title = title; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }
    /**
     * The cursor is held in this view in the stub, whereas Bukkit's view reads and writes the
     * player's item on cursor.
     */
    @Override public ItemStack getCursor() { return cursor; }
    @Override public void setCursor(ItemStack item) { cursor = item; }
    @Override public int countSlots() { return top.getSize() + 36; }
    @Override public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }
    @Override public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int k = rawSlot - top.getSize();
        return k < 27 ? k + 9 : k - 27;
    }
    @Override public void close() { player.closeInventory(); }
}
