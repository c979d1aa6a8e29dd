/*
 * Handles the /val command for a Bukkit plugin. It reads the first argument as a subcommand and
 * routes it to arena, party, skin, report, timeout, leaderboard and configuration services,
 * reached through the plugin and the arena manager. Players get the full subcommand set, and setup
 * and moderation subcommands are gated on the valorant.admin permission through one shared check.
 * Non-player senders may only run addvp and givegun, which go to helpers that print fixed English
 * text instead of language-file messages. Selection corners set by pos1 and pos2 are kept here per
 * player and read later by addzipline, addbarrier and adddoor, so both corners must be set before
 * those commands are used. Leaving a game takes two calls within ten seconds, tracked by
 * timestamps held here.
 */
package cz.valbenor.hrdaValorant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves every sender, so the maps below hold state for all players at once, keyed by
 * UUID.
 */
public class ValorantCommand implements CommandExecutor {
    private final ArenaManager arenaManager;
    private final HrdaValorant plugin;
    /**
     * First corner of each admin's selection, stored as the admin's location at the time of /val
     * pos1. It is overwritten by the next pos1 and read without removal by addzipline, addbarrier
     * and adddoor, so one selection can be reused for several of them.
     */
    private final Map<UUID, Location> pos1 = new HashMap<>();
    /**
     * Second corner, with the same rules. A region command needs both maps to contain the player;
     * otherwise it reports no-positions.
     */
    private final Map<UUID, Location> pos2 = new HashMap<>();
    /**
     * Wall-clock milliseconds of each player's last unconfirmed /val leave. An entry is removed
     * only when a second leave confirms it within 10000 ms; a stale entry is simply overwritten by
     * the next first call.
     */
    private final Map<UUID, Long> leaveConfirmations = new HashMap<>();

