// Stand-in for the Minecraft server (host): the console that starts the in-memory server and runs one host step per line.
package standin;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Console {
    public static final List<String> STANDIN_PLUGINS = List.of("PlaceholderAPI", "DecentHolograms", "SkinsRestorer");
    private static final String API_CLASS = "cz.valbenor.hrdaValorant.HrdaValorant$ValorantAPI";
    private final StandinServer server;
    private final PrintStream echo;
    private final StringBuilder step = new StringBuilder();
    private final List<Plugin> loaded = new ArrayList<>();
    private Plugin main;
    private boolean stopped, callbackRegistered;

    private Console(File dir, PrintStream echo) {
        this.echo = echo;
        dir.mkdirs();
        this.server = new StandinServer(dir, this::emit);
    }

    private void emit(String line) {
        line = line.replaceAll("\u00A7.", "");
        synchronized (step) { step.append(line).append('\n'); }
        if (echo != null) { echo.println(line); echo.flush(); }
    }

    // ---- starting ----
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar host-standin-1.21.1-console.jar <serverDir> [plugin.jar ...] [--without PlaceholderAPI,DecentHolograms,SkinsRestorer]");
            System.exit(2);
        }
        File dir = new File(args[0]);
        File plugins = new File(dir, "plugins");
        plugins.mkdirs();
        Set<String> without = new HashSet<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) without.addAll(Arrays.asList(args[++i].split(",")));
            else if (args[i].startsWith("--without=")) without.addAll(Arrays.asList(args[i].substring(10).split(",")));
            else Files.copy(new File(args[i]).toPath(), new File(plugins, new File(args[i]).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Console c = new Console(dir, System.out);
        c.prepare(without);
        File[] jars = plugins.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    c.register(c.server.plugins().loadJar(jar));
                } catch (Throwable t) {
                    c.server.log().log(java.util.logging.Level.SEVERE, "Could not load '" + jar + "' in folder '" + plugins + "'", t);
                }
            }
        }
        c.enableAll();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !c.stopped && (line = in.readLine()) != null; ) c.run(line);
        if (!c.stopped) c.run("stop");
    }

    /** In-process start for tests: the plugin comes from plugin.yml on the classpath; the named stand-in plugins are left out. */
    public static Console startFromClasspath(File serverDir, String... leaveOutStandinPlugins) {
        // The classes come straight from the build, before the shade step relocates bStats; its own switch lets them run.
        if (System.getProperty("bstats.relocatecheck") == null) System.setProperty("bstats.relocatecheck", "false");
        Console c = new Console(serverDir, System.out);
        c.prepare(new HashSet<>(Arrays.asList(leaveOutStandinPlugins)));
        ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : Console.class.getClassLoader();
        try {
            c.register(c.server.plugins().loadFromClasspath(cl));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plugin from the classpath", e);
        }
        c.enableAll();
        return c;
    }

    private void prepare(Set<String> without) {
        for (String w : without) if (!STANDIN_PLUGINS.contains(w)) throw new IllegalArgumentException("unknown stand-in plugin " + w + " (known: " + STANDIN_PLUGINS + ")");
        File bstats = new File(server.pluginsFolder(), "bStats/config.yml");
        try {
            if (!bstats.exists()) {
                bstats.getParentFile().mkdirs();
                Files.writeString(bstats.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!without.contains("PlaceholderAPI")) registerStandin(PlaceholderApiPlugin.YML, PlaceholderApiPlugin::new);
        if (!without.contains("DecentHolograms")) registerStandin(HologramsPlugin.YML, HologramsPlugin::new);
        if (!without.contains("SkinsRestorer")) registerStandin(SkinsPlugin.YML, SkinsPlugin::new);
    }

    private void registerStandin(String yml, java.util.function.Supplier<Object> create) {
        try {
            PluginDescriptionFile d = new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8)));
            loaded.add(server.plugins().construct(d, Console.class.getClassLoader(), create));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void register(Plugin p) {
        loaded.add(p);
        if (main == null) main = p;
    }

    private void enableAll() {
        for (Plugin p : loaded) server.getPluginManager().enablePlugin(p);
        server.log().info("Done! The stand-in server is ready; type `help` for the verbs.");
    }

    // ---- accessors for tests ----
    public StandinServer server() { return server; }
    public Plugin plugin() { return main; }
    public Player player(String name) { return server.known(name); }
    public StandinWorld world() { return (StandinWorld) server.getWorlds().get(0); }
    public boolean isStopped() { return stopped; }

    /** Runs one host step and returns everything it printed. */
    public String run(String line) {
        synchronized (step) { step.setLength(0); }
        try {
            exec(line.replaceAll("[\\r\\n]+$", "").stripLeading());
        } catch (VerbException e) {
            emit("error: " + e.getMessage());
        } catch (NumberFormatException e) {
            emit("error: not a number: " + e.getMessage());
        } catch (Throwable t) {
            emit("error: " + t);
            server.log().log(java.util.logging.Level.SEVERE, "step '" + line + "' failed", t);
        }
        synchronized (step) { return step.toString(); }
    }

    private static final class VerbException extends RuntimeException {
        VerbException(String m) { super(m); }
    }

    private static void need(String[] t, int n, String usage) { if (t.length < n) throw new VerbException("usage: " + usage); }

    private StandinPlayer online(String name) {
        StandinPlayer p = server.known(name);
        if (p == null || !p.isOnline()) throw new VerbException(name + " is not online");
        return p;
    }

    private static String rest(String line, int tokens) {
        String s = line;
        for (int i = 0; i < tokens; i++) s = s.replaceFirst("^\\S+\\s*", "");
        return s;
    }

    private void exec(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (stopped) throw new VerbException("the server is stopped");
        String[] t = line.split("\\s+");
        switch (t[0]) {
            case "join" -> { need(t, 2, "join NAME [op]"); server.join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op")); }
            case "quit" -> { need(t, 2, "quit NAME"); server.quit(online(t[1])); }
            case "console" -> { need(t, 2, "console COMMAND"); String c = rest(line, 1); server.dispatchCommand(server.getConsoleSender(), c.startsWith("/") ? c.substring(1) : c); }
            case "tab" -> {
                need(t, 3, "tab NAME /command args");
                StandinPlayer p = online(t[1]);
                String text = rest(line, 2);
                if (line.endsWith(" ") && !text.endsWith(" ")) text += " ";
                if (!text.startsWith("/")) throw new VerbException("tab needs a /command");
                emit(p.getName() + " [tab]: " + String.join(", ", server.tabComplete(p, text.substring(1))));
            }
            case "block" -> {
                need(t, 5, "block X Y Z MATERIAL");
                Material m = material(t[4]);
                if (!m.isBlock()) throw new VerbException(m + " is not a block");
                world().getBlockAt(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])).setType(m);
            }
            case "tick" -> { int n = t.length > 1 ? Integer.parseInt(t[1]) : 1; for (int i = 0; i < n; i++) server.tick(); }
            case "wait" -> {
                need(t, 2, "wait SECONDS");
                long ticks = Math.round(Double.parseDouble(t[1]) * 20);
                for (long i = 0; i < ticks; i++) { Thread.sleep(50); server.tick(); }
            }
            case "show" -> { need(t, 2, "show NAME"); show(server.known(t[1]) == null ? online(t[1]) : server.known(t[1])); }
            case "papi" -> {
                need(t, 3, "papi NAME TEXT");
                if (server.getPluginManager().getPlugin("PlaceholderAPI") == null) throw new VerbException("PlaceholderAPI is left out");
                StandinPlayer p = server.known(t[1]);
                if (p == null) throw new VerbException("unknown player " + t[1]);
                emit("[papi] " + PlaceholderAPI.setPlaceholders(p, rest(line, 2)));
            }
            case "holo" -> holo();
            case "api" -> api(t);
            case "stop" -> {
                server.log().info("Stopping the server");
                // As a server does: the plugins are disabled while the players are still online.
                server.plugins().disableAll();
                for (Player p : new ArrayList<>(server.getOnlinePlayers())) server.quit((StandinPlayer) p);
                stopped = true;
            }
            case "help" -> emit("verbs: join NAME [op] | quit NAME | NAME /command ... | console COMMAND | tab NAME /command ... | NAME right|left [X Y Z] | NAME hold N | NAME drop | NAME swap | NAME sneak on|off | NAME move X Y Z [YAW PITCH] | NAME look YAW PITCH | NAME click SLOT [right|shift] | NAME close | NAME place|break X Y Z [MATERIAL] | NAME hit OTHER | NAME hunger | block X Y Z MATERIAL | tick [N] | wait SECONDS | show NAME | papi NAME TEXT | holo | api free|start|stop|cancel|win ... | stop");
            default -> playerVerb(line, t);
        }
    }

    // ---- player verbs ----
    private void playerVerb(String line, String[] t) {
        StandinPlayer known = server.known(t[0]);
        if (known == null) throw new VerbException("unknown verb or player '" + t[0] + "' (type help)");
        StandinPlayer p = online(t[0]);
        need(t, 2, "NAME VERB ...");
        String rest = rest(line, 1);
        if (rest.startsWith("/")) { server.playerCommand(p, rest); return; }
        StandinPlayerInventory inv = p.getInventory();
        switch (t[1]) {
            case "right", "left" -> {
                boolean right = t[1].equals("right");
                Block clicked = null;
                BlockFace face = null;
                if (t.length >= 5) {
                    clicked = world().getBlockAt((int) Math.floor(coord(t[2], p.getLocation().getX())), (int) Math.floor(coord(t[3], p.getLocation().getY())), (int) Math.floor(coord(t[4], p.getLocation().getZ())));
                    face = faceTowards(p, clicked);
                }
                Action a = clicked == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR) : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
                ItemStack item = inv.getItemInMainHand();
                server.callEvent(new PlayerInteractEvent(p, a, item.getType().isAir() ? null : item, clicked, face, EquipmentSlot.HAND));
            }
            case "hold" -> {
                need(t, 3, "NAME hold 0-8");
                int slot = Integer.parseInt(t[2]);
                if (slot < 0 || slot > 8) throw new VerbException("hotbar slot must be 0-8");
                PlayerItemHeldEvent ev = new PlayerItemHeldEvent(p, inv.getHeldItemSlot(), slot);
                server.callEvent(ev);
                if (!ev.isCancelled()) inv.setHeldItemSlot(slot);
            }
            case "drop" -> {
                int slot = inv.getHeldItemSlot();
                ItemStack held = inv.getItem(slot);
                if (held == null) throw new VerbException(p.getName() + " holds nothing");
                ItemStack one = held.clone();
                one.setAmount(1);
                boolean last = held.getAmount() <= 1;
                if (last) inv.items[slot] = null; else held.setAmount(held.getAmount() - 1);
                Location eye = p.getEyeLocation().subtract(0, 0.3, 0);
                StandinItem drop = (StandinItem) world().dropItem(eye, one);
                drop.setPickupDelay(40);
                drop.setVelocity(p.getLocation().getDirection().multiply(0.3));
                PlayerDropItemEvent ev = new PlayerDropItemEvent(p, drop);
                server.callEvent(ev);
                if (ev.isCancelled()) {
                    drop.remove();
                    if (last) inv.items[slot] = held; else held.setAmount(held.getAmount() + 1);
                }
            }
            case "swap" -> {
                PlayerSwapHandItemsEvent ev = new PlayerSwapHandItemsEvent(p, inv.getItemInOffHand(), inv.getItemInMainHand());
                server.callEvent(ev);
                if (!ev.isCancelled()) {
                    ItemStack main = ev.getMainHandItem(), off = ev.getOffHandItem();
                    inv.setItemInMainHand(main);
                    inv.setItemInOffHand(off);
                }
            }
            case "sneak" -> {
                need(t, 3, "NAME sneak on|off");
                boolean on = t[2].equalsIgnoreCase("on");
                if (!on && !t[2].equalsIgnoreCase("off")) throw new VerbException("usage: NAME sneak on|off");
                if (p.isSneaking() == on) return;
                PlayerToggleSneakEvent ev = new PlayerToggleSneakEvent(p, on);
                server.callEvent(ev);
                if (!ev.isCancelled()) p.setSneaking(on);
            }
            case "move" -> {
                need(t, 5, "NAME move X Y Z [YAW PITCH]");
                Location from = p.getLocation();
                Location to = new Location(p.getWorld(), coord(t[2], from.getX()), coord(t[3], from.getY()), coord(t[4], from.getZ()),
                        t.length > 6 ? (float) coord(t[5], from.getYaw()) : from.getYaw(), t.length > 6 ? (float) coord(t[6], from.getPitch()) : from.getPitch());
                move(p, from, to);
            }
            case "look" -> {
                need(t, 4, "NAME look YAW PITCH");
                Location from = p.getLocation(), to = from.clone();
                to.setYaw((float) coord(t[2], from.getYaw()));
                to.setPitch((float) coord(t[3], from.getPitch()));
                move(p, from, to);
            }
            case "click" -> click(p, t);
            case "close" -> {
                if (p.openView() == null) throw new VerbException(p.getName() + " has no inventory open");
                p.closeInventory();
            }
            case "place" -> place(p, t);
            case "break" -> {
                need(t, 5, "NAME break X Y Z");
                Block b = world().getBlockAt(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]));
                Material old = b.getType();
                if (old.isAir()) throw new VerbException("there is no block at " + t[2] + " " + t[3] + " " + t[4]);
                BlockBreakEvent ev = new BlockBreakEvent(b, p);
                server.callEvent(ev);
                if (ev.isCancelled()) return;
                b.setType(Material.AIR);
                // The block's own material is dropped, unlike a Minecraft server, which uses the
                // block's loot table (stone gives cobblestone, for example).
                if (ev.isDropItems() && p.getGameMode() == GameMode.SURVIVAL && old.isItem()) {
                    world().dropItem(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(old));
                }
            }
            case "hit" -> {
                need(t, 3, "NAME hit OTHER");
                StandinPlayer target = online(t[2]);
                if (p.getGameMode() == GameMode.SPECTATOR || p.isDead()) throw new VerbException(p.getName() + " cannot hit now");
                target.damage(attackDamage(p), DamageCause.ENTITY_ATTACK, p);
            }
            case "hunger" -> {
                // Food drops by exactly one per step, whereas a Minecraft server drains it through
                // exhaustion and saturation.
                FoodLevelChangeEvent ev = new FoodLevelChangeEvent(p, Math.max(0, p.getFoodLevel() - 1));
                server.callEvent(ev);
                if (!ev.isCancelled()) p.setFoodLevel(ev.getFoodLevel());
            }
            default -> throw new VerbException("unknown verb '" + t[1] + "' (type help)");
        }
    }

    private static double coord(String s, double current) {
        if (s.startsWith("~")) return current + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
        return Double.parseDouble(s);
    }

    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null) throw new VerbException("unknown material " + s);
        return m;
    }

    private void move(StandinPlayer p, Location from, Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(p, from, to);
        server.callEvent(ev);
        if (!ev.isCancelled() && ev.getTo() != null) p.moveTo(ev.getTo());
    }

    private BlockFace faceTowards(StandinPlayer p, Block b) {
        Location eye = p.getEyeLocation();
        Vector dir = b.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eye.toVector());
        if (dir.lengthSquared() < 1e-9) return BlockFace.UP;
        RayTraceResult r = world().rayTraceBlocks(eye, dir, dir.length() + 1, FluidCollisionMode.NEVER, false);
        return r != null && b.equals(r.getHitBlock()) ? r.getHitBlockFace() : BlockFace.UP;
    }

    /**
     * Only ADD_NUMBER modifiers on the held item are added to the attribute value, unlike a
     * Minecraft server, which also applies multiplying modifiers, enchantments, critical hits and
     * the attack cooldown.
     */
    private static double attackDamage(StandinPlayer p) {
        double d = p.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue();
        ItemStack held = p.getInventory().getItemInMainHand();
        if (!held.getType().isAir() && held.hasItemMeta()) {
            Collection<AttributeModifier> mods = held.getItemMeta().getAttributeModifiers(Attribute.GENERIC_ATTACK_DAMAGE);
            if (mods != null) for (AttributeModifier m : mods) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) d += m.getAmount();
        }
        return d;
    }

    private void click(StandinPlayer p, String[] t) {
        need(t, 3, "NAME click SLOT [right|shift]");
        InventoryView view = p.getOpenInventory();
        int raw = Integer.parseInt(t[2]);
        if (raw < 0 || raw >= view.countSlots()) throw new VerbException("slot " + raw + " is outside the open view (0-" + (view.countSlots() - 1) + ")");
        ClickType type = t.length < 4 ? ClickType.LEFT : switch (t[3]) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new VerbException("usage: NAME click SLOT [right|shift]");
        };
        InventoryClickEvent ev = new InventoryClickEvent(view, raw, type, -1);
        server.callEvent(ev);
        if (ev.isCancelled() || p.getOpenInventory() != view) return;
        Inventory inv = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack current = inv.getItem(slot);
        if (type == ClickType.SHIFT_LEFT) {
            if (current == null) return;
            Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            Map<Integer, ItemStack> left = other.addItem(current);
            inv.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else {
            // Left and right clicks both swap the whole cursor stack with the slot, and equal
            // items are not merged, unlike Minecraft, where a right click takes half a stack or
            // places one item.
            ItemStack cursor = view.getCursor();
            inv.setItem(slot, cursor);
            view.setCursor(current);
        }
    }

    private void place(StandinPlayer p, String[] t) {
        need(t, 5, "NAME place X Y Z [MATERIAL]");
        Block b = world().getBlockAt(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]));
        ItemStack held = p.getInventory().getItemInMainHand();
        Material m = t.length > 5 ? material(t[5]) : held.getType();
        if (!m.isBlock() || m.isAir()) throw new VerbException(m + " is not a placeable block");
        BlockState replaced = b.getState();
        b.setType(m);
        // The block below is always passed as the block placed against, unlike a Minecraft server,
        // which passes the block that was clicked.
        BlockPlaceEvent ev = new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN), held, p, true, EquipmentSlot.HAND);
        server.callEvent(ev);
        if (ev.isCancelled() || !ev.canBuild()) {
            b.setType(replaced.getType());
            if (replaced instanceof Sign) replaced.update(true);
            return;
        }
        if (p.getGameMode() == GameMode.SURVIVAL && held.getType() == m) {
            if (held.getAmount() > 1) held.setAmount(held.getAmount() - 1);
            else p.getInventory().setItemInMainHand(null);
        }
    }

    // ---- show / holo ----
    private static String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    static String describe(ItemStack i) {
        if (i == null) return "empty";
        StringBuilder sb = new StringBuilder(i.getType().name()).append(" x").append(i.getAmount());
        if (i.hasItemMeta()) {
            ItemMeta m = i.getItemMeta();
            if (m.hasDisplayName()) sb.append(" \"").append(m.getDisplayName()).append('"');
            if (m.hasCustomModelData()) sb.append(" model=").append(m.getCustomModelData());
            if (m.hasLore()) sb.append(" lore=").append(m.getLore());
            if (!m.getPersistentDataContainer().isEmpty()) sb.append(" pdc=").append(m.getPersistentDataContainer());
        }
        return sb.toString();
    }

    private void show(StandinPlayer p) {
        String h = "[show " + p.getName() + "] ";
        Location l = p.getLocation();
        emit(h + "at " + l.getWorld().getName() + " " + fmt(l.getX()) + " " + fmt(l.getY()) + " " + fmt(l.getZ()) + " yaw " + fmt(l.getYaw()) + " pitch " + fmt(l.getPitch())
                + (p.isOnline() ? "" : " (offline)") + (p.isDead() && p.isOnline() ? " DEAD" : ""));
        emit(h + "health " + fmt(p.getHealth()) + "/" + fmt(p.getMaxHealth()) + (p.getAbsorptionAmount() > 0 ? " +" + fmt(p.getAbsorptionAmount()) + " absorption" : "")
                + ", food " + p.getFoodLevel() + ", mode " + p.getGameMode() + (p.isOp() ? ", op" : "") + (p.isSneaking() ? ", sneaking" : "")
                + (p.isFlying() ? ", flying" : "") + ", velocity " + p.getVelocity());
        for (PotionEffect e : p.getActivePotionEffects()) emit(h + "effect " + e.getType().getName() + " " + (e.getAmplifier() + 1) + " for " + (e.isInfinite() ? "ever" : e.getDuration() + " ticks"));
        for (Attribute a : Attribute.values()) {
            AttributeInstance ai = p.getAttribute(a);
            if (ai != null && !ai.getModifiers().isEmpty()) emit(h + "attribute " + a + " = " + fmt(ai.getValue()) + " " + ai.getModifiers());
        }
        StandinPlayerInventory inv = p.getInventory();
        emit(h + "held slot " + inv.getHeldItemSlot());
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) emit(h + "slot " + i + ": " + describe(inv.getItem(i)));
        StandinView v = p.openView();
        if (v != null) {
            emit(h + "open: \"" + v.getTitle() + "\" (" + v.getTopInventory().getSize() + " slots)");
            for (int i = 0; i < v.getTopInventory().getSize(); i++) if (v.getTopInventory().getItem(i) != null) emit(h + "  top " + i + ": " + describe(v.getTopInventory().getItem(i)));
        }
        Scoreboard sb = p.getScoreboard();
        Objective side = sb.getObjective(DisplaySlot.SIDEBAR);
        if (side != null) {
            emit(h + "sidebar: " + side.getDisplayName());
            StandinScoreboard.Obj o = (StandinScoreboard.Obj) side;
            o.scores.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> emit(h + "  " + e.getKey() + " = " + e.getValue()));
        }
        if (sb.getEntryTeam(p.getName()) != null) emit(h + "team " + sb.getEntryTeam(p.getName()).getName());
        for (StandinBossBar b : server.bossBars()) {
            if (b.getPlayers().contains(p)) emit(h + "bossbar \"" + b.getTitle() + "\" " + fmt(b.getProgress()) + " " + b.getColor() + (b.isVisible() ? "" : " (hidden)"));
        }
        if (server.getPluginManager().getPlugin("SkinsRestorer") instanceof SkinsPlugin s && s.lastSkin(p.getName()) != null) emit(h + "skin " + s.lastSkin(p.getName()));
    }

    private void holo() {
        if (!(server.getPluginManager().getPlugin("DecentHolograms") instanceof HologramsPlugin dh)) throw new VerbException("DecentHolograms is left out");
        if (dh.holograms().isEmpty()) emit("[holo] (none)");
        for (Hologram h : dh.holograms().values()) {
            Location l = h.getLocation();
            emit("[holo] " + h.getName() + " @ " + l.getWorld().getName() + " " + fmt(l.getX()) + " " + fmt(l.getY()) + " " + fmt(l.getZ()));
            for (String line : h.getLines()) emit("[holo]   " + line.replaceAll("\u00A7.", ""));
        }
    }

    // ---- api: ValorantAPI through the ServicesManager, by reflection ----
    private void api(String[] t) throws Exception {
        need(t, 2, "api free | api start MODE RED1,RED2 BLUE1,BLUE2 [key=value ...] | api stop ARENA | api cancel ARENA | api win ARENA COLOR");
        Class<?> service = null;
        for (Class<?> c : server.getServicesManager().getKnownServices()) if (c.getName().equals(API_CLASS)) service = c;
        if (service == null) throw new VerbException("no service " + API_CLASS + " is registered");
        Object api = server.getServicesManager().getRegistration(service).getProvider();
        if (!callbackRegistered) {
            Consumer<Object> cb = this::printResult;
            service.getMethod("registerMatchCallback", Consumer.class).invoke(api, cb);
            callbackRegistered = true;
        }
        switch (t[1]) {
            case "free" -> emit("[api] free arenas: " + service.getMethod("getFreeArenas").invoke(api));
            case "start" -> {
                need(t, 5, "api start MODE RED1,RED2 BLUE1,BLUE2 [key=value ...]");
                Method start = null;
                for (Method m : service.getMethods()) if (m.getName().equals("startMatch")) start = m;
                Object opts = options(start.getParameterTypes()[3], Arrays.copyOfRange(t, 5, t.length));
                Object ok = start.invoke(api, t[2], uuids(t[3]), uuids(t[4]), opts);
                emit("[api] startMatch(" + t[2] + ") = " + ok);
            }
            case "stop" -> { need(t, 3, "api stop ARENA"); service.getMethod("stopMatch", String.class).invoke(api, t[2]); emit("[api] stopMatch(" + t[2] + ") done"); }
            case "cancel" -> { need(t, 3, "api cancel ARENA"); service.getMethod("cancelMatch", String.class).invoke(api, t[2]); emit("[api] cancelMatch(" + t[2] + ") done"); }
            case "win" -> {
                need(t, 4, "api win ARENA COLOR");
                service.getMethod("forceWin", String.class, String.class).invoke(api, t[2], t[3]);
                emit("[api] forceWin(" + t[2] + ", " + t[3] + ") done");
            }
            default -> throw new VerbException("unknown api call " + t[1]);
        }
    }

    private List<UUID> uuids(String names) {
        List<UUID> r = new ArrayList<>();
        if (names.equals("-")) return r;
        for (String n : names.split(",")) {
            StandinPlayer p = server.known(n);
            r.add(p != null ? p.getUniqueId() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)));
        }
        return r;
    }

    /** Builds the options object from key=value pairs by its public fields ("null" alone passes null). */
    private static Object options(Class<?> type, String[] pairs) throws Exception {
        if (pairs.length == 1 && pairs[0].equals("null")) return null;
        Object o = type.getDeclaredConstructor().newInstance();
        for (String kv : pairs) {
            int eq = kv.indexOf('=');
            if (eq < 1) throw new VerbException("options are key=value, got " + kv);
            Field f;
            try { f = type.getField(kv.substring(0, eq)); } catch (NoSuchFieldException e) { throw new VerbException("no option " + kv.substring(0, eq) + " in " + type.getSimpleName()); }
            String v = kv.substring(eq + 1);
            Class<?> ft = f.getType();
            Object value = v.equals("null") && !ft.isPrimitive() ? null
                    : ft == int.class || ft == Integer.class ? Integer.valueOf(v)
                    : ft == boolean.class || ft == Boolean.class ? Boolean.valueOf(v)
                    : ft == long.class || ft == Long.class ? Long.valueOf(v)
                    : ft == double.class || ft == Double.class ? Double.valueOf(v)
                    : ft == String.class ? v : null;
            if (value == null && !v.equals("null")) throw new VerbException("cannot set " + f.getName() + " of type " + ft.getSimpleName());
            f.set(o, value);
        }
        return o;
    }

    private void printResult(Object r) {
        StringBuilder sb = new StringBuilder("[api] match end:");
        for (Field f : r.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                Object v = f.get(r);
                if (v instanceof Collection<?> c) {
                    List<String> names = new ArrayList<>();
                    for (Object x : c) names.add(x instanceof UUID u && server.getOfflinePlayer(u).getName() != null ? server.getOfflinePlayer(u).getName() : String.valueOf(x));
                    names.sort(null);
                    v = names;
                }
                sb.append(' ').append(f.getName()).append('=').append(v);
            } catch (IllegalAccessException e) {
                sb.append(' ').append(f.getName()).append("=?");
            }
        }
        emit(sb.toString());
    }
}
