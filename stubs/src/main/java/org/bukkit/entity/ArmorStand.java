// Stand-in for the Minecraft server (host): an armour stand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);
    boolean hasArms();
    void setBasePlate(boolean basePlate);
    boolean hasBasePlate();
    void setMarker(boolean marker);
    boolean isMarker();
    void setSmall(boolean small);
    boolean isSmall();
    void setVisible(boolean visible);
    boolean isVisible();
}
