// Stand-in for the Minecraft server (host): an item display (transform and billboard are kept, not rendered).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

public class StandinItemDisplay extends StandinEntity implements ItemDisplay {
    private ItemStack item;
    /**
     * This stays null until set, whereas the server returns an identity transformation by default.
     */
    private Transformation transformation;
    private Billboard billboard = Billboard.FIXED;
    private int interpolationDuration, interpolationDelay;

    StandinItemDisplay(StandinWorld world, Location l) { super(world, l, null); }

    @Override public EntityType getType() { return EntityType.ITEM_DISPLAY; }
    @Override public double getWidth() { return 0; }
    @Override public double getHeight() { return 0; }
    @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    @Override public void setItemStack(ItemStack i) { item = i == null ? null : i.clone(); }
    @Override public Transformation getTransformation() { return transformation; }
    @Override public void setTransformation(Transformation t) { transformation = t; }
    @Override public void setInterpolationDuration(int t) { interpolationDuration = t; }
    @Override public void setInterpolationDelay(int t) { interpolationDelay = t; }
    @Override public Billboard getBillboard() { return billboard; }
    @Override public void setBillboard(Billboard b) { billboard = b; }
}
