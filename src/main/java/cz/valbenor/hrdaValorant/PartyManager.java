/*
 * Keeps party membership as a map from every member's UUID to the shared Party object, and pending
 * invites as a map from invitee to Party. PartyCommand checks the preconditions and then calls
 * these methods, which keep both maps and each Party's member set in step. As a Listener, onQuit
 * sends disconnecting players through leave(), so a leader who quits disbands the party.
 */
package cz.valbenor.hrdaValorant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the parties and pending invites in memory. A player belongs to at most one party and
 * holds at most one invite (the latest). Quitting the server counts as leaving the party.
 */
public class PartyManager implements Listener {

    private final HrdaValorant plugin;
    /**
     * Every member, the leader included, maps to the same Party instance, so an identity check on
     * the leader's entry tells whether a party still exists.
     */
    private final Map<UUID, Party> parties = new HashMap<>();
    private final Map<UUID, Party> invites = new HashMap<>();

    public PartyManager(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    public Party getParty(UUID uuid) {
        return parties.get(uuid);
    }

    public Party createParty(Player leader) {
        Party party = new Party(leader.getUniqueId());
        parties.put(leader.getUniqueId(), party);
        // Creating a party drops the creator's own pending invite.
        invites.remove(leader.getUniqueId());
        return party;
    }

    public void invite(Player target, Party party) {
        invites.put(target.getUniqueId(), party);
    }

    /** The pending invite, or null when there is none or its party has ended since. */
    public Party getInvite(UUID uuid) {
        Party party = invites.get(uuid);
        // An invite is stale once the leader no longer maps to that exact Party object, which is
        // the case after the leader has left and the party was disbanded. The stale entry is
        // removed during this read.
        if (party != null && parties.get(party.getLeader()) != party) {
            invites.remove(uuid);
            return null;
        }
        return party;
    }

    /**
     * Does no checks of its own: the caller must make sure the player is in no party, or the old
     * Party would still list them as a member.
     */
    public void join(Player player, Party party) {
        invites.remove(player.getUniqueId());
        party.addMember(player.getUniqueId());
        parties.put(player.getUniqueId(), party);
        broadcast(party, plugin.getLanguageManager().getMessage("party.joined").replace("{player}", player.getName()));
    }

    /** A member leaves on their own; the leader leaving ends the party for everyone. */
    public void leave(Player player) {
        UUID uuid = player.getUniqueId();
        invites.remove(uuid);
        // Removing the entry first means a player in no party returns early, having only lost a
        // pending invite; every quit takes this path too.
        Party party = parties.remove(uuid);
        if (party == null) return;
        if (party.isLeader(uuid)) {
            // Disbanding clears every member's entry and all invites to this party. The Party's
            // own member set is not changed, and broadcast walks it to tell the members who are
            // still online.
            for (UUID id : party.getMembers()) parties.remove(id);
            invites.values().removeIf(p -> p == party);
            broadcast(party, plugin.getLanguageManager().getMessage("party.disbanded"));
        } else {
            // The member is removed before the broadcast, so the leaving player gets only the
            // personal left message.
            party.removeMember(uuid);
            player.sendMessage(plugin.getLanguageManager().getMessage("party.left"));
            broadcast(party, plugin.getLanguageManager().getMessage("party.member-left").replace("{player}", player.getName()));
        }
    }

    private void broadcast(Party party, String message) {
        for (UUID id : party.getMembers()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.sendMessage(message);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        leave(event.getPlayer());
    }
}
