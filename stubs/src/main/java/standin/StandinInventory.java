// Stand-in for the Minecraft server (host): an inventory; setItem stores a copy, getItem returns the stored stack itself.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder; this.items = new ItemStack[size]; this.title = title;
    }

    public String getTitle() { return title; }
    /** Slots that addItem, remove, contains and first look at. */
    protected int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone(); }
    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }
    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            // Stacks are capped at a fixed 64, or the item's smaller max, so an inventory-wide max
            // stack size, which the server lets plugins change, plays no part here.
            int amount = item.getAmount(), max = Math.min(64, item.getMaxStackSize());
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack cur = items[s];
                if (cur != null && cur.isSimilar(item) && cur.getAmount() < max) {
                    int moved = Math.min(amount, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (items[s] == null) {
                    ItemStack c = item.clone();
                    c.setAmount(Math.min(amount, max));
                    items[s] = c;
                    amount -= c.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override public boolean contains(Material material) { return first(material) >= 0; }
    @Override public boolean contains(Material material, int amount) {
        int n = 0;
        for (int s = 0; s < storageSize(); s++) if (items[s] != null && items[s].getType() == material) n += items[s].getAmount();
        return n >= amount;
    }
    @Override public void remove(Material material) { for (int s = 0; s < storageSize(); s++) if (items[s] != null && items[s].getType() == material) items[s] = null; }
    @Override public void remove(ItemStack item) { for (int s = 0; s < storageSize(); s++) if (items[s] != null && items[s].equals(item)) items[s] = null; }
    @Override public int first(Material material) {
        for (int s = 0; s < storageSize(); s++) if (items[s] != null && items[s].getType() == material) return s;
        return -1;
    }
    @Override public int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) if (items[s] == null) return s;
        return -1;
    }
    @Override public boolean isEmpty() { for (ItemStack i : items) if (i != null) return false; return true; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public void clear(int index) { items[index] = null; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
