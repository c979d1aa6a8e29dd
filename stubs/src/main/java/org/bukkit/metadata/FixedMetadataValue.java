// Stand-in for the Minecraft server (host): a fixed metadata value.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) { this.plugin = owningPlugin; this.value = value; }
    @Override public Object value() { return value; }
    /**
     * A string that is not a number throws here, in asDouble and asLong too, while Bukkit returns
     * 0.
     */
    @Override public int asInt() { return value instanceof Number n ? n.intValue() : value instanceof String s ? Integer.parseInt(s) : 0; }
    @Override public double asDouble() { return value instanceof Number n ? n.doubleValue() : value instanceof String s ? Double.parseDouble(s) : 0; }
    @Override public long asLong() { return value instanceof Number n ? n.longValue() : value instanceof String s ? Long.parseLong(s) : 0; }
    /**
     * Other non-null values give false here, but true in Bukkit.
     */
    @Override public boolean asBoolean() { return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : value instanceof String s && Boolean.parseBoolean(s); }
    @Override public String asString() { return value == null ? "" : value.toString(); }
    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public void invalidate() { }
}
