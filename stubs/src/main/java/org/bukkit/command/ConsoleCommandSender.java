// Stand-in for the Minecraft server (host): the server console as a sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
