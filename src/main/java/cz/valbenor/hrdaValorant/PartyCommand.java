/*
 * Turns /party subcommands into calls on PartyManager after checking the sender's state, and
 * answers tab completion. handle() looks up the sender's party once; each branch then checks its
 * preconditions in order and replies with a messages.yml text, filling in {player}, {usage},
 * {leader}, {size} or {time}. Every check runs before any state changes, so a refused command
 * leaves parties and invites untouched. A sender who is not a player only gets the player-only
 * message.
 */
package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /party and /val party: create, invite, accept, leave, list. The arguments start at the
 * subcommand ("party" already stripped when coming from /val).
 */
public class PartyCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = Arrays.asList("create", "invite", "accept", "leave", "list");
    private final HrdaValorant plugin;

    public PartyCommand(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {
            handle(player, args);
        } else {
            sender.sendMessage(plugin.getLanguageManager().getMessage("commands.only-player"));
        }
        // Returning true stops Bukkit from printing the command's usage line, because usage errors
        // are already sent from handle().
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        return sender instanceof Player player ? complete(player, args) : new ArrayList<>();
    }

    private String msg(String key) {
        return plugin.getLanguageManager().getMessage(key);
    }

    public void handle(Player player, String[] args) {
        PartyManager manager = plugin.getPartyManager();
        UUID uuid = player.getUniqueId();
        Party party = manager.getParty(uuid);
        // A missing subcommand becomes "" and falls through to the usage message. Matching is
        // case-insensitive, so "CREATE" also creates a party.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "create":
                if (party != null) { player.sendMessage(msg("party.already-in-party")); return; }
                manager.createParty(player);
                player.sendMessage(msg("party.created"));
                break;
            case "invite":
                // The argument count is checked before party membership, so /party invite without
                // a name always shows the usage text.
                if (args.length < 2) {
                    player.sendMessage(msg("commands.errors.usage").replace("{usage}", "/party invite <player>"));
                    return;
                }
                if (party == null) { player.sendMessage(msg("party.not-in-party")); return; }
                if (!party.isLeader(uuid)) { player.sendMessage(msg("party.not-leader")); return; }
                // Bukkit.getPlayer looks among online players, so a target who is offline counts
                // as not found.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { player.sendMessage(msg("commands.errors.player-not-found")); return; }
                if (target.equals(player)) { player.sendMessage(msg("party.cannot-invite-self")); return; }
                // A target who is already in any party is refused, which keeps every player in at
                // most one party.
                if (manager.getParty(target.getUniqueId()) != null) {
                    player.sendMessage(msg("party.target-in-party").replace("{player}", target.getName()));
                    return;
                }
                // A new invite replaces any older pending invite the target had.
                manager.invite(target, party);
                player.sendMessage(msg("party.invite-sent").replace("{player}", target.getName()));
                target.sendMessage(msg("party.invite-received").replace("{player}", player.getName()));
                break;
            case "accept":
                if (party != null) { player.sendMessage(msg("party.already-in-party")); return; }
                // getInvite also returns null when the inviting party has ended since the invite
                // was sent.
                Party invited = manager.getInvite(uuid);
                if (invited == null) { player.sendMessage(msg("party.no-invite")); return; }
                // A timed-out player may not join a party until the timeout runs out.
                if (plugin.getTimeoutManager().isTimedOut(uuid)) {
                    player.sendMessage(msg("timeout.cannot-join").replace("{time}", plugin.getTimeoutManager().getRemainingTimeFormatted(uuid)));
                    return;
                }
                // join() broadcasts the joined message to the whole party itself, so nothing more
                // is sent here.
                manager.join(player, invited);
                break;
            case "leave":
                if (party == null) { player.sendMessage(msg("party.not-in-party")); return; }
                // leave() sends all the replies, including the disband message when the sender is
                // the leader.
                manager.leave(player);
                break;
            case "list":
                if (party == null) { player.sendMessage(msg("party.not-in-party")); return; }
                player.sendMessage(msg("party.list-header")
                        .replace("{leader}", nameOf(party.getLeader()))
                        .replace("{size}", String.valueOf(party.getMembers().size())));
                // Members are listed in join order, with the leader first.
                for (UUID id : party.getMembers()) {
                    player.sendMessage(msg("party.list-member").replace("{player}", nameOf(id)));
                }
                break;
            default:
                player.sendMessage(msg("commands.errors.usage").replace("{usage}", "/party <create|invite|accept|leave|list>"));
        }
    }

    /**
     * Uses the UUID text when the server has no stored name for that player.
     */
    private String nameOf(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name != null ? name : id.toString();
    }

    public List<String> complete(Player player, String[] args) {
        // Only the first argument and the name after "invite" are completed; every other position
        // offers nothing. Example: "in" gives [invite].
        if (args.length == 1) return filter(SUBCOMMANDS, args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("invite")) {
            // The sender is left out of the invite suggestions, since inviting oneself is refused.
            List<String> names = Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !p.equals(player))
                    .map(Player::getName)
                    .collect(Collectors.toList());
            return filter(names, args[1]);
        }
        return new ArrayList<>();
    }

    /**
     * Case-insensitive prefix match, so an empty input matches every entry.
     */
    private List<String> filter(List<String> list, String input) {
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(input.toLowerCase()))
                .collect(Collectors.toList());
    }
}
