/*
 * Supplies tab suggestions for the main command based on argument position. The first word lists
 * subcommands, and the admin ones are added only for holders of valorant.admin. Later words offer
 * map names from the config, online player names, weapon and skin ids, or fixed value lists,
 * depending on the subcommand. Party arguments are handed to the party command instead. Every list
 * is narrowed by filterCompletions to entries that start with what has been typed, and anything
 * not recognised gets an empty list.
 */
package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ValorantTabCompleter implements TabCompleter {
    private final HrdaValorant plugin;

    public ValorantTabCompleter(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias,
            String[] args) {
        List<String> completions = new ArrayList<>();

        // From the second word on, party completion is passed on with the leading "party" removed,
        // so "party invite Bo" passes ["invite", "Bo"]; a lone first word "party" still goes
        // through the normal subcommand list below.
        if (args.length >= 2 && args[0].equalsIgnoreCase("party")) {
            if (sender instanceof Player) {
                return plugin.getPartyCommand().complete((Player) sender, Arrays.copyOfRange(args, 1, args.length));
            }
            // Console and other non-player senders get no party suggestions.
            return completions;
        }

        if (args.length == 1) {
            List<String> commands = new ArrayList<>(Arrays.asList(
                    "join", "leave", "spectate", "team", "shop", "agent", "rank", "report",
                    "surrender", "ff", "skinshop", "party"));

            if (sender.hasPermission("valorant.admin")) {
                commands.addAll(Arrays.asList(
                        "setlobby", "setwaitlobby", "setattackers", "setdefenders", "setplanta",
                        "setplantb", "setplantc", "addbarrier", "money", "reload", "delete", "isoult",
                        "pos1", "pos2", "setmaxplayers", "setminplayers", "mode", "sign",
                        "setleaderboard", "addultorb", "setminheight", "adddoor", "addvp",
                        "reports", "timeout", "giveskin", "addzipline", "givegun", "spawndummy", "cleardummies"));
            }
            return filterCompletions(commands, args[0]);
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            // These are the subcommands whose second word names a map; the suggestions are the
            // top-level keys under maps in the plugin config.
            List<String> mapRequired = Arrays.asList(
                    "join", "spectate", "addultorb", "setminheight", "setwaitlobby",
                    "setattackers", "setdefenders", "setplanta", "setplantb", "setplantc",
                    "addbarrier", "setmaxplayers", "setminplayers", "delete", "isoult",
                    "mode", "sign", "adddoor", "addzipline");

            if (mapRequired.contains(subCommand)) {
                ConfigurationSection mapsSection = plugin.getConfig()
                        .getConfigurationSection("maps");
                // If the maps section is absent, control falls through to the remaining checks,
                // and these subcommands end with an empty list.
                if (mapsSection != null) {
                    return filterCompletions(new ArrayList<>(mapsSection.getKeys(false)), args[1]);
                }
            }

            if (subCommand.equals("team")) {
                return filterCompletions(Arrays.asList("attackers", "defenders"), args[1]);
            }

            List<String> playerRequired = Arrays.asList("report", "money", "addvp", "timeout", "giveskin",
                    "givegun");
            if (playerRequired.contains(subCommand)) {
                List<String> playerNames = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList());
                return filterCompletions(playerNames, args[1]);
            }
        }

        // On the third word, spectate switches from map names to player names, and giveskin and
        // givegun move from a player name to a weapon id.
        if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            if (subCommand.equals("giveskin") || subCommand.equals("givegun")) {
                List<String> weaponIds = new ArrayList<>();
                // Weapon ids come from the loaded WeaponManager map, so they are the lower-cased
                // keys of guns.yml.
                for (WeaponManager.ValorantWeapon w : plugin.getWeaponManager().getAllWeapons()) {
                    weaponIds.add(w.id());
                }
                return filterCompletions(weaponIds, args[2]);
            }
            if (subCommand.equals("isoult")) {
                return filterCompletions(Arrays.asList("iso", "enemy"), args[2]);
            }
            if (subCommand.equals("mode")) {
                return filterCompletions(Arrays.asList("normal", "swift", "ranked", "custom", "tdm", "skirmish"),
                        args[2]);
            }
            if (subCommand.equals("spectate")) {
                List<String> playerNames = Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList());
                return filterCompletions(playerNames, args[2]);
            }
            if (subCommand.equals("timeout")) {
                return filterCompletions(Arrays.asList("30s", "15m", "1h", "1d"), args[2]);
            }
        }

        if (args.length == 4) {
            String subCommand = args[0].toLowerCase();
            // Round counts are offered only when the third word is custom, so "mode dust2 custom
            // 1" suggests 10, 13 and 15.
            if (subCommand.equals("mode") && args[2].equalsIgnoreCase("custom")) {
                return filterCompletions(Arrays.asList("5", "7", "10", "13", "15"), args[3]);
            }
            if (subCommand.equals("giveskin")) {
                // The typed weapon id is lower-cased to match WeaponManager's keys; if getSkins
                // returns null, the method ends with the empty list.
                String weaponId = args[2].toLowerCase();
                List<WeaponSkinManager.Skin> skins = plugin.getWeaponSkinManager().getSkins(weaponId);
                if (skins != null) {
                    List<String> skinIds = new ArrayList<>();
                    for (WeaponSkinManager.Skin skin : skins) {
                        skinIds.add(skin.id());
                    }
                    return filterCompletions(skinIds, args[3]);
                }
            }
        }

        return completions;
    }

    private List<String> filterCompletions(List<String> list, String input) {
        // Case-insensitive prefix match that returns a new list. An empty input keeps every entry,
        // and "se" keeps setlobby but not spectate.
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(input.toLowerCase()))
                .collect(Collectors.toList());
    }
}
