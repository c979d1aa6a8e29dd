// Stand-in for the Minecraft server (host): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here and wraps executor failures in one; this stub does
        // neither.
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        if (!testPermission(sender)) return true;
        CommandExecutor ex = executor != null ? executor : (owner instanceof CommandExecutor ce ? ce : null);
        boolean ok = ex != null && ex.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // A null from the completer skips the executor here, unlike Bukkit.
        TabCompleter tc = completer != null ? completer : (executor instanceof TabCompleter t ? t : (owner instanceof TabCompleter t2 ? t2 : null));
        List<String> r = tc == null ? null : tc.onTabComplete(sender, this, alias, args);
        return r == null ? super.tabComplete(sender, alias, args) : r;
    }
}
