// Stand-in for the Minecraft server (host): objects written to YAML as maps.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
