// Stand-in for the Minecraft server (host): a dropped item; it falls to the ground and is picked up by a player within about a block.
package standin;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public class StandinItem extends StandinEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    StandinItem(StandinWorld world, Location l, ItemStack stack) { super(world, l, null); this.stack = stack; }

    @Override public EntityType getType() { return EntityType.ITEM; }
    @Override public double getWidth() { return 0.25; }
    @Override public double getHeight() { return 0.25; }
    @Override public ItemStack getItemStack() { return stack; }
    @Override public void setItemStack(ItemStack s) { stack = s.clone(); }
    @Override public int getPickupDelay() { return pickupDelay; }
    @Override public void setPickupDelay(int d) { pickupDelay = Math.min(d, Short.MAX_VALUE); }

    @Override void tick() {
        super.tick();
        if (hasGravity() && !isOnGround()) velocity.setY(velocity.getY() - 0.04);
        if (velocity.lengthSquared() > 0) {
            double ny = loc.getY() + velocity.getY();
            // Horizontal moves pass through blocks and only the fall is stopped, on a solid
            // block's top, whereas the server collides on every axis.
            loc.add(velocity.getX(), 0, velocity.getZ());
            if (velocity.getY() < 0 && world.typeAt(loc.getBlockX(), (int) Math.floor(ny), loc.getBlockZ()).isSolid()) {
                loc.setY(Math.floor(ny) + 1);
                velocity = new org.bukkit.util.Vector(0, 0, 0);
            } else {
                loc.setY(ny);
                velocity.multiply(0.98);
            }
        }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (ticksLived >= 6000) { remove(); return; }
        if (pickupDelay == 0) tryPickup();
    }

    private void tryPickup() {
        double[] b = box();
        for (Player pl : world.getPlayers()) {
            StandinPlayer p = (StandinPlayer) pl;
            if (!p.isValid() || p.getGameMode() == GameMode.SPECTATOR) continue;
            double[] pb = p.box();
            if (pb[0] - 1 > b[3] || pb[3] + 1 < b[0] || pb[1] - 0.5 > b[4] || pb[4] + 0.5 < b[1] || pb[2] - 1 > b[5] || pb[5] + 1 < b[2]) continue;
            // The event fires with remaining 0 even when the inventory is full, while the server
            // passes the amount that won't fit and fires only if some fits.
            EntityPickupItemEvent ev = new EntityPickupItemEvent(p, this, 0);
            server.callEvent(ev);
            if (ev.isCancelled() || removed) continue;
            java.util.Map<Integer, ItemStack> left = p.getInventory().addItem(stack);
            if (left.isEmpty()) { remove(); return; }
            stack = left.get(0);
        }
    }
}
