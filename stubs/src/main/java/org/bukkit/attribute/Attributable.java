// Stand-in for the Minecraft server (host): something with attributes.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