    /**
     * Stores the two collaborators. The selection and confirmation maps start empty and are filled
     * only by command calls.
     */
    public ValorantCommand(ArenaManager arenaManager, HrdaValorant plugin) {
        this.arenaManager = arenaManager;
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text and each error is
     * reported by a message instead. Subcommand matching lowercases args[0], so /val JOIN works
     * like /val join.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console routing happens before the player check. A non-player whose first argument is
        // addvp or givegun, in any case, is answered by a helper; every other non-player call,
        // including one with no arguments, falls through to the only-player message at the end.
        if (!(sender instanceof Player) && args.length > 0) {
            if (args[0].equalsIgnoreCase("addvp")) return handleAddVpConsole(sender, args);
            if (args[0].equalsIgnoreCase("givegun")) return handleGiveGunConsole(sender, args);
        }
        if (sender instanceof Player player) {
            // With no arguments the help list is printed. The admin section appears only for
            // holders of valorant.admin, the same permission checkAdmin tests.
            if (args.length == 0) {
                player.sendMessage("§8§m----------§6§l VALORANT COMMANDS §8§m----------");
                player.sendMessage(" §e/val join <map> §7- Join a game");
                player.sendMessage(" §e/val leave §7- Quit the current game");
                player.sendMessage(" §e/val spectate <map> [player] §7- Spectate a match");
                player.sendMessage(" §e/val team <attackers|defenders> §7- Choose team in lobby");
                player.sendMessage(" §e/val shop §7- Open buy menu during Buy Phase");
                player.sendMessage(" §e/val agent §7- Open agent menu during Lobby Phase");
                player.sendMessage(" §e/val rank §7- Display your current RR and rank");
                player.sendMessage(" §e/val report <player> <reason> §7- Report a player in your game");
                player.sendMessage(" §e/val surrender §7- Start a vote or vote to surrender the match");
                
                if (player.hasPermission("valorant.admin")) {
                    player.sendMessage("");
                    player.sendMessage(" §c§lADMIN SETUP:");
                    player.sendMessage(" §f/val setlobby §7- Set global main lobby location");
                    player.sendMessage(" §f/val money <player> <amount> §7- Give credits");
                    player.sendMessage(" §f/val pos1/pos2 §7- Set area for barriers");
                    player.sendMessage(" §f/val addbarrier <map> §7- Create barrier for map");
                    player.sendMessage(" §e/val delete <map> §7- Deletes a map config");
                    player.sendMessage(" §e/val reload §7- Reloads configuration and arenas");
                    player.sendMessage(" §e/val setminplayers <map> <amount> §7- Set min players");
                    player.sendMessage(" §e/val setmaxplayers <map> <amount> §7- Set max players");
                    player.sendMessage(" §e/val isoult <arena> <iso/enemy> §7- Set teleport spots for Iso's Ult");
                    player.sendMessage(" §e/val mode <map> <normal/swift/ranked/custom/tdm/skirmish> [rounds] §7- Choose game mode");
                    player.sendMessage(" §e/val setminheight <map> <Y> §7- Set minimum height for map");
                    player.sendMessage(" §f/val reports §7- View all player reports");
                    player.sendMessage(" §f/val timeout <player> <time> §7- Timeout a player (e.g. 10m, 1h)");
                    player.sendMessage(" §e/val party §7- Party system (create, invite, ...)");
                    player.sendMessage(" §d/val giveskin <player> <weapon> <skin> §7- Give a special skin to a player");
                }
                player.sendMessage("§8§m----------------------------------------");
                return true;
            }

            // Locals declared in different cases share the switch block's scope, so each case
            // gives its variables distinct names such as playerArenaForShop and
            // playerArenaForTeam; reusing a name would not compile.
            switch (args[0].toLowerCase()) {
                case "join":
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val join <map>"));
                        return true;
                    }
                    // joinArena receives the raw map name, and its lookup and any error messages
                    // happen inside the arena manager.
                    arenaManager.joinArena(player, args[1]);
                    break;
                case "party":
                    // Forwards every argument after "party" to the party command. For example,
                    // ["party", "invite", "Bob"] becomes ["invite", "Bob"], and a bare /val party
                    // passes an empty array.
                    plugin.getPartyCommand().handle(player, Arrays.copyOfRange(args, 1, args.length));
                    break;
                case "addzipline":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val addzipline <map>"));
                        return true;
                    }
                    // Region commands need both corners from this same player; corners set by
                    // another admin don't count because the maps are keyed by UUID.
                    if (pos1.containsKey(player.getUniqueId()) && pos2.containsKey(player.getUniqueId())) {
                        Arena ziplineArena = arenaManager.getArena(args[1]);
                        if (ziplineArena == null) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                            return true;
                        }
                        // The corners are passed in pos1-then-pos2 order exactly as stored, and
                        // any sorting of the two points is left to the arena.
                        ziplineArena.addZipline(pos1.get(player.getUniqueId()), pos2.get(player.getUniqueId()));
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.zipline-added").replace("{map}", args[1]));
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.no-positions"));
                        return true;
                    }
                    break;
                case "givegun":
                    if (!checkAdmin(player)) return true;
                    // The player goes through the console helper, so its fixed English messages
                    // reach the player and its entity selector is resolved relative to that
                    // player.
                    handleGiveGunConsole(player, args);
                    break;
                case "spawndummy":
                    if (!checkAdmin(player)) return true;
                    // The stand spawns at the player's exact location, including facing.
                    ArmorStand dummy = player.getWorld().spawn(player.getLocation(), ArmorStand.class);
                    dummy.setCustomName(plugin.getLanguageManager().getMessage("dummy.name"));
                    dummy.setCustomNameVisible(true);
                    dummy.setBasePlate(false);
                    dummy.setArms(true);
                    // The dummy_target tag is the marker cleardummies looks for. Only the presence
                    // of the key is checked later; the byte value 1 is never read.
                    dummy.getPersistentDataContainer().set(new NamespacedKey(plugin, "dummy_target"), PersistentDataType.BYTE, (byte) 1);
                    dummy.getEquipment().setHelmet(new ItemStack(Material.ZOMBIE_HEAD));
                    dummy.getEquipment().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
                    player.sendMessage(plugin.getLanguageManager().getMessage("dummy.spawned"));
                    break;
                case "cleardummies":
                    if (!checkAdmin(player)) return true;
                    int count = 0;
                    // getNearbyEntities takes half-extents, so this scans a box reaching 10 blocks
                    // out on each axis around the player. Only tagged armor stands are removed;
                    // other stands and mobs are left alone.
                    for (Entity e : player.getNearbyEntities(10, 10, 10)) {
                        if (e instanceof ArmorStand && e.getPersistentDataContainer().has(new NamespacedKey(plugin, "dummy_target"), PersistentDataType.BYTE)) {
                            e.remove();
                            count++;
                        }
                    }
                    player.sendMessage(plugin.getLanguageManager().getMessage("dummy.cleared").replace("{count}", String.valueOf(count)));
                    break;
                case "leave":
                    // Only players inside an arena reach the confirmation logic; others get
                    // not-in-game and no timestamp is stored.
                    Arena currentArena = arenaManager.getArenaByPlayer(player);
                    if (currentArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.not-in-game"));
                        return true;
                    }

