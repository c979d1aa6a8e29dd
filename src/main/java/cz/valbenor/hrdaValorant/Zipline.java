package cz.valbenor.hrdaValorant;

import org.bukkit.Location;

public class Zipline {

    private final Location locA;
    private final Location locB;

    public Zipline(Location locA, Location locB) {
        this.locA = locA;
        this.locB = locB;
    }

    public Location getLocA() {
        return locA;
    }

    public Location getLocB() {
        return locB;
    }

    /**
     * Given a player location, returns the destination of the zipline
     * (the anchor farther from the player).
     */
    public Location getDestination(Location playerLoc) {
        // At equal distances locA is the destination and locB the start, so the two methods never
        // return the same anchor.
        return playerLoc.distanceSquared(locA) < playerLoc.distanceSquared(locB)
                ? locB : locA;
    }

    /**
     * Given a player location, returns the start of the zipline
     * (the anchor closer to the player).
     */
    public Location getStart(Location playerLoc) {
        return playerLoc.distanceSquared(locA) < playerLoc.distanceSquared(locB)
                ? locA : locB;
    }

    /**
     * Checks whether the player is near either anchor point (~2 blocks).
     */
    public boolean isNearAnchor(Location playerLoc) {
        // Checked first because distances between different worlds cannot be measured. Only locA's
        // world is compared.
        if (!playerLoc.getWorld().equals(locA.getWorld())) return false;
        // 4.0 is 2 blocks squared, which avoids a square root.
        return playerLoc.distanceSquared(locA) <= 4.0 || playerLoc.distanceSquared(locB) <= 4.0;
    }
}
