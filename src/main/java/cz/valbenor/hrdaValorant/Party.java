/*
 * Holds one party's leader and members in a set that keeps insertion order, so listings put the
 * leader first and the others in the order they joined.
 */
package cz.valbenor.hrdaValorant;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A group of players that joins arenas and teams together. The leader is always a member and is
 * listed first; PartyManager is the only one that changes the membership.
 */
public class Party {

    /**
     * Final for the party's whole life, so a different leader means a different Party object.
     */
    private final UUID leader;
    private final Set<UUID> members = new LinkedHashSet<>();

    public Party(UUID leader) {
        this.leader = leader;
        members.add(leader);
    }

    public UUID getLeader() {
        return leader;
    }

    public boolean isLeader(UUID uuid) {
        return leader.equals(uuid);
    }

    /** Read-only view of every member, the leader included. */
    public Set<UUID> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    /**
     * Package-private, so only classes in this package can change membership. Adding someone who
     * is already a member does nothing, because a set ignores duplicates.
     */
    void addMember(UUID uuid) {
        members.add(uuid);
    }

    void removeMember(UUID uuid) {
        members.remove(uuid);
    }
}