                    UUID pUuid = player.getUniqueId();
                    // Example: a first /val leave at t=0 stores 0 and prompts. A second call at
                    // 7000 ms passes the check and leaves. A second call at 12000 ms instead
                    // stores 12000 and prompts again.
                    long now = System.currentTimeMillis();
                    
                    // A second /val leave within 10 seconds confirms leaving
                    if (leaveConfirmations.containsKey(pUuid) && (now - leaveConfirmations.get(pUuid) < 10000)) {
                        // The entry is removed first, so a later /val leave starts a new
                        // confirmation rather than confirming at once.
                        leaveConfirmations.remove(pUuid);
                        arenaManager.leaveArena(player);
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.left"));
                        // Stops the lobby music on the player's client by its sound key; no other
                        // sounds are stopped.
                        player.stopSound("minecraft:hrdavalorant.lobby");
                    } else {
                        leaveConfirmations.put(pUuid, now);
                        // The stronger ranked warning is chosen only when the arena's mode is
                        // ranked (case-insensitive) and the state is neither LOBBY nor ENDING.
                        // Leaving from the lobby or the end screen gets the plain prompt.
                        if ("ranked".equalsIgnoreCase(currentArena.getMapMode()) && currentArena.getGameState() != GameState.LOBBY && currentArena.getGameState() != GameState.ENDING) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.leave.confirm-warning-ranked"));
                        } else {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.leave.confirm-prompt"));
                        }
                    }
                    break;
                case "giveskin":
                    if (!checkAdmin(player)) return true;
                    // Needs a player, a weapon and a skin id; extra arguments after the skin id
                    // are ignored.
                    if (args.length < 4) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val giveskin <player> <weapon> <skin_id>"));
                        return true;
                    }
                    // Bukkit.getPlayer finds online players only, so an offline target reports
                    // player-not-found.
                    Player skinTarget = Bukkit.getPlayer(args[1]);
                    if (skinTarget == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.player-not-found"));
                        return true;
                    }
                    // Both ids are lowercased. The weapon id goes to the skin manager in that
                    // form, while skins are then matched case-insensitively against their stored
                    // ids.
                    String weaponId = args[2].toLowerCase();
                    String skinId = args[3].toLowerCase();
                    var skinManager = plugin.getWeaponSkinManager();
                    var availSkins = skinManager.getSkins(weaponId);
                    // A null or an empty list both mean the weapon has no skins to grant, so
                    // either ends the command before the search.
                    if (availSkins == null || availSkins.isEmpty()) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.weapon-no-skins"));
                        return true;
                    }
                    WeaponSkinManager.Skin foundSkin = null;
                    // Linear search that stops at the first skin whose id matches the requested
                    // one.
                    for (var s : availSkins) if (s.id().equalsIgnoreCase(skinId)) { foundSkin = s; break; }
                    if (foundSkin == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.skin-not-found").replace("{skin}", skinId).replace("{weapon}", weaponId));
                        return true;
                    }
                    // The unlock happens before any feedback, so the admin and target messages
                    // appear only after the skin manager has recorded it.
                    skinManager.unlock(skinTarget, weaponId, foundSkin);
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.skin-unlocked").replace("{skin}", skinId).replace("{player}", skinTarget.getName()));
                    // The skin name is stripped of colour codes before it goes into the received
                    // message, so the message's own colours apply.
                    skinTarget.sendMessage(plugin.getLanguageManager().getMessage("skinshop.skin-received").replace("{name}", ChatColor.stripColor(foundSkin.name())));
                    skinTarget.playSound(skinTarget.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1.2f);
                    break;
                case "spectate":
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val spectate <map> [player]"));
                        return true;
                    }
                    // Defaults to spectating yourself. A target name is read only when there are
                    // exactly three arguments. With more than three, the extras are ignored and
                    // the caller spectates. Sending another player to spectate is for admins.
                    Player targetPlayer = player;
                    if (args.length == 3) {
                        targetPlayer = Bukkit.getPlayer(args[2]);
                        if (targetPlayer == null) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.player-not-found"));
                            return true;
                        }
                        // The admin check runs only when naming someone else; naming yourself, or
                        // leaving the name out, needs no permission.
                        if (targetPlayer != player && !checkAdmin(player)) return true;
                    }
                    // The map lookup comes after the target checks, so a bad player name is
                    // reported before a bad map name.
                    Arena targetArena = arenaManager.getArena(args[1]);
                    if (targetArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                        return true;
                    }
                    // The person who would spectate must not already be a player in any arena.
                    // This checks the target, not the caller.
                    if (arenaManager.getArenaByPlayer(targetPlayer) != null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.target-already-in-game"));
                        return true;
                    }
                    targetArena.addSpectator(targetPlayer);
                    // The caller gets a confirmation only when sending someone else;
                    // self-spectating relies on whatever addSpectator tells the player.
                    if (targetPlayer != player) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.spectating").replace("{player}", targetPlayer.getName()).replace("{map}", args[1]));
                    }
                    break;
                case "addultorb":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val addultorb <map>"));
                        return true;
                    }
                    Arena orbArena = arenaManager.getArena(args[1]);
                    if (orbArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                        return true;
                    }
                    // The orb is placed at the admin's current location, and the message uses the
                    // arena's own name rather than the typed argument.
                    orbArena.addUltOrb(player.getLocation());
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.ultorb-added").replace("{map}", orbArena.getName()));
                    break;
                case "setminheight":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val setminheight <map> [Y]"));
                        return true;
                    }
                    Arena minHeightArena = arenaManager.getArena(args[1]);
                    if (minHeightArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                        return true;
                    }
                    // The Y value is optional: a typed number wins, otherwise the admin's current
                    // Y is used. For example, standing at Y 63.5 stores 63.5, and the two-decimal
                    // format shows 63.50.
                    double y;
                    if (args.length >= 3) {
                        try {
                            y = Double.parseDouble(args[2]);
                        } catch (NumberFormatException e) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-number"));
                            return true;
                        }
                    } else {
                        y = player.getLocation().getY();
                    }
                    minHeightArena.setMinHeight(y);
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.min-height-set").replace("{map}", minHeightArena.getName()).replace("{y}", String.format("%.2f", y)));
                    break;
                case "shop":
                    Arena playerArenaForShop = arenaManager.getArenaByPlayer(player);
                    if (playerArenaForShop == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.must-join-first"));
                        return true;
                    }
                    if (playerArenaForShop.getGameState() == GameState.BUY_PHASE) {
                        // A new shop GUI is built on every call, and the buy-phase check here is
                        // the only gate before it opens.
                        new ShopGUI(plugin).openShop(player, playerArenaForShop);
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.shop-only-buyphase"));
                    }
                    break;
                case "team":
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val team <attackers|defenders>"));
                        return true;
                    }
                    Arena playerArenaForTeam = arenaManager.getArenaByPlayer(player);
                    if (playerArenaForTeam == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.must-join-first-cmd"));
                        return true;
                    }
                    // Team choice is allowed only while the arena is in LOBBY; joinTeam receives
                    // the raw team argument to interpret.
                    if (playerArenaForTeam.getGameState() == GameState.LOBBY) {
                        playerArenaForTeam.joinTeam(player, args[1]);
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.only-lobby"));
                    }
                    break;
                case "report":
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val report <player> <reason>"));
                        return true;
                    }
                    // The reported player must be online to be found.
                    Player reportedTarget = Bukkit.getPlayer(args[1]);
                    if (reportedTarget == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.player-not-found"));
                        return true;
                    }
                    // Reports can only be filed from inside a game.
                    Arena reporterArena = arenaManager.getArenaByPlayer(player);
                    if (reporterArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("report.must-be-in-game"));
                        return true;
                    }
                    Arena reportedArena = arenaManager.getArenaByPlayer(reportedTarget);
                    // Both lookups return arena objects, compared by reference. A target in no
                    // arena yields null, which differs from the reporter's arena and is refused as
                    // not-same-game.
                    if (reporterArena != reportedArena) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("report.not-same-game"));
                        return true;
                    }
                    // Every word from the third argument on forms the reason, joined by single
                    // spaces. For example, /val report Bob aim assist stores "aim assist" once
                    // trim drops the trailing space.
                    StringBuilder reason = new StringBuilder();
                    for (int i = 2; i < args.length; i++) {
                        reason.append(args[i]).append(" ");
                    }
                    plugin.getReportManager().addReport(player.getName(), reportedTarget.getName(), reason.toString().trim());
                    player.sendMessage(plugin.getLanguageManager().getMessage("report.success").replace("{player}", reportedTarget.getName()));
                    break;
                case "reports":
                    if (!checkAdmin(player)) return true;
                    // Listing is handed to the report manager entirely; this case only checks
                    // admin permission.
                    plugin.getReportManager().sendReports(player);
                    break;
                case "agent":
                    Arena playerArenaForAgent = arenaManager.getArenaByPlayer(player);
                    if (playerArenaForAgent == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.must-join-first-cmd"));
                        return true;
                    }
                    if (playerArenaForAgent.getGameState() == GameState.LOBBY) {
                        // The agent picker opens with no arena passed in, so the lobby check here
                        // is what limits it to the pre-game phase.
                        new AgentGUI().openAgentPicker(player);
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.only-lobby"));
                    }
                    break;
                case "rank":
                    // RR is read from the arena manager even when the player is in no game, so
                    // /val rank works anywhere.
                    int rr = arenaManager.getRR(player);
                    Rank rank = Rank.fromPoints(rr);
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.rank.header"));
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.rank.current").replace("{rank}", rank.getPrefix()));
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.rank.rating").replace("{rr}", String.valueOf(rr)));
                    Rank[] ranks = Rank.values();
                    // The next rank is the following enum constant, so Rank's declaration order
                    // must rise by points. The last constant has no successor and gets the
                    // top-rank line.
                    if (rank.ordinal() < ranks.length - 1) {
                        Rank nextRank = ranks[rank.ordinal() + 1];
                        // Points still needed are the next rank's minimum minus current RR. For
                        // example, 150 RR against a next minimum of 200 shows 50.
                        int needed = nextRank.getMinPoints() - rr;
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.rank.next-rank").replace("{next-rank}", nextRank.getPrefix()).replace("{needed}", String.valueOf(needed)));
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.rank.top-rank"));
                    }
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.rank.footer"));
                    break;
                // "ff" falls through to the surrender case as an alias.
                case "ff":
                case "surrender":
                    Arena surrenderArena = arenaManager.getArenaByPlayer(player);
                    if (surrenderArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.must-join-first"));
                        return true;
                    }
                    // Whether this starts a vote or adds a vote is decided inside the arena; this
                    // case only checks membership.
                    surrenderArena.startSurrenderVote(player);
                    break;
                case "setlobby":
                    if (!checkAdmin(player)) return true;
                    // Stores the full Location, including world and facing, under the top-level
                    // lobby key and saves the file at once.
                    plugin.getConfig().set("lobby", player.getLocation());
                    plugin.saveConfig();
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.lobby-set"));
                    break;
                case "addbarrier":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val addbarrier <map>"));
                        return true;
                    }
                    if (pos1.containsKey(player.getUniqueId()) && pos2.containsKey(player.getUniqueId())) {
                        Arena barrierArena = arenaManager.getArena(args[1]);
                        if (barrierArena == null) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                            return true;
                        }
                        barrierArena.addBarrier(pos1.get(player.getUniqueId()), pos2.get(player.getUniqueId()));
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.barrier-added").replace("{map}", args[1]));
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.no-positions"));
                        return true;
                    }
                    break;
                case "isoult":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val isoult <arena> <iso/enemy>"));
                        return true;
                    }
                    String arenaName = args[1];
                    String ultType = args[2].toLowerCase();
                    // Only iso and enemy are accepted, after lowercasing. The break here still
                    // ends with the method's final return true.
                    if (!ultType.equals("iso") && !ultType.equals("enemy")) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-type"));
                        break;
                    }

                    // Written straight under maps.<arena>.<type> without checking that the arena
                    // exists. Unlike the setattackers group below, no loaded arena is told to
                    // reload.
                    plugin.getConfig().set("maps." + arenaName + "." + ultType, player.getLocation());
                    plugin.saveConfig();
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.iso-ult-set").replace("{type}", ultType).replace("{arena}", arenaName));
                    break;
                case "timeout":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val timeout <player> <time>"));
                        return true;
                    }
                    Player timeoutTarget = Bukkit.getPlayer(args[1]);
                    if (timeoutTarget == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.player-not-found"));
                        return true;
                    }
                    // The result is used as a number of seconds; any value of zero or less is
                    // refused as an invalid duration.
                    long seconds = plugin.getTimeoutManager().parseDuration(args[2]);
                    if (seconds <= 0) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("timeout.invalid-duration"));
                        return true;
                    }
                    plugin.getTimeoutManager().applyTimeout(timeoutTarget.getUniqueId(), seconds);
                    // The remaining time is read back after applying, so both messages show the
                    // timeout manager's own formatting of the new timeout.
                    String formattedTime = plugin.getTimeoutManager().getRemainingTimeFormatted(timeoutTarget.getUniqueId());
                    player.sendMessage(plugin.getLanguageManager().getMessage("timeout.success").replace("{player}", timeoutTarget.getName()).replace("{time}", formattedTime));
                    timeoutTarget.sendMessage(plugin.getLanguageManager().getMessage("timeout.notified").replace("{time}", formattedTime));
                    
                    // Remove from game if in one
                    Arena targetsArena = arenaManager.getArenaByPlayer(timeoutTarget);
                    // The target is removed from their arena after being told about the timeout; a
                    // player who is not in a game only gets the timeout.
                    if (targetsArena != null) {
                        arenaManager.leaveArena(timeoutTarget);
                    }
                    break;
                case "setattackers":
                case "setdefenders":
                case "setplanta":
                case "setplantb":
                case "setplantc":
                case "setwaitlobby":
                    if (!checkAdmin(player)) return true;
                    // The usage line echoes the subcommand exactly as it was typed.
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val " + args[0] + " <map>"));
                        return true;
                    }
                    // The location key is the lowercased subcommand minus "set": setplanta becomes
                    // planta and setwaitlobby becomes waitlobby, stored as maps.<map>.<key>.
                    String locType = args[0].toLowerCase().replace("set", "");
                    String mapName = args[1];
                    plugin.getConfig().set("maps." + mapName + "." + locType, player.getLocation());
                    plugin.saveConfig();

                    // A loaded arena re-reads its locations so the new point takes effect without
                    // a reload. An unknown map name still gets its config entry written.
                    Arena arenaToUpdate = arenaManager.getArena(mapName);
                    if (arenaToUpdate != null) {
                        arenaToUpdate.loadLocationsFromConfig();
                    }
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.location-set").replace("{type}", locType).replace("{map}", mapName));
                    break;
                case "sign":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val sign <map>"));
                        return true;
                    }
                    String signMap = args[1];
                    if (arenaManager.getArena(signMap) == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                        return true;
                    }
                    // The sign must be the exact block the admin is looking at within 5 blocks;
                    // air or any block whose state is not a sign is refused.
                    Block targetBlock = player.getTargetBlockExact(5);
                    if (targetBlock == null || !(targetBlock.getState() instanceof Sign)) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.not-a-sign"));
                        return true;
                    }
                    // One sign location is kept per map, since each call overwrites signs.<map>.
                    plugin.getConfig().set("signs." + signMap, targetBlock.getLocation());
                    plugin.saveConfig();
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.sign-set").replace("{map}", signMap));
                    break;
                case "setminplayers":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val setminplayers <map> <amount>"));
                        return true;
                    }
                    try {
                        int minAmount = Integer.parseInt(args[2]);
                        // A minimum below two players is refused, and parse failures get the same
                        // invalid-number message through the catch.
                        if (minAmount < 2) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-number"));
                            return true;
                        }
                        // Only the config file is changed here; the loaded arena is not touched in
                        // this case.
                        plugin.getConfig().set("maps." + args[1] + ".min-players", minAmount);
                        plugin.saveConfig();
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.min-players-set").replace("{map}", args[1]).replace("{amount}", String.valueOf(minAmount)));
                    } catch (NumberFormatException ex) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-number"));
                    }
                    break;
                case "setmaxplayers":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val setmaxplayers <map> <amount>"));
                        return true;
                    }
                    try {
                        int maxAmount = Integer.parseInt(args[2]);
                        // Any integer that parses is stored as the maximum; no range is checked
                        // here.
                        plugin.getConfig().set("maps." + args[1] + ".max-players", maxAmount);
                        plugin.saveConfig();
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.max-players-set").replace("{map}", args[1]).replace("{amount}", String.valueOf(maxAmount)));
                    } catch (NumberFormatException ex) { player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-number")); }
                    break;
                case "mode":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val mode <map> <normal/swift/ranked/custom/tdm/skirmish> [rounds]"));
                        return true;
                    }
                    String modeMap = args[1];
                    String mode = args[2].toLowerCase();

                    // custom is handled first because it needs a fourth argument; the other modes
                    // ignore any extra arguments.
                    if (mode.equals("custom")) {
                        if (args.length < 4) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val mode <map> custom <rounds>"));
                            return true;
                        }
                        int customRounds;
                        try {
                            customRounds = Integer.parseInt(args[3]);
                            // Zero or negative rounds are thrown as a NumberFormatException so
                            // they share the invalid-rounds message with text that does not parse.
                            if (customRounds <= 0) throw new NumberFormatException();
                        } catch (NumberFormatException e) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-rounds"));
                            return true;
                        }
                        plugin.getConfig().set("maps." + modeMap + ".mode", "custom");
                        plugin.getConfig().set("maps." + modeMap + ".custom_rounds", customRounds);
                        plugin.saveConfig();
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.mode-set").replace("{map}", modeMap).replace("{mode}", "CUSTOM (" + customRounds + " rounds)"));
                        break;
                    }

                    // The accepted fixed modes are normal, swift, ranked, tdm and skirmish, since
                    // custom has already returned above.
                    if (!mode.equals("normal") && !mode.equals("swift") && !mode.equals("ranked") && !mode.equals("tdm") && !mode.equals("skirmish")) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-mode"));
                        return true;
                    }
                    plugin.getConfig().set("maps." + modeMap + ".mode", mode);
                    plugin.saveConfig();
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.mode-set").replace("{map}", modeMap).replace("{mode}", mode.toUpperCase()));
                    break;
                case "money":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val money <player> <amount>"));
                        return true;
                    }
                    Player moneyTarget = Bukkit.getPlayer(args[1]);
                    if (moneyTarget == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.player-not-found"));
                        return true;
                    }
                    Arena moneyArena = arenaManager.getArenaByPlayer(moneyTarget);
                    // Credits go only to a target who is currently in an arena, because addMoney
                    // is called on that arena.
                    if (moneyArena == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.target-not-in-game"));
                        return true;
                    }
                    try {
                        // parseInt accepts a leading minus, so a negative amount reaches addMoney
                        // unchanged.
                        int amount = Integer.parseInt(args[2]);
                        moneyArena.addMoney(moneyTarget, amount);
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.money-added").replace("{amount}", String.valueOf(amount)).replace("{player}", moneyTarget.getName()));
                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-number"));
                    }
                    break;
                case "pos1":
                    if (!checkAdmin(player)) return true;
                    pos1.put(player.getUniqueId(), player.getLocation());
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.pos-set").replace("{num}", "1"));
                    break;
                case "pos2":
                    if (!checkAdmin(player)) return true;
                    pos2.put(player.getUniqueId(), player.getLocation());
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.pos-set").replace("{num}", "2"));
                    break;
                case "setleaderboard":
                    if (!checkAdmin(player)) return true;
                    // The leaderboard location is set only when the DecentHolograms plugin is
                    // enabled.
                    if (!Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.no-dh"));
                        return true;
                    }
                    plugin.getLeaderboardManager().setLeaderboardLocation(player.getLocation());
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.leaderboard-set"));
                    break;
                case "adddoor":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val adddoor <map> [hp]"));
                        return true;
                    }
                    // Both corners are checked before the hp argument is even read.
                    if (pos1.containsKey(player.getUniqueId()) && pos2.containsKey(player.getUniqueId())) {
                        Arena doorArena = arenaManager.getArena(args[1]);
                        if (doorArena == null) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                            return true;
                        }
                        // Hit points default to 500. A value that does not parse is ignored
                        // without a message and keeps that default, so /val adddoor bind abc adds
                        // a door with 500.0.
                        double doorHp = 500.0;
                        if (args.length >= 3) {
                            try { doorHp = Double.parseDouble(args[2]); } catch (NumberFormatException e) {}
                        }
                        doorArena.addDoor(pos1.get(player.getUniqueId()), pos2.get(player.getUniqueId()), doorHp);
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.door-added").replace("{map}", args[1]).replace("{hp}", String.valueOf(doorHp)));
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.no-positions"));
                        return true;
                    }
                    break;
                case "reload":
                    if (!checkAdmin(player)) return true;
                    // Order matters: running arenas are stopped and dropped spikes cleared before
                    // the config is replaced. Language and arenas are then rebuilt from the fresh
                    // files, and the success message is fetched after the language reload, so it
                    // uses the new text.
                    arenaManager.stopAllArenas();
                    plugin.getSpikeListener().clearDroppedSpikes();
                    plugin.reloadConfig();
                    plugin.getLanguageManager().reload();
                    arenaManager.loadArenasFromConfig();
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.reloaded"));
                    break;
                case "delete":
                    if (!checkAdmin(player)) return true;
                    if (args.length < 2) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val delete <map>"));
                        return true;
                    }
                    String deleteMap = args[1];
                    // The whole maps.<map> section is removed by setting it to null, then arenas
                    // are reloaded from the saved config.
                    if (plugin.getConfig().contains("maps." + deleteMap)) {
                        plugin.getConfig().set("maps." + deleteMap, null);
                        plugin.saveConfig();
                        arenaManager.loadArenasFromConfig();
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.map-deleted").replace("{map}", deleteMap));
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.map-not-found"));
                    }
                    break;
                case "skinshop":
                    // No arena or phase check applies, so any player may open the skin shop.
                    new SkinShopGUI(plugin).openShop(player);
                    break;
                case "addvp":
                    // Same flow as the console helper, but with language-file messages and a
                    // permission check.
                    if (!checkAdmin(player)) return true;
                    if (args.length < 3) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.usage").replace("{usage}", "/val addvp <player> <amount>"));
                        return true;
                    }
                    Player vpTarget = Bukkit.getPlayer(args[1]);
                    if (vpTarget == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.player-not-found"));
                        return true;
                    }
                    try {
                        int amount = Integer.parseInt(args[2]);
                        plugin.getArenaManager().addVP(vpTarget, amount);
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.success.vp-given").replace("{amount}", String.valueOf(amount)).replace("{player}", vpTarget.getName()));
                    } catch (NumberFormatException e) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("commands.errors.invalid-number"));
                    }
                    break;
                default:
                    player.sendMessage(plugin.getLanguageManager().getMessage("commands.unknown"));
                    break;
            }
        } else {
            sender.sendMessage(plugin.getLanguageManager().getMessage("commands.only-player"));
            return true;
        }
        return true;
    }

    /**
     * Console form of addvp. It looks up an online player by name and passes any parsed integer,
     * negatives included, to addVP, replying in fixed English text.
     */
    private boolean handleAddVpConsole(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /val addvp <player> <amount>");
            return true;
        }
        Player vpTarget = Bukkit.getPlayer(args[1]);
        if (vpTarget == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        try {
            int amount = Integer.parseInt(args[2]);
            plugin.getArenaManager().addVP(vpTarget, amount);
            sender.sendMessage("§aGiven §d" + amount + " VP §ato §e" + vpTarget.getName());
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid number!");
        }
        return true;
    }

    private boolean handleGiveGunConsole(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /val givegun <player> <gun_id>");
            return true;
        }
        List<Entity> targets = Bukkit.selectEntities(sender, args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage("§cPlayer not found.");
            return true;
        }
        // The gun id is lowercased and compared exactly to each weapon's id, so a weapon is found
        // only if its stored id is lowercase.
        String gunId = args[2].toLowerCase();
        WeaponManager.ValorantWeapon weapon = null;
        for (WeaponManager.ValorantWeapon w : plugin.getWeaponManager().getAllWeapons()) {
            if (w.id().equals(gunId)) {
                weapon = w;
                break;
            }
        }
        if (weapon == null) {
            sender.sendMessage("§cWeapon not found. Check your guns.yml.");
            return true;
        }
        int count = 0;
        for (Entity entity : targets) {
            if (entity instanceof Player targetPlayer) {
                // A fresh ItemStack is built for each player, so no two players share an item
                // instance.
                ItemStack gunItem = new ItemStack(weapon.material());
                ItemMeta meta = gunItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(weapon.name());
                    // Custom model data is set only when it is positive, so zero or below leaves
                    // the item's default model.
                    if (weapon.customModelData() > 0) meta.setCustomModelData(weapon.customModelData());
                    // The weapon id is stored in the item's persistent data under the weapon
                    // manager's key, tagging this item as that gun.
                    meta.getPersistentDataContainer().set(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING, weapon.id());
                    gunItem.setItemMeta(meta);
                }
                targetPlayer.getInventory().addItem(gunItem);
                count++;
            }
        }
        // count holds only players reached, so a selector matching only non-players reports that
        // no one received the weapon.
        if (count > 0) {
            sender.sendMessage("§aWeapon " + weapon.name() + " was given to " + count + " player(s).");
        } else {
            sender.sendMessage("§cNo valid players found to receive the weapon.");
        }
        return true;
    }

    /**
     * Sends the no-permission message itself and returns false, so callers just return true
     * without a second message.
     */
    private boolean checkAdmin(Player p) {
        if (!p.hasPermission("valorant.admin")) {
            p.sendMessage(plugin.getLanguageManager().getMessage("commands.no-permission"));
            return false;
        }
        return true;
    }
}
