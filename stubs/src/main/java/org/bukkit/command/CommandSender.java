// Stand-in for the Minecraft server (host): who runs a command.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
    boolean hasPermission(String permission);
    boolean isOp();
    void setOp(boolean op);
}
