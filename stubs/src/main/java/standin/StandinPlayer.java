// Stand-in for the Minecraft server (host): a connected player; what they would see is printed with their name in front.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

public class StandinPlayer extends StandinLiving implements Player {
    private final String name;
    private String displayName, listName;
    private boolean op, online, dead, sneaking, sprinting, flying, allowFlight;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20, regenTimer;
    private float saturation = 5;
    private Scoreboard scoreboard;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinView craftingView = new StandinView(this, new StandinInventory(this, 5, "Crafting"), "Crafting");
    private StandinView view;
    private boolean closing;
    private final Set<UUID> hidden = new HashSet<>();
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override public void respawn() { if (dead) doRespawn(); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR) server.print(name + " [actionbar]: " + text);
            else server.printTo(name, text);
        }
    };

    StandinPlayer(StandinServer server, StandinWorld world, String name, UUID id) {
        super(world, world.getSpawnLocation(), id);
        this.name = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    void connect() {
        online = true;
        removed = false;
        world.add(this);
        PlayerJoinEvent ev = new PlayerJoinEvent(this, "\u00A7e" + name + " joined the game");
        server.callEvent(ev);
        if (ev.getJoinMessage() != null) for (Player p : server.getOnlinePlayers()) p.sendMessage(ev.getJoinMessage());
    }

    void disconnect() {
        if (view != null) closeInventory();
        PlayerQuitEvent ev = new PlayerQuitEvent(this, "\u00A7e" + name + " left the game");
        server.callEvent(ev);
        online = false;
        world.remove(this);
        for (StandinBossBar b : server.bossBars()) b.removePlayer(this);
        if (ev.getQuitMessage() != null) for (Player p : server.getOnlinePlayers()) if (p != this) p.sendMessage(ev.getQuitMessage());
    }

    @Override void tick() {
        super.tick();
        if (dead) return;
        applyVelocity();
        // Heals 1 every 80 ticks while food is at least 18. It never spends food, saturation or
        // exhaustion for this, and there is none of the game's faster healing from saturation at
        // full food.
        if (food >= 18 && getHealth() < getMaxHealth()) {
            if (++regenTimer >= 80) { regenTimer = 0; heal(1, EntityRegainHealthEvent.RegainReason.SATIATED); }
        } else {
            regenTimer = 0;
        }
    }

    /**
     * Moves the player by the velocity a plugin gave it, as its client would (firing PlayerMoveEvent): solid blocks stop
     * it, then gravity (none when turned off, 0.01 with slow falling) and drag apply; on the ground it runs out.
     * A player at rest does not fall.
     */
    private void applyVelocity() {
        Vector v = velocity.clone();
        if (v.lengthSquared() < 1e-8) return;
        double x = loc.getX() + v.getX(), y = loc.getY(), z = loc.getZ() + v.getZ();
        if (solidAt(x, y, loc.getZ())) { x = loc.getX(); v.setX(0); }
        if (solidAt(x, y, z)) { z = loc.getZ(); v.setZ(0); }
        double ny = y + v.getY();
        if (solidAt(x, ny, z)) { ny = v.getY() < 0 ? Math.floor(ny) + 1 : y; v.setY(0); }
        PlayerMoveEvent ev = new PlayerMoveEvent(this, getLocation(), new Location(world, x, ny, z, loc.getYaw(), loc.getPitch()));
        server.callEvent(ev);
        if (ev.isCancelled() || ev.getTo() == null) { velocity = new Vector(); return; }
        moveTo(ev.getTo());
        boolean ground = isOnGround();
        double drag = ground ? 0.546 : 0.91, vy = v.getY();
        if (!ground && hasGravity()) vy = (vy - (vy <= 0 && hasPotionEffect(PotionEffectType.SLOW_FALLING) ? 0.01 : 0.08)) * 0.98;
        else if (ground && vy < 0) vy = 0;
        velocity = new Vector(v.getX() * drag, vy, v.getZ() * drag);
        if (ground && vy == 0 && velocity.lengthSquared() < 1e-5) velocity = new Vector();
    }

    private boolean solidAt(double x, double y, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        return world.typeAt(bx, (int) Math.floor(y), bz).isSolid() || world.typeAt(bx, (int) Math.floor(y + getHeight() - 0.01), bz).isSolid();
    }

    @Override protected boolean immune() { return super.immune() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }
    @Override protected void die() { health = 0; dead = true; }

    /**
     * Respawning here fires no PlayerRespawnEvent, unlike Spigot, and always puts the player at
     * the world spawn.
     */
    private void doRespawn() {
        dead = false;
        health = getMaxHealth();
        food = 20;
        saturation = 5;
        setFireTicks(0);
        clearEffects();
        loc = world.getSpawnLocation();
    }

    // ---- entity ----
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public double getWidth() { return 0.6; }
    @Override public double getHeight() { return sneaking ? 1.5 : 1.8; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    @Override public String getName() { return name; }
    @Override public boolean isDead() { return dead || !online; }
    @Override public boolean isValid() { return online && !dead; }
    @Override public void remove() { throw new UnsupportedOperationException("Cannot remove a player"); }
    @Override public boolean teleport(Location to) { return !dead && super.teleport(to); }
    void moveTo(Location to) { super.teleport(to); }
    @Override public EntityEquipment getEquipment() { return playerEquipment; }
    private final EntityEquipment playerEquipment = new EntityEquipment() {
        @Override public ItemStack getHelmet() { return inventory.getHelmet(); }
        @Override public void setHelmet(ItemStack i) { inventory.setHelmet(i); }
        @Override public ItemStack getChestplate() { return inventory.getChestplate(); }
        @Override public void setChestplate(ItemStack i) { inventory.setChestplate(i); }
    };

    // ---- human ----
    @Override public StandinPlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view != null ? view : craftingView; }
    StandinView openView() { return view; }

    /**
     * No InventoryOpenEvent is fired here, unlike Spigot, so a plugin cannot cancel or observe the
     * opening.
     */
    @Override public InventoryView openInventory(Inventory inv) {
        if (!online) return null;
        if (view != null) closeInventory();
        view = new StandinView(this, inv, inv instanceof StandinInventory si ? si.getTitle() : "Chest");
        return view;
    }

    @Override public void closeInventory() {
        StandinView v = view;
        if (v == null || closing) return;
        closing = true;
        try {
            server.callEvent(new InventoryCloseEvent(v));
        } finally {
            closing = false;
        }
        if (view == v) view = null;
    }

    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * Changing mode fires no PlayerGameModeChangeEvent here, unlike Spigot.
     */
    @Override public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("GameMode cannot be null");
        gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) allowFlight = true;
        else { allowFlight = false; flying = false; }
    }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { food = value; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = Math.min(value, food); }

    // ---- player ----
    @Override public String getDisplayName() { return displayName != null ? displayName : name; }
    @Override public void setDisplayName(String n) { displayName = n; }
    @Override public String getPlayerListName() { return listName != null ? listName : name; }
    @Override public void setPlayerListName(String n) { listName = n; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean s) { sneaking = s; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean s) { sprinting = s; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean v) {
        if (v && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        flying = v;
    }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /**
     * Only the text is printed; the fade-in, stay and fade-out times are ignored.
     */
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print(name + " [title]: " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }
    /**
     * Sounds are dropped: these do nothing, where Spigot sends them to the client.
     */
    @Override public void playSound(Location l, Sound s, float v, float p) { }
    @Override public void playSound(Location l, String s, float v, float p) { }
    @Override public void playSound(Entity e, String s, SoundCategory c, float v, float p) { }
    @Override public void stopSound(String s) { }
    /**
     * Does nothing here; Spigot resends the whole inventory to the client.
     */
    @Override public void updateInventory() { }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard s) {
        if (s == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        scoreboard = s;
    }
    /**
     * The plugin argument is ignored, so one showPlayer call from any plugin undoes every hide.
     * Spigot keeps the player hidden until each plugin that hid them shows them again.
     */
    @Override public void hidePlayer(Plugin plugin, Player p) { hidden.add(p.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player p) { hidden.remove(p.getUniqueId()); }
    @Override public boolean canSee(Player p) { return !hidden.contains(p.getUniqueId()); }
    @Override public void hideEntity(Plugin plugin, Entity e) { hidden.add(e.getUniqueId()); }
    @Override public void showEntity(Plugin plugin, Entity e) { hidden.remove(e.getUniqueId()); }
    @Override public Spigot spigot() { return spigot; }

    // ---- sender / offline player ----
    @Override public void sendMessage(String message) { if (online && message != null) server.printTo(name, message); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public Server getServer() { return server; }
    /** A permission a plugin's attachment sets wins over the plugin.yml defaults (the newest attachment first). */
    @Override public boolean hasPermission(String permission) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean set = attachments.get(i).getPermissions().get(permission.toLowerCase());
            if (set != null) return set;
        }
        return server.hasPermission(this, permission);
    }
    /**
     * The plugin is ignored: there is no check that it is enabled, which Bukkit's PermissibleBase
     * rejects with IllegalArgumentException, and the attachment is not tied to it.
     */
    @Override public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = new PermissionAttachment(); a.setPermission(name, value); attachments.add(a); return a;
    }
    @Override public void removeAttachment(PermissionAttachment attachment) { attachments.remove(attachment); }
    @Override public boolean isOp() { return op; }
    /**
     * Only the field changes; Spigot also adds the player to or removes them from the server's
     * operator list.
     */
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }

    @Override public String toString() { return "StandinPlayer{name=" + name + "}"; }
}
