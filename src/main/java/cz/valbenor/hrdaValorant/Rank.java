/*
 * Maps a point total to one of nine ranks, each carrying a colour-coded chat prefix and a minimum
 * threshold 100 points above the previous one.
 */
package cz.valbenor.hrdaValorant;

public enum Rank {
    IRON("§8[Iron]", 0),
    BRONZE("§6[Bronze]", 100),
    SILVER("§7[Silver]", 200),
    GOLD("§e[Gold]", 300),
    PLATINUM("§3[Platinum]", 400),
    DIAMOND("§b[Diamond]", 500),
    ASCENDANT("§2[Ascendant]", 600),
    IMMORTAL("§5[Immortal]", 700),
    RADIANT("§c§l[Radiant]", 800);

    private final String prefix;
    private final int minPoints;

    Rank(String prefix, int minPoints) {
        this.prefix = prefix;
        this.minPoints = minPoints;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getMinPoints() {
        return minPoints;
    }

    /**
     * Keeps the last rank whose minimum is reached, relying on ascending declaration order; 250
     * passes SILVER's 200, then stops at GOLD's 300, giving SILVER.
     */
    public static Rank fromPoints(int points) {
        Rank currentRank = IRON; // Defaultní rank pokud nic nevyhovuje
        for (Rank rank : values()) {
            if (points < rank.getMinPoints()) {
                break;
            }
            currentRank = rank; // Hráč dosáhl tohoto ranku, pokračujeme na vyšší
        }
        return currentRank;
    }
}
