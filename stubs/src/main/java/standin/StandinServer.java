// Stand-in for the Minecraft server (host): the in-memory server (worlds, players, plugins, commands, ticks, output).
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Runs a whole server in memory. The constructor installs it as the Bukkit singleton with one
 * world. tick advances the clock, then drives the scheduler and the worlds. join and quit move
 * players in and out of the online map, and all console and log output goes through print to the
 * sink. Commands come from each plugin.yml and are looked up by lower-cased label, alias or
 * plugin-prefixed name, with the first plugin to claim a bare name keeping it.
 */
public class StandinServer implements Server {
    private final File dir;
    private final Consumer<String> sink;
    private final Logger logger;
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, StandinPlayer> known = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>();
    private Map<UUID, String> userCache;
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServices services = new StandinServices();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<StandinBossBar> bossBars = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private final StandinScoreboard mainScoreboard = new StandinScoreboard();
    private final ScoreboardManager scoreboards = new ScoreboardManager() {
        @Override public Scoreboard getMainScoreboard() { return mainScoreboard; }
        @Override public Scoreboard getNewScoreboard() { return new StandinScoreboard(); }
    };
    private long tick;
    private int nextEntityId = 1;

    public StandinServer(File dir, Consumer<String> sink) {
        this.dir = dir;
        this.sink = sink;
        this.logger = newLogger("Server");
        HandlerList.unregisterAll();
        Bukkit.setServer(this);
        worlds.add(new StandinWorld(this, "world"));
    }

    public static StandinServer of(Server s) { return (StandinServer) s; }

    // ---- output ----
    /** Prints one line for the console (colour codes stripped). */
    public void print(String line) { sink.accept(line.replaceAll("\u00A7.", "")); }

    public void printTo(String name, String message) {
        for (String l : String.valueOf(message).split("\n", -1)) print(name + ": " + l);
    }

    Logger newLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.setLevel(Level.ALL);
        SimpleFormatter f = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + name + "] " + r.getLevel() + " " + f.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    for (String s : sw.toString().split("\\R")) print(s);
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    public Logger log() { return logger; }
    File pluginsFolder() { return new File(dir, "plugins"); }
    public File getServerFolder() { return dir; }

    // ---- plugins and commands ----
    public StandinPluginManager plugins() { return pluginManager; }

