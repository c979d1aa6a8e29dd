// Stand-in for the Minecraft server (host): meta of dyeable leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    Color getColor();
    void setColor(Color color);
    @Override LeatherArmorMeta clone();
}
