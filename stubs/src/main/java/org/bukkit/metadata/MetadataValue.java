// Stand-in for the Minecraft server (host): a metadata value.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    double asDouble();
    boolean asBoolean();
    long asLong();
    String asString();
    Plugin getOwningPlugin();
    void invalidate();
}