    void registerCommands(Plugin p) {
        for (Map.Entry<String, Map<String, Object>> e : p.getDescription().getCommands().entrySet()) {
            PluginCommand c = new PluginCommand(e.getKey(), p);
            Map<String, Object> m = e.getValue();
            List<String> aliases = new ArrayList<>();
            Object a = m.get("aliases");
            if (a instanceof List<?> l) for (Object x : l) aliases.add(String.valueOf(x));
            else if (a != null) aliases.add(a.toString());
            c.setAliases(aliases);
            if (m.get("permission") != null) c.setPermission(m.get("permission").toString());
            if (m.get("permission-message") != null) c.setPermissionMessage(m.get("permission-message").toString());
            if (m.get("usage") != null) c.setUsage(m.get("usage").toString());
            if (m.get("description") != null) c.setDescription(m.get("description").toString());
            String prefix = p.getName().toLowerCase(Locale.ROOT) + ":";
            commands.put(prefix + c.getName().toLowerCase(Locale.ROOT), c);
            commands.putIfAbsent(c.getName().toLowerCase(Locale.ROOT), c);
            for (String alias : aliases) {
                commands.put(prefix + alias.toLowerCase(Locale.ROOT), c);
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), c);
            }
        }
    }

    public PluginCommand getPluginCommand(Plugin owner, String name) {
        PluginCommand c = commands.get(name.toLowerCase(Locale.ROOT));
        if (c == null || c.getPlugin() != owner) c = commands.get(owner.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
        return c;
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command c = parts.length == 0 ? null : commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + ((PluginCommand) c).getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** A command a player typed in chat ("/val join ascent"): PlayerCommandPreprocessEvent first. */
    public void playerCommand(Player p, String message) {
        PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, message);
        callEvent(ev);
        if (ev.isCancelled()) return;
        String m = ev.getMessage();
        dispatchCommand(p, m.startsWith("/") ? m.substring(1) : m);
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> r = new ArrayList<>();
            for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                if (e.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)) && (e.getValue().getPermission() == null || sender.hasPermission(e.getValue().getPermission()))) r.add("/" + e.getKey());
            }
            Collections.sort(r);
            return r;
        }
        Command c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (c == null) return List.of();
        try {
            return c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, t);
            return List.of();
        }
    }

    /** Permission defaults from the plugins' plugin.yml; an undeclared permission is granted to ops. */
    boolean hasPermission(CommandSender sender, String perm) {
        if (sender instanceof ConsoleSender) return true;
        for (Plugin p : pluginManager.getPlugins()) {
            Map<String, Object> decl = p.getDescription().getPermissions().get(perm);
            if (decl != null) {
                String def = String.valueOf(decl.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "notop", "!op", "not_op" -> !sender.isOp();
                    default -> sender.isOp();
                };
            }
        }
        return sender.isOp();
    }

    public void callEvent(Event e) { pluginManager.callEvent(e); }

    // ---- ticks ----
    public long currentTick() { return tick; }

    public void tick() {
        tick++;
        scheduler.heartbeat(tick);
        for (World w : worlds) ((StandinWorld) w).tick();
    }

    int nextEntityId() { return nextEntityId++; }

    // ---- players ----
    public StandinPlayer join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (online.containsKey(id)) throw new IllegalStateException(name + " is already online");
        StandinPlayer p = known.computeIfAbsent(id, k -> new StandinPlayer(this, (StandinWorld) worlds.get(0), name, id));
        if (!name.equals(userCache().put(id, name))) {
            StringBuilder sb = new StringBuilder();
            userCache().forEach((k, v) -> sb.append(k).append(' ').append(v).append('\n'));
            try { java.nio.file.Files.writeString(new File(dir, "usercache.txt").toPath(), sb); } catch (java.io.IOException e) { logger.warning("usercache.txt: " + e); }
        }
        if (op) p.setOp(true);
        online.put(id, p);
        p.connect();
        return p;
    }

    public void quit(StandinPlayer p) {
        p.disconnect();
        online.remove(p.getUniqueId());
    }

    public StandinPlayer known(String name) {
        for (StandinPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Returns a snapshot copy, so a player who joins or quits later is not reflected, unlike
     * CraftBukkit, whose collection is a live read-only view of the player list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(online.values())); }

    @Override public Player getPlayer(String name) {
        StandinPlayer found = null;
        String lower = name.toLowerCase(Locale.ROOT);
        for (StandinPlayer p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && (found == null || p.getName().length() < found.getName().length())) found = p;
        }
        return found;
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    /** Names of players who joined before, kept in usercache.txt like a server's user cache, so they outlive a restart. */
    private Map<UUID, String> userCache() {
        if (userCache == null) {
            userCache = new LinkedHashMap<>();
            // Stored as plain lines of UUID, a space and the name in usercache.txt, whereas a real
            // server keeps this cache as JSON in usercache.json, so the two files are not
            // interchangeable.
            File f = new File(dir, "usercache.txt");
            try {
                if (f.exists()) for (String l : java.nio.file.Files.readAllLines(f.toPath())) {
                    String[] kv = l.split(" ", 2);
                    if (kv.length == 2) userCache.put(UUID.fromString(kv[0]), kv[1]);
                }
            } catch (java.io.IOException e) { logger.warning("usercache.txt: " + e); }
        }
        return userCache;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinPlayer p = known.get(id);
        if (p != null) return p;
        String cachedName = userCache().get(id);
        // A fresh object is built on every call, and its op flag lives only in that object, so
        // setOp neither persists nor shows on the next lookup, unlike CraftBukkit, where it edits
        // the server's operator list.
        return new OfflinePlayer() {
            private boolean op;
            @Override public String getName() { return cachedName; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            @Override public Player getPlayer() { return null; }
            @Override public boolean isOp() { return op; }
            @Override public void setOp(boolean value) { op = value; }
        };
    }

    @Override public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> r = new ArrayList<>();
        // Only bare selectors and exact online names are understood. Anything with arguments, such
        // as @a[...], throws, and @p from a non-player picks the first player to join rather than
        // the nearest one, unlike the vanilla selector parser.
        switch (selector) {
            case "@a" -> r.addAll(online.values());
            case "@s", "@p" -> { if (sender instanceof Player p) r.add(p); else if (selector.equals("@p") && !online.isEmpty()) r.add(online.values().iterator().next()); }
            case "@e" -> { for (World w : worlds) r.addAll(w.getEntities()); }
            default -> {
                if (selector.startsWith("@")) throw new IllegalArgumentException("Could not parse selector: " + selector);
                Player p = getPlayer(selector);
                if (p != null && p.getName().equalsIgnoreCase(selector)) r.add(p);
            }
        }
        return r;
    }

    // ---- the rest of Server ----
    @Override public String getName() { return "Standin"; }
    @Override public String getVersion() { return "1.21.1-standin (MC: 1.21.1)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public StandinServices getServicesManager() { return services; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public List<World> getWorlds() { return Collections.unmodifiableList(worlds); }
    @Override public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }
    @Override public Logger getLogger() { return logger; }
    public ConsoleSender getConsoleSender() { return console; }
    public List<StandinBossBar> bossBars() { return bossBars; }

    @Override public Inventory createInventory(InventoryHolder holder, int size) { return createInventory(holder, size, "Chest"); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandinInventory(holder, size, title);
    }

    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags argument is ignored, so no BarFlag is set on the bar, unlike CraftBukkit,
        // which applies each flag.
        StandinBossBar b = new StandinBossBar(title, color, style);
        bossBars.add(b);
        return b;
    }
}
