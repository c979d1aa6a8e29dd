// Stand-in for the Minecraft server (host): executor and completer in one.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
