/*
 * Plays a short particle and sound animation at a kill spot when the item that made the kill
 * carries a weapon skin. tryPlay checks the config switch and the location's world, asks the
 * weapon skin manager for the item's skin, and turns its finisher field into a lowercase preset
 * name. It then sends the killer an action-bar banner and hands the preset to play. play starts a
 * repeating task that calls one preset method per tick with a counter t from 0 up to DURATION.
 * Each preset draws from t and fresh random numbers alone, using the shared dust, ring, snap and
 * rainbow helpers.
 */
package cz.valbenor.hrdaValorant;

import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Plays a unique, fully-animated 2-second (40 tick) particle finisher at a kill
 * location, themed after the weapon skin that made the kill. Skins without a
 * dedicated preset fall back to the "default" animation. The cosmetic tier is
 * the weapon skin itself, so it requires the skin — pure visual,
 * no gameplay effect. Disabled via {@code finishers.enabled}.
 */
public class FinisherManager {

    /**
     * Last tick index handed to a preset. The runnable draws for t = 0 through 40, which is 41
     * calls, and cancels on the call where t reaches 41. That is why presets can key a closing
     * burst on t == DURATION.
     */
    private static final int DURATION = 40; // ticks = 2.0s
    /**
     * Supplies the config, the weapon skin manager and the owner for the scheduled task.
     */
    private final HrdaValorant plugin;

    public FinisherManager(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    /**
     * Attempts to launch the finisher for a kill. Returns whether one
     * played (i.e. the damaging item carries a weapon skin that has not opted out).
     */
    public boolean tryPlay(Player killer, Location deathLocation, ItemStack weapon) {
        // A missing key counts as enabled because of the true default.
        if (!plugin.getConfig().getBoolean("finishers.enabled", true)) return false;
        // Particles and sounds are spawned through the World, so a location without one cannot
        // show anything.
        if (deathLocation == null || deathLocation.getWorld() == null) return false;

        // Tier = the weapon skin itself. No skin on the damaging weapon -> no finisher.
        WeaponSkinManager.Skin skin = plugin.getWeaponSkinManager().getSkinOfItem(weapon);
        // Items with no recognised skin, including plain weapons, get no finisher and the caller
        // sees false.
        if (skin == null) return false;
        // Lowercasing lets a configured "Reaver" match the "reaver" case in play. A null finisher
        // becomes "default", which no named case matches, so it reaches basic.
        String preset = skin.finisher() == null ? "default" : skin.finisher().toLowerCase();
        // Checked after lowercasing, so "NONE" opts out as well.
        if (preset.equals("none")) return false; // skin opted out of a finisher

        // Colour codes are stripped so the banner's own gold and white formatting is not
        // overridden by the skin name's colours.
        String skinName = ChatColor.stripColor(skin.name());
        // The banner goes only to the killer, and before the animation's first tick runs.
        killer.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText("§6✦ §f" + skinName + " §6FINISHER ✦"));
        // Cloning keeps the caller's location unchanged. Every preset offset is measured from this
        // point, 0.1 block above the death spot.
        play(deathLocation.clone().add(0, 0.1, 0), preset);
        // True means the animation was scheduled; it has not finished and runs over the next
        // ticks.
        return true;
    }

