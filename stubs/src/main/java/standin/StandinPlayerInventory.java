// Stand-in for the Minecraft server (host): a player's 41-slot inventory (0-8 hotbar, 9-35 storage, 36 boots .. 39 helmet, 40 off hand).
package standin;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    public static final int BOOTS = 36, LEGS = 37, CHEST = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int held;

    StandinPlayerInventory(HumanEntity owner) { super(owner, 41, "Inventory"); this.owner = owner; }

    @Override protected int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }

    private ItemStack orAir(int slot) { return items[slot] != null ? items[slot] : new ItemStack(Material.AIR, 0); }

    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, BOOTS, HELMET + 1); }
    @Override public void setArmorContents(ItemStack[] armor) {
        if (armor == null) armor = new ItemStack[4];
        if (armor.length > 4) throw new IllegalArgumentException("Invalid inventory size (" + armor.length + "); expected 4 or less");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < armor.length ? armor[i] : null);
    }
    @Override public ItemStack getHelmet() { return items[HELMET]; }
    @Override public void setHelmet(ItemStack i) { setItem(HELMET, i); }
    @Override public ItemStack getChestplate() { return items[CHEST]; }
    @Override public void setChestplate(ItemStack i) { setItem(CHEST, i); }
    @Override public ItemStack getItemInMainHand() { return orAir(held); }
    @Override public void setItemInMainHand(ItemStack i) { setItem(held, i); }
    @Override public ItemStack getItemInOffHand() { return orAir(OFF_HAND); }
    @Override public void setItemInOffHand(ItemStack i) { setItem(OFF_HAND, i); }
    @Override public int getHeldItemSlot() { return held; }
    /**
     * Like the server, this rejects slots outside 0 to 8, but it only stores the slot, whereas the
     * server also sends the change to the player's client.
     */
    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        held = slot;
    }
}
