// Stand-in for the Minecraft server (host): permissions a plugin grants one player until it removes them.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new HashMap<>();

    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(), value); }
    /**
     * This returns the live map, while Bukkit returns a copy.
     */
    public Map<String, Boolean> getPermissions() { return permissions; }
}