    /**
     * c and preset are captured by the anonymous runnable, so they must not be changed after
     * scheduling.
     */
    private void play(Location c, String preset) {
        final World w = c.getWorld();
        // Repeats the world check because play takes any location, not only one vetted by tryPlay.
        if (w == null) return;
        // Scheduled through the plugin with a one-tick delay and a one-tick period, so one preset
        // frame is drawn per server tick.
        new BukkitRunnable() {
            // Each kill gets its own runnable and counter, so overlapping finishers advance
            // independently.
            int t = 0;

            @Override
            public void run() {
                // Runs before drawing, so the t == DURATION frame is still drawn and only the next
                // call stops the task.
                if (t > DURATION) {
                    cancel();
                    return;
                }
                // Matched against the lowercased name from tryPlay; exact spelling matters.
                switch (preset) {
                    case "reaver" -> reaver(w, c, t);
                    case "prime" -> prime(w, c, t);
                    case "glitchpop" -> glitchpop(w, c, t);
                    case "spectrum" -> spectrum(w, c, t);
                    case "elderflame" -> elderflame(w, c, t);
                    case "singularity" -> singularity(w, c, t);
                    case "gaia" -> gaia(w, c, t);
                    case "protocol" -> protocol(w, c, t);
                    case "cryostasis" -> cryostasis(w, c, t);
                    case "magepunk" -> magepunk(w, c, t);
                    case "ruination" -> ruination(w, c, t);
                    case "abyssal" -> abyssal(w, c, t);
                    case "champions" -> champions(w, c, t);
                    case "sakura" -> sakura(w, c, t);
                    case "overdrive" -> overdrive(w, c, t);
                    case "tigris" -> tigris(w, c, t);
                    case "arcade" -> arcade(w, c, t);
                    case "dragon" -> dragon(w, c, t);
                    case "dune" -> dune(w, c, t);
                    // Catches "default" and any name without a preset of its own.
                    default -> basic(w, c, t);
                }
                // Incremented after drawing so the first frame sees t == 0, where presets place
                // their opening burst.
                t++;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ---------------- helpers ----------------

    private Particle.DustOptions dust(int r, int g, int b, float size) {
        // Wraps an RGB colour and particle size for the DUST particle. Channels are expected in
        // 0..255.
        return new Particle.DustOptions(Color.fromRGB(r, g, b), size);
    }

    /** Horizontal ring of dust particles. */
    private void ring(World w, Location c, double radius, int points, Particle.DustOptions o, double yOff) {
        // Points are spaced evenly around a circle in the x/z plane at height yOff. For example,
        // radius 1 with 4 points puts dust at x/z offsets (1,0), (0,1), (-1,0) and (0,-1).
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            Location p = c.clone().add(Math.cos(a) * radius, yOff, Math.sin(a) * radius);
            // Count 1 with zero spread and zero speed puts each particle exactly on its computed
            // point.
            w.spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0, o);
        }
    }

    /**
     * Rounds v to the nearest multiple of step. For example, 0.37 with step 0.25 gives 0.37/0.25 =
     * 1.48, which rounds to 1 and yields 0.25. Snapping can land up to half a step outside the raw
     * range, so 2.39 becomes 2.5.
     */
    private double snap(double v, double step) {
        return Math.round(v / step) * step;
    }

    // ---------------- per-skin presets (40 ticks each) ----------------

    /** Reaver — blood-soaked soul helix consuming the foe, a soul burst at the end. */
    private void reaver(World w, Location c, int t) {
        // Colours are rebuilt on every tick because presets keep no state between calls.
        Particle.DustOptions blood = dust(190, 15, 30, 1.4f);
        Particle.DustOptions bone = dust(236, 226, 200, 1.0f);
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.SOUL, head, 35, 0.4, 0.6, 0.4, 0.12);
            w.spawnParticle(Particle.DUST, head, 40, 0.5, 0.7, 0.5, 0, blood);
            w.playSound(c, Sound.ENTITY_WITHER_SPAWN, 0.35f, 1.7f);
            w.playSound(c, Sound.PARTICLE_SOUL_ESCAPE, 1.0f, 0.8f);
        }
        // soul helix climbing skyward, tightening as it's consumed
        double ang = t * 0.55;
        // The radius shrinks from 1.1 at t=0 to 0.62 at t=40, so the helix tightens as it climbs.
        double rad = 1.1 - t * 0.012;
        // The height climbs 0.065 per tick, reaching 2.6 blocks at the final frame.
        double y = t * 0.065;
        // The two arms are half a turn apart, giving a double helix.
        for (int arm = 0; arm < 2; arm++) {
            double a = ang + arm * Math.PI;
            Location p = c.clone().add(Math.cos(a) * rad, y, Math.sin(a) * rad);
            w.spawnParticle(Particle.DUST, p, 2, 0.03, 0.03, 0.03, 0, blood);
            w.spawnParticle(Particle.SOUL_FIRE_FLAME, p, 1, 0.02, 0.02, 0.02, 0.005);
        }
        // Rings appear at t=10, 20, 30 and 40 with radii 1.3, 1.8, 2.3 and 2.8. Ticks divisible by
        // 20 use blood, so 10 and 30 use bone.
        if (t > 0 && t % 10 == 0) ring(w, c, 0.8 + t * 0.05, 22, t % 20 == 0 ? blood : bone, 0.05);
        // Spawned high, near where the shrinking helix ends.
        if (t == DURATION) { // final consume — souls burst
            w.spawnParticle(Particle.SOUL, c.clone().add(0, 2.2, 0), 25, 0.3, 0.3, 0.3, 0.1);
            w.spawnParticle(Particle.LARGE_SMOKE, c.clone().add(0, 1.5, 0), 12, 0.3, 0.5, 0.3, 0.02);
        }
    }

    /** Prime — clean divine ascension in gold and white, ending in a firework burst. */
    private void prime(World w, Location c, int t) {
        // Colours are rebuilt on every call, as in the other presets.
        Particle.DustOptions gold = dust(255, 200, 60, 1.3f);
        Particle.DustOptions white = dust(245, 248, 255, 1.1f);
        if (t == 0) {
            w.spawnParticle(Particle.TOTEM_OF_UNDYING, c.clone().add(0, 1, 0), 30, 0.3, 0.5, 0.3, 0.25);
            w.playSound(c, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
            w.playSound(c, Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 1.6f);
        }
        // expanding golden ring rising
        double rad = t * 0.085;
        // The radius grows 0.085 per tick, and the point count grows with it, truncated to an int.
        // At t=0 the radius is 0, so all 12 points stack on the centre. At t=40 the radius is 3.4
        // and there are 12 + 34 = 46 points.
        ring(w, c, rad, (int) (12 + rad * 10), gold, 0.05);
        w.spawnParticle(Particle.END_ROD, c.clone().add(0, t * 0.06, 0), 2, 0.05, 0.05, 0.05, 0.01);
        // Two raised halos at 0.8 blocks: radius 1.48 at t=14 and 2.46 at t=28.
        if (t == 14 || t == 28) ring(w, c, 0.5 + t * 0.07, 26, white, 0.8);
        // The climax comes at t=30, not DURATION, so the last ten frames draw only the growing
        // ring and the END_ROD column.
        if (t == 30) { // ascension — final radiant burst
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 2.4, 0), 25, 0.3, 0.3, 0.3, 0.08);
            w.playSound(c, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 1.0f, 1.0f);
        }
    }

    /** Glitch Pop — random digital glitch bursts in neon pink & cyan, then a chiptune pop. */
    private void glitchpop(World w, Location c, int t) {
        Particle.DustOptions pink = dust(255, 64, 172, 1.1f);
        Particle.DustOptions cyan = dust(0, 238, 230, 1.1f);
        // A new random draw on every tick makes the pixel positions change frame to frame.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location center = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.DUST, center, 25, 0.6, 0.8, 0.6, 0, pink);
            w.spawnParticle(Particle.DUST, center, 25, 0.6, 0.8, 0.6, 0, cyan);
            w.spawnParticle(Particle.ELECTRIC_SPARK, center, 20, 0.5, 0.7, 0.5, 0.3);
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_BIT, 1.0f, 1.5f);
        }
        // jittery snapped-to-grid pixel bursts
        for (int i = 0; i < 6; i++) {
            // x and z start in [-1.5, 1.5) and are snapped to a 0.25 grid for a blocky look.
            double gx = snap((rnd.nextDouble() - 0.5) * 3.0, 0.25);
            // Height starts in [0, 2.4), and snapping can lift the top values to 2.5.
            double gy = snap(rnd.nextDouble() * 2.4, 0.25);
            double gz = snap((rnd.nextDouble() - 0.5) * 3.0, 0.25);
            // Even indices use pink and odd ones cyan, so each tick shows three of each.
            w.spawnParticle(Particle.DUST, c.clone().add(gx, gy, gz), 1, 0, 0, 0, 0,
                    i % 2 == 0 ? pink : cyan);
        }
        // One randomly placed spark near chest height is added per tick.
        w.spawnParticle(Particle.ELECTRIC_SPARK,
                center.clone().add(rnd.nextDouble() - 0.5, rnd.nextDouble(), rnd.nextDouble() - 0.5),
                2, 0.1, 0.1, 0.1, 0.1);
        // Blips play at t=6, 12, ... 36 with a random pitch between 0.6 and 2.0.
        if (t % 6 == 0 && t > 0) // chiptune blips on a random scale
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_BIT, 0.5f, (float) (0.6 + rnd.nextDouble() * 1.4));
        // Closing burst: a wider spread of both colours than the opening one.
        if (t == DURATION) {
            w.spawnParticle(Particle.DUST, center, 40, 1.0, 1.0, 1.0, 0, pink);
            w.spawnParticle(Particle.DUST, center, 40, 1.0, 1.0, 1.0, 0, cyan);
        }
    }

    /** Full-spectrum color cycle for the "spectrum" skin. h is 0..1 around the wheel. */
    private Particle.DustOptions rainbow(double h, float size) {
        // Wraps any hue into [0, 1) using the floor. For example, 1.25 becomes 0.25 and -0.25
        // becomes 0.75.
        h -= Math.floor(h); // wrap 0..1
        double r, g, b;
        // The wheel is split into six sextants: i picks the sextant and f is the position inside
        // it. For example, h=0.25 gives x=1.5, i=1 and f=0.5, which is r=0.5, g=1, b=0, or dust
        // (127, 255, 0).
        double x = h * 6;
        int i = (int) x;
        double f = x - i;
        // After wrapping, i is at most 5, so default is the magenta-to-red sextant.
        switch (i % 6) {
            case 0 -> { r = 1; g = f; b = 0; }
            case 1 -> { r = 1 - f; g = 1; b = 0; }
            case 2 -> { r = 0; g = 1; b = f; }
            case 3 -> { r = 0; g = 1 - f; b = 1; }
            case 4 -> { r = f; g = 0; b = 1; }
            default -> { r = 1; g = 0; b = 1 - f; }
        }
        // Channels are truncated rather than rounded, so a full-strength channel is 255 and 0.5
        // becomes 127.
        return dust((int) (r * 255), (int) (g * 255), (int) (b * 255), size);
    }

    /** Spectrum — triple helix cycles the full spectrum, ending in a firework burst. */
    private void spectrum(World w, Location c, int t) {
        Location center = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            // Twelve evenly spaced hues, 1/12 apart, make a full-spectrum opening cloud.
            for (int i = 0; i < 12; i++)
                w.spawnParticle(Particle.DUST, center, 6, 0.6, 0.8, 0.6, 0, rainbow(i / 12.0, 1.3f));
            w.playSound(c, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.8f);
            w.playSound(c, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.5f);
        }
        // triple helix — three full-spectrum strands spiralling up
        double base = t * 0.5;
        // The helix radius stays fixed while the strands rise 0.06 per tick to 2.4 blocks.
        double rad = 1.0;
        double rise = t * 0.06;
        for (int arm = 0; arm < 3; arm++) {
            // The strands are spaced a third of a turn apart.
            double a = base + arm * (2 * Math.PI / 3);
            Location p = c.clone().add(Math.cos(a) * rad, rise, Math.sin(a) * rad);
            // Hue drifts 0.03 per tick and each strand is offset by a third of the wheel, so the
            // three strands always show different colours.
            w.spawnParticle(Particle.DUST, p, 2, 0.03, 0.03, 0.03, 0,
                    rainbow(t * 0.03 + arm / 3.0, 1.2f));
        }
        // Rings appear at t=8, 16, 24 and 32 with radii 1.08 to 2.52, each tinted by t/40 around
        // the wheel.
        if (t > 0 && t % 8 == 0 && t <= 32)
            ring(w, c, 0.6 + t * 0.06, 24, rainbow(t / 40.0, 1.1f), 0.10);
        // Unlike prime, the firework comes on the final frame.
        if (t == DURATION) { // final firework burst
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 2.4, 0), 20, 0.3, 0.3, 0.3, 0.08);
        }
    }

    /** Elderflame — rising mystical fire, ancient flames spiralling up. */
    private void elderflame(World w, Location c, int t) {
        Particle.DustOptions orange = dust(255, 120, 20, 1.4f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.FLAME, head, 50, 0.4, 0.6, 0.4, 0.15);
            w.spawnParticle(Particle.LARGE_SMOKE, head, 10, 0.3, 0.5, 0.3, 0.02);
            w.playSound(c, Sound.ITEM_FIRECHARGE_USE, 1.0f, 0.8f);
            w.playSound(c, Sound.ENTITY_BLAZE_SHOOT, 0.6f, 1.2f);
        }
        // embers circling and rising
        for (int i = 0; i < 3; i++) {
            // A random angle and a random radius below 0.9 scatter the embers inside a disc.
            double a = rnd.nextDouble() * 2 * Math.PI;
            double r = rnd.nextDouble() * 0.9;
            // Ember height follows t*0.05 plus up to 0.3 of jitter, so the cloud rises over the
            // two seconds.
            Location p = c.clone().add(Math.cos(a) * r, t * 0.05 + rnd.nextDouble() * 0.3, Math.sin(a) * r);
            w.spawnParticle(Particle.FLAME, p, 1, 0, 0.02, 0, 0.01);
        }
        // The condition also matches t=0, giving seven rings at t=0, 6, ... 36 with radii from 0.7
        // to 2.5.
        if (t % 6 == 0) ring(w, c, 0.7 + t * 0.05, 18, orange, 0.10);
        // The closing flame burst sits a block above head height.
        if (t == DURATION) {
            w.spawnParticle(Particle.FLAME, head.clone().add(0, 1, 0), 40, 0.4, 0.5, 0.4, 0.12);
            w.spawnParticle(Particle.LARGE_SMOKE, head.clone().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.02);
        }
    }

    /** Singularity — collapsing void, matter spiralling inward to a blinding collapse. */
    private void singularity(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions violet = dust(170, 70, 255, 1.3f);
        Particle.DustOptions pink = dust(255, 90, 255, 1.1f);
        Location core = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.PORTAL, core, 40, 0.5, 0.7, 0.5, 0.6);
            w.playSound(c, Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 0.6f);
        }
        // contracting vortex spiralling inward toward the core
        double k = 1.0 - (t / 40.0);
        // k falls from 1 to 0 over the run, so the radius collapses from 3.0 to 0 and the arms end
        // on the core.
        double rad = 3.0 * k;
        for (int arm = 0; arm < 3; arm++) {
            // Three arms a third of a turn apart spin 0.45 rad per tick.
            double a = t * 0.45 + arm * (2 * Math.PI / 3);
            // The height offset (k - 0.5)*0.6 moves from +0.3 to -0.3 around the core, so the
            // vortex drifts from 1.3 to 0.7 blocks.
            Location p = core.clone().add(Math.cos(a) * rad, (k - 0.5) * 0.6, Math.sin(a) * rad);
            // With three arms, arms 0 and 2 are violet and arm 1 is pink.
            w.spawnParticle(Particle.DUST, p, 2, 0.04, 0.04, 0.04, 0, arm % 2 == 0 ? violet : pink);
        }
        // A small portal puff on every tick keeps the core visible while the arms are still far
        // out.
        w.spawnParticle(Particle.PORTAL, core, 3, 0.2, 0.2, 0.2, 0.3);
        // At this frame k is 0, so the burst coincides with the arms reaching the centre.
        if (t == DURATION) { // collapse
            w.spawnParticle(Particle.REVERSE_PORTAL, core, 60, 0.2, 0.2, 0.2, 0.5);
            w.spawnParticle(Particle.DUST, core, 40, 1.2, 1.2, 1.2, 0, pink);
            w.spawnParticle(Particle.END_ROD, core, 20, 0.3, 0.3, 0.3, 0.2);
            w.playSound(c, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.4f);
        }
    }

    /** Gaia — mother nature: spiralling leaves & petals, falling blossoms, green life. */
    private void gaia(World w, Location c, int t) {
        Particle.DustOptions leaf = dust(90, 170, 70, 1.3f);
        Particle.DustOptions petal = dust(240, 120, 160, 1.1f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.HAPPY_VILLAGER, head, 25, 0.5, 0.7, 0.5, 0);
            w.spawnParticle(Particle.DUST, head, 25, 0.6, 0.8, 0.6, 0, leaf);
            w.playSound(c, Sound.BLOCK_GRASS_BREAK, 1.0f, 0.8f);
            w.playSound(c, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.3f);
        }
        // twin leaf/petal spirals lifting skyward
        for (int arm = 0; arm < 2; arm++) {
            // The two strands are half a turn apart and turn 0.45 rad per tick.
            double a = t * 0.45 + arm * Math.PI;
            // The radius is fixed at 1.0, and the height rises to 2.4 by the end.
            Location p = c.clone().add(Math.cos(a) * 1.0, t * 0.06, Math.sin(a) * 1.0);
            w.spawnParticle(Particle.DUST, p, 2, 0.03, 0.03, 0.03, 0, arm == 0 ? leaf : petal);
        }
        // Every other tick, blossoms spawn at a random point in a 2.4-block square, 2.8 blocks up.
        if (t % 2 == 0) { // cherry blossoms drifting down from above
            Location fall = c.clone().add((rnd.nextDouble() - 0.5) * 2.4, 2.8,
                    (rnd.nextDouble() - 0.5) * 2.4);
            w.spawnParticle(Particle.CHERRY_LEAVES, fall, 2, 0.2, 0.2, 0.2, 0.02);
        }
        // Closing bloom at head height.
        if (t == DURATION) {
            w.spawnParticle(Particle.SPORE_BLOSSOM_AIR, head, 25, 0.8, 0.6, 0.8, 0.02);
            w.spawnParticle(Particle.DUST, head, 25, 0.8, 0.8, 0.8, 0, petal);
        }
    }

    /** Protocol — hazard stripes: yellow/black tiled rings and a vertical shaft. */
    private void protocol(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions yellow = dust(255, 205, 0, 1.4f);
        Particle.DustOptions black = dust(25, 25, 28, 1.4f);
        if (t == 0) {
            w.spawnParticle(Particle.ELECTRIC_SPARK, c.clone().add(0, 1, 0), 35, 0.5, 0.7, 0.5, 0.3);
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            w.playSound(c, Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 2.0f);
        }
        // pixel ring slamming outward in alternating tiles
        if (t % 4 == 0 && t <= 32) {
            // Rings fire on every fourth tick up to 32, nine in total, with radius growing from
            // 0.5 at t=0 to 2.74 at t=32.
            double rad = 0.5 + t * 0.07;
            int points = 28;
            // Integer division makes tiles two points wide: i = 0 and 1 are yellow, 2 and 3 are
            // black, and so on. The 28 points give seven tiles of each colour.
            for (int i = 0; i < points; i++) {
                double a = 2 * Math.PI * i / points;
                Location p = c.clone().add(Math.cos(a) * rad, 0.1, Math.sin(a) * rad);
                w.spawnParticle(Particle.DUST, p, 1, 0, 0, 0, 0,
                        ((i / 2) % 2 == 0) ? yellow : black);
            }
        }
        // vertical shaft rising from the core
        if (t % 2 == 0) {
            // On even ticks, steps of 0.26 draw roughly ten points of a yellow column up to about
            // 2.6 blocks.
            for (double y = 0; y <= 2.6; y += 0.26)
                w.spawnParticle(Particle.DUST, c.clone().add(0, y, 0), 1, 0.02, 0, 0.02, 0, yellow);
        }
        // The final spark cloud is wider than the opening one.
        if (t == DURATION) {
            w.spawnParticle(Particle.ELECTRIC_SPARK, c.clone().add(0, 1.2, 0), 40, 0.8, 0.9, 0.8, 0.4);
        }
    }

    /** Cryostasis — frost: ice rings and snowflakes drifting down from above. */
    private void cryostasis(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions ice = dust(170, 225, 255, 1.3f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.SNOWFLAKE, head, 40, 0.6, 0.8, 0.6, 0.1);
            w.spawnParticle(Particle.DUST, head, 30, 0.6, 0.8, 0.6, 0, ice);
            w.playSound(c, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);
            w.playSound(c, Sound.ENTITY_PLAYER_HURT_FREEZE, 0.5f, 1.2f);
        }
        // ice shards crystallising and drifting down from above
        for (int i = 0; i < 4; i++) {
            // Flakes spawn in a 3.2-block square between 2.6 and 3.2 blocks high.
            Location p = c.clone().add((rnd.nextDouble() - 0.5) * 3.2, 2.6 + rnd.nextDouble() * 0.6,
                    (rnd.nextDouble() - 0.5) * 3.2);
            w.spawnParticle(Particle.SNOWFLAKE, p, 1, 0.05, 0.05, 0.05, 0.02);
        }
        // Rings appear at t=0, 10, 20 and 30 with radii 0.6, 1.3, 2.0 and 2.7.
        if (t % 10 == 0 && t <= 30) ring(w, c, 0.6 + t * 0.07, 22, ice, 0.1);
        // A single nova at the midpoint of the run.
        if (t == 20) // mid-cast frost nova
            w.spawnParticle(Particle.END_ROD, head.clone().add(0, 0.6, 0), 20, 0.5, 0.6, 0.5, 0.05);
        // The closing snow burst is paired with a higher chime than the opening one.
        if (t == DURATION) {
            w.spawnParticle(Particle.SNOWFLAKE, head, 40, 0.8, 0.8, 0.8, 0.15);
            w.playSound(c, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 2.0f);
        }
    }

    /** Magepunk — mystical conjure: runic circles, orbiting glyphs, enchant rise. */
    private void magepunk(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions amber = dust(255, 170, 40, 1.3f);
        Particle.DustOptions violet = dust(170, 100, 255, 1.2f);
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.WITCH, head, 40, 0.5, 0.7, 0.5, 0.1);
            w.spawnParticle(Particle.ENCHANT, head.clone().add(0, 0.8, 0), 40, 0.6, 0.6, 0.6, 0.8);
            w.playSound(c, Sound.ENTITY_EVOKER_CAST_SPELL, 0.8f, 1.3f);
            w.playSound(c, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
        }
        // twin orbiting rune glyphs circling opposite ways
        if (t % 2 == 0) {
            // On even ticks, three amber glyphs circle at radius 1.7 and three violet glyphs at
            // radius 1.0, each set a third of a turn apart.
            for (int i = 0; i < 3; i++) {
                double a = t * 0.18 + i * (2 * Math.PI / 3);
                w.spawnParticle(Particle.DUST, c.clone().add(Math.cos(a) * 1.7, 0.1, Math.sin(a) * 1.7),
                        1, 0, 0, 0, 0, amber);
                // The negated t makes the violet set turn the opposite way, and faster, at 0.25
                // rad per tick against 0.18.
                double b = -t * 0.25 + i * (2 * Math.PI / 3);
                w.spawnParticle(Particle.DUST, c.clone().add(Math.cos(b) * 1.0, 0.1, Math.sin(b) * 1.0),
                        1, 0, 0, 0, 0, violet);
            }
        }
        // Full circles are drawn only at t=0 and t=20, on the same radii the glyphs orbit.
        if (t == 0 || t == 20) {
            ring(w, c, 1.7, 36, amber, 0.05);
            ring(w, c, 1.0, 24, violet, 0.05);
        }
        // The enchant glyph band rises from 0.5 to 2.3 blocks over the run.
        w.spawnParticle(Particle.ENCHANT, c.clone().add(0, 0.5 + t * 0.045, 0), 4, 0.6, 0.15, 0.6, 0.3);
        // The final burst sits at 2.2 blocks, above where the enchant band ends.
        if (t == DURATION) {
            w.spawnParticle(Particle.WITCH, c.clone().add(0, 2.2, 0), 30, 0.4, 0.4, 0.4, 0.1);
            w.spawnParticle(Particle.END_ROD, c.clone().add(0, 2.2, 0), 15, 0.3, 0.3, 0.3, 0.15);
        }
    }

    /** Ruination — two waves of crimson spikes crowned with gold, then a firework burst. */
    private void ruination(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions crimson = dust(200, 30, 45, 1.4f);
        Particle.DustOptions gold = dust(235, 190, 70, 1.1f);
        if (t == 0) {
            w.spawnParticle(Particle.DUST, c.clone().add(0, 1, 0), 40, 0.5, 0.7, 0.5, 0, crimson);
            w.playSound(c, Sound.ENTITY_WITHER_SPAWN, 0.3f, 1.4f);
            w.playSound(c, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 0.7f);
        }
        // spikes erupting: a smaller inner wave, then a taller outer one
        if (t == 6 || t == 16) {
            // The first wave at t=6 has 8 spikes at radius 1.2 and 1.4 tall. The second at t=16
            // has 12 spikes at radius 2.1 and 2.0 tall.
            int spikes = t == 6 ? 8 : 12;
            double rad = t == 6 ? 1.2 : 2.1;
            double height = t == 6 ? 1.4 : 2.0;
            for (int i = 0; i < spikes; i++) {
                // The outer wave is rotated 0.2 rad so its spikes do not line up with the inner
                // ones.
                double a = 2 * Math.PI * i / spikes + (t == 16 ? 0.2 : 0);
                for (double y = 0; y <= height; y += 0.2) {
                    // shrink falls from 1 at the base toward the top, pulling points inward. For
                    // example, at y=1.0 in the first wave, shrink = 1 - 1/1.8 ≈ 0.44, so the
                    // radius factor is 0.85 + 0.066 ≈ 0.92.
                    double shrink = 1.0 - y / (height + 0.4);
                    Location p = c.clone().add(Math.cos(a) * rad * (0.85 + 0.15 * shrink), y,
                            Math.sin(a) * rad * (0.85 + 0.15 * shrink));
                    w.spawnParticle(Particle.DUST, p, 1, 0.02, 0, 0.02, 0, crimson);
                }
                // The gold tip sits 0.1 above the spike height at the full, unshrunk radius.
                w.spawnParticle(Particle.DUST, c.clone().add(Math.cos(a) * rad, height + 0.1, Math.sin(a) * rad),
                        2, 0.03, 0.03, 0.03, 0, gold);
            }
            w.playSound(c, Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8f, 0.6f);
        }
        // Rings appear at t=0, 8, 16, 24 and 32. Ticks divisible by 16 (0, 16, 32) are gold; 8 and
        // 24 are crimson.
        if (t % 8 == 0 && t <= 32) ring(w, c, 0.6 + t * 0.07, 24, t % 16 == 0 ? gold : crimson, 0.08);
        // The closing firework is lower than in prime or spectrum.
        if (t == DURATION) {
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 1.6, 0), 25, 0.4, 0.5, 0.4, 0.1);
        }
    }

    /** Abyssal — a wavering teal helix, rising bubbles and a splash at the end. */
    private void abyssal(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions teal = dust(70, 230, 210, 1.3f);
        Particle.DustOptions deep = dust(30, 110, 160, 1.2f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.SPLASH, head, 50, 0.6, 0.6, 0.6, 0.2);
            w.spawnParticle(Particle.GLOW, head, 25, 0.6, 0.8, 0.6, 0.05);
            w.playSound(c, Sound.ENTITY_PLAYER_SPLASH, 0.8f, 1.2f);
            w.playSound(c, Sound.ENTITY_DOLPHIN_SPLASH, 0.6f, 1.0f);
        }
        // twin strands whose radius swells and shrinks like a wave
        for (int arm = 0; arm < 2; arm++) {
            double a = t * 0.4 + arm * Math.PI;
            // The radius oscillates between 0.65 and 1.15, one cycle about every 21 ticks
            // (2π/0.3).
            double rad = 0.9 + 0.25 * Math.sin(t * 0.3);
            Location p = c.clone().add(Math.cos(a) * rad, t * 0.06, Math.sin(a) * rad);
            w.spawnParticle(Particle.DUST, p, 2, 0.03, 0.03, 0.03, 0, arm == 0 ? teal : deep);
        }
        // Bubbles spawn on even ticks at a random point in a 1.8-block square, 0.3 to 0.7 blocks
        // up.
        if (t % 2 == 0) { // bubbles rising from the ground
            Location p = c.clone().add((rnd.nextDouble() - 0.5) * 1.8, 0.3 + rnd.nextDouble() * 0.4,
                    (rnd.nextDouble() - 0.5) * 1.8);
            // The extra t*0.04 lift makes later bubbles start higher, up to 1.6 blocks more.
            w.spawnParticle(Particle.BUBBLE_POP, p.clone().add(0, t * 0.04, 0), 3, 0.1, 0.2, 0.1, 0.02);
        }
        // Rings appear at t=12, 24 and 36 with radii 1.3, 1.9 and 2.5.
        if (t % 12 == 0 && t > 0) ring(w, c, 0.7 + t * 0.05, 22, teal, 0.1);
        if (t == DURATION) {
            w.spawnParticle(Particle.SPLASH, head.clone().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.2);
            w.spawnParticle(Particle.GLOW, head.clone().add(0, 1, 0), 25, 0.6, 0.6, 0.6, 0.05);
        }
    }

    /** Champions — triumphant hero summon: a tall light-gold pillar surrounded by a divine lattice + slow ribbon. */
    private void champions(World w, Location c, int t) {
        Particle.DustOptions gold = dust(255, 205, 45, 1.5f);
        Particle.DustOptions brightGold = dust(255, 244, 180, 1.15f);
        Particle.DustOptions red = dust(235, 35, 65, 1.1f);
        Location head = c.clone().add(0, 1.0, 0);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        if (t == 0) {
            // Played by its namespaced string key, because this sound is not a constant of the
            // Sound enum.
            w.playSound(c, "minecraft:hrdavalorant.champions", 1.0f, 1.0f);
            w.playSound(c, Sound.BLOCK_BEACON_ACTIVATE, 0.9f, 0.65f);
            // FLASH is given Color.WHITE as its data here.
            w.spawnParticle(Particle.FLASH, head, 1, 0, 0, 0, 0, Color.WHITE);
            w.spawnParticle(Particle.TOTEM_OF_UNDYING, head, 55, 0.65, 0.80, 0.65, 0.18);
            w.spawnParticle(Particle.FIREWORK, head, 35, 0.70, 0.80, 0.70, 0.16);
            w.spawnParticle(Particle.DUST, head, 55, 0.65, 0.85, 0.65, 0, gold);
            w.spawnParticle(Particle.DUST, head, 20, 0.45, 0.65, 0.45, 0, red);
        }

        // progress runs from 0 to 1 across the run and drives the ribbon, lattice and pillar
        // sizes.
        double progress = t / 40.0;
        // The ribbon radius widens from 0.35 to 1.5.
        double ribbonRadius = 0.35 + progress * 1.15;
        for (int arm = 0; arm < 3; arm++) {
            // Arm 1, the red one, turns the opposite way at -0.38 rad per tick, while the two gold
            // arms turn at 0.46.
            double angle = t * (arm == 1 ? -0.38 : 0.46) + arm * (Math.PI * 2 / 3);
            // The ribbon rises from 0.25 to 2.45 blocks.
            double h = 0.25 + t * 0.055;
            Location p = c.clone().add(Math.cos(angle) * ribbonRadius, h, Math.sin(angle) * ribbonRadius);
            w.spawnParticle(Particle.DUST, p, 2, 0.025, 0.035, 0.025, 0, arm == 1 ? red : gold);
            if (t % 2 == 0)
                w.spawnParticle(Particle.END_ROD, p, 1, 0.015, 0.025, 0.015, 0.005);
        }

        // The lattice is drawn on even ticks through t=32.
        if (t % 2 == 0 && t <= 32) {
            // The radius grows from 0.65 to about 1.49 by t=32.
            double latticeRadius = 0.65 + progress * 1.05;
            double rotation = t * 0.12;
            int points = 32;
            for (int i = 0; i < points; i++) {
                // The ground ring turns 0.12 rad per tick, and every fourth point is bright gold.
                double angle = 2 * Math.PI * i / points + rotation;
                Location low = c.clone().add(Math.cos(angle) * latticeRadius, 0.12,
                        Math.sin(angle) * latticeRadius);
                w.spawnParticle(Particle.DUST, low, 1, 0, 0, 0, 0,
                        (i % 4 == 0) ? brightGold : gold);
                // Even points get a red mirror point with negated angle, at 72% of the radius,
                // bobbing between 0.55 and 1.05 blocks.
                if (i % 2 == 0) {
                    double crossed = -angle;
                    Location high = c.clone().add(Math.cos(crossed) * latticeRadius * 0.72,
                            0.8 + Math.sin(t * 0.16) * 0.25, Math.sin(crossed) * latticeRadius * 0.72);
                    w.spawnParticle(Particle.DUST, high, 1, 0, 0, 0, 0, red);
                }
            }
        }

        // The pillar top rises every third tick from 0.4 up to about 2.55 blocks at t=39; the
        // final frame is excluded.
        if (t % 3 == 0 && t < DURATION) {
            double pillarHeight = 0.4 + progress * 2.2;
            Location pillar = c.clone().add(0, pillarHeight, 0);
            w.spawnParticle(Particle.END_ROD, pillar, 2, 0.08, 0.12, 0.08, 0.025);
            w.spawnParticle(Particle.FIREWORK, pillar, 1, 0.12, 0.10, 0.12, 0.025);
        }

        // A mid-run climax at t=30: a second flash, a firework and two rings, one of them raised
        // to 1.1 blocks.
        if (t == 30) {
            w.playSound(c, Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.35f);
            w.spawnParticle(Particle.FLASH, head.clone().add(0, 0.6, 0), 1, 0, 0, 0, 0, Color.WHITE);
            w.spawnParticle(Particle.FIREWORK, head.clone().add(0, 0.6, 0), 45,
                    0.65, 0.85, 0.65, 0.12);
            ring(w, c, 2.0, 40, brightGold, 0.15);
            ring(w, c, 1.35, 32, red, 1.1);
        }

        // The closing frame stacks the largest burst of the run with two more rings.
        if (t == DURATION) {
            w.playSound(c, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.9f, 0.8f);
            w.spawnParticle(Particle.FLASH, head, 1, 0, 0, 0, 0, Color.WHITE);
            w.spawnParticle(Particle.FIREWORK, head, 65, 0.80, 1.00, 0.80, 0.16);
            w.spawnParticle(Particle.TOTEM_OF_UNDYING, head, 35, 0.55, 0.80, 0.55, 0.12);
            w.spawnParticle(Particle.DUST, head, 75, 1.0, 1.4, 1.0, 0, gold);
            w.spawnParticle(Particle.DUST, head, 28, 0.8, 1.0, 0.8, 0, brightGold);
            w.spawnParticle(Particle.DUST, head, 20, 0.8, 0.8, 0.8, 0, red);
            ring(w, c, 2.35, 48, gold, 0.10);
            ring(w, c, 1.55, 36, brightGold, 1.0);
        }
    }

    /** Sakura — pink and white spirals under falling cherry blossoms. */
    private void sakura(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions pink = dust(255, 182, 200, 1.3f);
        Particle.DustOptions white = dust(255, 255, 255, 1.1f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.CHERRY_LEAVES, head, 30, 0.6, 0.7, 0.6, 0.05);
            w.spawnParticle(Particle.DUST, head, 30, 0.6, 0.8, 0.6, 0, pink);
            w.playSound(c, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.8f);
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.6f);
        }
        // twin spirals slowly widening as they rise
        for (int arm = 0; arm < 2; arm++) {
            double a = t * 0.4 + arm * Math.PI;
            // The radius widens from 0.9 to 1.38 while the strands climb to 2.4 blocks.
            double rad = 0.9 + t * 0.012;
            Location p = c.clone().add(Math.cos(a) * rad, t * 0.06, Math.sin(a) * rad);
            w.spawnParticle(Particle.DUST, p, 2, 0.03, 0.03, 0.03, 0, arm == 0 ? pink : white);
        }
        // Blossoms fall on even ticks from 3 blocks up, inside a 3-block square.
        if (t % 2 == 0) { // blossoms drifting down from above
            Location fall = c.clone().add((rnd.nextDouble() - 0.5) * 3.0, 3.0,
                    (rnd.nextDouble() - 0.5) * 3.0);
            w.spawnParticle(Particle.CHERRY_LEAVES, fall, 3, 0.3, 0.2, 0.3, 0.02);
        }
        // Rings appear at t=10, 20 and 30 with radii 1.2, 1.8 and 2.4.
        if (t % 10 == 0 && t > 0 && t <= 30) ring(w, c, 0.6 + t * 0.06, 22, pink, 0.1);
        // The closing burst is two blocks above the base.
        if (t == DURATION) {
            w.spawnParticle(Particle.END_ROD, head.clone().add(0, 1, 0), 15, 0.4, 0.4, 0.4, 0.05);
            w.spawnParticle(Particle.DUST, head.clone().add(0, 1, 0), 30, 0.8, 0.8, 0.8, 0, pink);
        }
    }

    /** Overdrive — neon green scanning ring, snapped pixel noise and rising blips. */
    private void overdrive(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions neon = dust(80, 255, 120, 1.2f);
        Particle.DustOptions dark = dust(20, 120, 50, 1.0f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.ELECTRIC_SPARK, head, 35, 0.5, 0.7, 0.5, 0.3);
            w.spawnParticle(Particle.DUST, head, 30, 0.6, 0.8, 0.6, 0, neon);
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_BIT, 1.0f, 1.0f);
        }
        // scan ring sweeping upward, restarting every 20 ticks
        double y = t % 20 * 0.14;
        // The height above parses as (t % 20) * 0.14, so the ring climbs from 0 to 2.66 blocks and
        // drops back to the ground at t=20 and t=40.
        int points = 20;
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            w.spawnParticle(Particle.DUST, c.clone().add(Math.cos(a) * 1.2, y, Math.sin(a) * 1.2),
                    1, 0, 0, 0, 0, neon);
        }
        // Eight grid-snapped pixels per tick. Indices 0, 3 and 6 are dark and the other five are
        // neon.
        for (int i = 0; i < 8; i++) {
            double gx = snap((rnd.nextDouble() - 0.5) * 3.0, 0.25);
            double gy = snap(rnd.nextDouble() * 2.8, 0.25);
            double gz = snap((rnd.nextDouble() - 0.5) * 3.0, 0.25);
            w.spawnParticle(Particle.DUST, c.clone().add(gx, gy, gz), 1, 0, 0, 0, 0,
                    i % 3 == 0 ? dark : neon);
        }
        // Blips play every sixth tick from t=6.
        if (t % 6 == 0 && t > 0) { // blips rising in pitch
            w.spawnParticle(Particle.ELECTRIC_SPARK,
                    head.clone().add(rnd.nextDouble() - 0.5, rnd.nextDouble(), rnd.nextDouble() - 0.5),
                    3, 0.1, 0.1, 0.1, 0.1);
            // Pitch climbs linearly with t, from 0.98 at t=6 to 1.88 at t=36.
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_BIT, 0.5f, (float) (0.8 + t * 0.03));
        }
        if (t == DURATION) {
            w.spawnParticle(Particle.DUST, head, 40, 1.0, 1.0, 1.0, 0, neon);
            w.spawnParticle(Particle.ELECTRIC_SPARK, head, 30, 0.8, 0.8, 0.8, 0.4);
        }
    }

    /** Tigris — three diagonal claw slashes, then striped rings and circling flames. */
    private void tigris(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions orange = dust(255, 140, 30, 1.4f);
        Particle.DustOptions black = dust(25, 18, 12, 1.3f);
        if (t == 0) {
            w.playSound(c, Sound.ENTITY_RAVAGER_ROAR, 0.3f, 1.5f);
            w.spawnParticle(Particle.FLAME, c.clone().add(0, 1, 0), 25, 0.4, 0.5, 0.4, 0.08);
        }
        // slashes at ticks 2, 6 and 10, each offset along z
        if (t == 2 || t == 6 || t == 10) {
            // Maps t = 2, 6 and 10 to slash 0, 1 and 2.
            int slash = (t - 2) / 4;
            // Offsets the slashes to z = -0.55, 0 and +0.55 so they sit side by side.
            double zOff = (slash - 1) * 0.55;
            // 23 points run diagonally in the x/y plane from (-1.3, 2.5) down to (1.3, 0.2).
            for (int i = 0; i <= 22; i++) {
                double f = i / 22.0;
                Location p = c.clone().add(-1.3 + 2.6 * f, 2.5 - 2.3 * f, zOff);
                // Every fourth point is black, striping the slash.
                w.spawnParticle(Particle.DUST, p, 2, 0.02, 0.02, 0.02, 0, i % 4 == 0 ? black : orange);
            }
            // Each slash pitches higher: 0.8, 1.0, then 1.2.
            w.playSound(c, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 0.8f + slash * 0.2f);
        }
        // Five rings appear at t=12, 18, 24, 30 and 36, growing from radius 0.6 to 2.52. They are
        // orange when t is a multiple of 12.
        if (t >= 12 && t % 6 == 0 && t <= 36)
            ring(w, c, 0.6 + (t - 12) * 0.08, 24, t % 12 == 0 ? orange : black, 0.1);
        if (t >= 14) {
            // t is used directly as an angle in radians, so the flame jumps about 57 degrees per
            // tick around a 0.8 circle. It rises from 0.2 blocks at t=14 to 1.5 at t=40.
            w.spawnParticle(Particle.FLAME, c.clone().add(Math.cos(t) * 0.8, 0.2 + (t - 14) * 0.05, Math.sin(t) * 0.8),
                    1, 0, 0.02, 0, 0.01);
        }
        if (t == DURATION) {
            w.spawnParticle(Particle.FLAME, c.clone().add(0, 1.4, 0), 30, 0.5, 0.5, 0.5, 0.1);
        }
    }

    /** Arcade — four-colour pixel noise, a chiptune jingle and colour-cycling rings. */
    private void arcade(World w, Location c, int t) {
        // Four colours, indexed by the noise and the rings below.
        Particle.DustOptions[] colors = {dust(255, 60, 170, 1.2f), dust(60, 230, 255, 1.2f),
                dust(255, 236, 60, 1.2f), dust(80, 255, 120, 1.2f)};
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        // jingle: one note every 4 ticks until the notes run out
        float[] notes = {0.84f, 1.06f, 1.26f, 1.68f};
        // Notes 0 through 3 play at t=0, 4, 8 and 12. From t=16, t/4 reaches the array length and
        // the jingle stops.
        if (t % 4 == 0 && t / 4 < notes.length)
            w.playSound(c, Sound.BLOCK_NOTE_BLOCK_BIT, 1.0f, notes[t / 4]);
        if (t == 0) {
            for (Particle.DustOptions o : colors)
                w.spawnParticle(Particle.DUST, head, 12, 0.6, 0.8, 0.6, 0, o);
        }
        for (int i = 0; i < 6; i++) {
            double gx = snap((rnd.nextDouble() - 0.5) * 3.2, 0.25);
            double gy = snap(rnd.nextDouble() * 2.8, 0.25);
            double gz = snap((rnd.nextDouble() - 0.5) * 3.2, 0.25);
            // The colour index (i + t) % 4 shifts every tick, so the same slot cycles through all
            // four colours.
            w.spawnParticle(Particle.DUST, c.clone().add(gx, gy, gz), 1, 0, 0, 0, 0,
                    colors[(i + t) % colors.length]);
        }
        // Rings appear at t=8, 16, 24 and 32 with colour indices 1, 2, 3 and 0.
        if (t % 8 == 0 && t > 0 && t <= 32)
            ring(w, c, 0.5 + t * 0.07, 24, colors[t / 8 % colors.length], 0.1);
        // A mid-run fanfare at t=16, right after the jingle ends.
        if (t == 16) {
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 2.2, 0), 30, 0.5, 0.5, 0.5, 0.1);
            w.playSound(c, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        }
        if (t == DURATION) {
            for (Particle.DustOptions o : colors)
                w.spawnParticle(Particle.DUST, head, 12, 1.0, 1.0, 1.0, 0, o);
        }
    }

    /** Dragon — crimson and gold claw strikes, dragon breath rising. */
    private void dragon(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions crimson = dust(200, 30, 45, 1.4f);
        Particle.DustOptions gold = dust(235, 190, 70, 1.2f);
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.FLAME, head, 40, 0.4, 0.6, 0.4, 0.12);
            w.spawnParticle(Particle.LARGE_SMOKE, head, 10, 0.3, 0.5, 0.3, 0.02);
            w.playSound(c, Sound.ENTITY_ENDER_DRAGON_GROWL, 0.35f, 1.3f);
            w.playSound(c, Sound.ITEM_FIRECHARGE_USE, 1.0f, 0.8f);
        }
        // three claw slashes; the middle one sits higher
        if (t == 6 || t == 12 || t == 18) {
            // Only the t=12 slash is raised, by half a block.
            double up = (t == 12) ? 0.5 : 0; // middle slash lifts
            // s takes -1 then +1, mirroring each slash to both sides along z.
            for (int s = -1; s <= 1; s += 2) { // both sides
                for (int i = 0; i <= 14; i++) {
                    // Each side runs 15 points from z = ±0.35 out to ±2.73, in the y/z plane at x
                    // = 0.
                    double z = s * (0.35 + i * 0.17);
                    // The sine bows each slash upward, peaking near i=7 at about 0.9 + up + 0.9
                    // and dropping almost to its base height by i=14.
                    double y = 0.9 + up + Math.sin(i * 0.22) * 0.9;
                    w.spawnParticle(Particle.DUST, c.clone().add(0, y, 0).add(0, 0, z), 2,
                            0.02, 0.02, 0.02, 0, (i % 3 == 0) ? gold : crimson);
                }
            }
            w.playSound(c, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.7f, 0.6f);
        }
        // fire breath rising + rings
        if (t % 6 == 0 && t <= 30) ring(w, c, 0.6 + t * 0.07, 24, crimson, 0.10);
        // One flame per tick climbs from 0.2 to 2.2 blocks, spread 0.4 sideways.
        w.spawnParticle(Particle.FLAME, c.clone().add(0, 0.2 + t * 0.05, 0), 1, 0.4, 0.05, 0.4, 0.01);
        if (t == DURATION) {
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 2.2, 0), 25, 0.4, 0.4, 0.4, 0.1);
            w.spawnParticle(Particle.LARGE_SMOKE, c.clone().add(0, 1.8, 0), 12, 0.4, 0.4, 0.4, 0.02);
        }
    }

    /** Dune — gusts of desert sand swirling up, brown rings spilling outward. */
    private void dune(World w, Location c, int t) {
        // Colours are rebuilt on every tick.
        Particle.DustOptions sand = dust(214, 190, 140, 1.7f); // tan
        Particle.DustOptions brown = dust(150, 110, 60, 1.4f);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location head = c.clone().add(0, 1.0, 0);
        if (t == 0) {
            w.spawnParticle(Particle.DUST, head, 40, 0.6, 0.6, 0.6, 0, sand);
            w.playSound(c, Sound.BLOCK_SAND_BREAK, 1.0f, 0.7f);
            w.playSound(c, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.6f, 0.5f);
        }
        // sand spiralling and lifting
        for (int arm = 0; arm < 3; arm++) {
            double a = t * 0.45 + arm * (2 * Math.PI / 3);
            // The spiral widens from 0.5 to 2.5 blocks while rising from 0.2 to 1.8.
            double r = 0.5 + t * 0.05;
            Location p = c.clone().add(Math.cos(a) * r, 0.2 + t * 0.04, Math.sin(a) * r);
            // With three arms, arms 0 and 2 are sand and arm 1 is brown.
            w.spawnParticle(Particle.DUST, p, 2, 0.05, 0.05, 0.05, 0, (arm % 2 == 0) ? sand : brown);
        }
        // Every third tick, a sand gust spawns at a random point in a 3-block square, up to 1.2
        // blocks high.
        if (t % 3 == 0) {
            Location blow = c.clone().add((rnd.nextDouble() - 0.5) * 3.0, rnd.nextDouble() * 1.2,
                    (rnd.nextDouble() - 0.5) * 3.0);
            w.spawnParticle(Particle.DUST, blow, 4, 0.3, 0.1, 0.3, 0, sand);
        }
        // Rings appear at t=10, 20 and 30 with radii 1.4, 2.1 and 2.8.
        if (t % 10 == 0 && t > 0 && t <= 30) ring(w, c, 0.7 + t * 0.07, 22, brown, 0.1);
        if (t == DURATION) w.spawnParticle(Particle.DUST, head.clone().add(0, 0.8, 0), 40, 1.0, 0.6, 1.0, 0, sand);
    }

    /** Fallback finisher for skins without a dedicated preset. */
    private void basic(World w, Location c, int t) {
        // Used for "default" and any unmatched preset; it draws only an opening burst and rings.
        Particle.DustOptions white = dust(240, 240, 255, 1.2f);
        if (t == 0) {
            w.spawnParticle(Particle.END_ROD, c.clone().add(0, 1, 0), 30, 0.4, 0.6, 0.4, 0.15);
            w.spawnParticle(Particle.CRIT, c.clone().add(0, 1, 0), 25, 0.4, 0.6, 0.4, 0.3);
            w.playSound(c, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);
        }
        // Five rings appear at t=0, 8, 16, 24 and 32, growing from radius 0.5 to 2.42. Nothing is
        // drawn for the last eight frames.
        if (t % 8 == 0 && t <= 32) ring(w, c, 0.5 + t * 0.06, 20, white, 0.1);
    }
}
