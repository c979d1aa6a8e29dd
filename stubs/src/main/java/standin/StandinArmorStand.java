// Stand-in for the Minecraft server (host): an armour stand.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EntityEquipment;

/**
 * The flags change only the reported size, with no other effect: a marker reports zero width and
 * height, and a small stand reports half, as on a server.
 */
public class StandinArmorStand extends StandinLiving implements ArmorStand {
    private final StandinEquipment equipment = new StandinEquipment();
    private boolean arms, basePlate = true, marker, small, visible = true;

    StandinArmorStand(StandinWorld world, Location l) { super(world, l, null); }

    @Override public EntityType getType() { return EntityType.ARMOR_STAND; }
    @Override public double getWidth() { return marker ? 0 : small ? 0.25 : 0.5; }
    @Override public double getHeight() { return marker ? 0 : small ? 0.9875 : 1.975; }
    @Override public double getEyeHeight() { return small ? 0.8875 : 1.7775; }
    @Override public EntityEquipment getEquipment() { return equipment; }
    @Override public void setArms(boolean v) { arms = v; }
    @Override public boolean hasArms() { return arms; }
    @Override public void setBasePlate(boolean v) { basePlate = v; }
    @Override public boolean hasBasePlate() { return basePlate; }
    @Override public void setMarker(boolean v) { marker = v; }
    @Override public boolean isMarker() { return marker; }
    @Override public void setSmall(boolean v) { small = v; }
    @Override public boolean isSmall() { return small; }
    @Override public void setVisible(boolean v) { visible = v; }
    @Override public boolean isVisible() { return visible; }
}
