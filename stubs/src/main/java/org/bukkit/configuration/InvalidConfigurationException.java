// Stand-in for the Minecraft server (host): a configuration that could not be parsed.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    /**
     * Bukkit's other constructors are absent here.
     */
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
