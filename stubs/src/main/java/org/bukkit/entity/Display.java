// Stand-in for the Minecraft server (host): a display entity (transforms are kept, not rendered).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    void setInterpolationDuration(int ticks);
    void setInterpolationDelay(int ticks);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
}
