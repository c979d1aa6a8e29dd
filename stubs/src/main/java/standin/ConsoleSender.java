// Stand-in for the Minecraft server (host): the server console as a command sender (all permissions).
package standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;

    ConsoleSender(StandinServer server) { this.server = server; }
    @Override public void sendMessage(String message) { server.printTo("CONSOLE", message); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    /**
     * Always true here, whereas Bukkit's console refuses a permission declared with default false.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
