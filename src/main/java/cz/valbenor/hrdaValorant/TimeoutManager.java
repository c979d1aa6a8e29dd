/*
 * Parses duration text, stores each player's timeout end time in the plugin config, and answers
 * whether the timeout is still running and how much of it is left. Callers parse a duration, pass
 * the seconds to applyTimeout, and later ask isTimedOut and getRemainingTimeFormatted. Every check
 * is measured against System.currentTimeMillis().
 */
package cz.valbenor.hrdaValorant;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timeouts (admin /val timeout and the ranked leave penalty). The expiry is a millisecond
 * timestamp kept in config.yml under player-data.<uuid>.timeout-until, so it survives a restart.
 */
public class TimeoutManager {

    /**
     * With at most nine digits, even 999999999 days times 86400 times 1000 stays within a long. A
     * bare number with no unit does not match.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})([smhd])");
    private final HrdaValorant plugin;

    public TimeoutManager(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    private String path(UUID uuid) {
        return "player-data." + uuid + ".timeout-until";
    }

    /** "30s", "15m", "1h" or "1d" in seconds; 0 for anything else. */
    public long parseDuration(String input) {
        if (input == null) return 0;
        // The input is trimmed and lowercased, so " 15M " gives 900 seconds. A combined value such
        // as "1h30m" does not match and gives 0.
        Matcher m = DURATION.matcher(input.trim().toLowerCase());
        if (!m.matches()) return 0;
        long amount = Long.parseLong(m.group(1));
        switch (m.group(2)) {
            case "m": return amount * 60;
            case "h": return amount * 3600;
            case "d": return amount * 86400;
            default: return amount;
        }
    }

    /**
     * A running timeout that ends later is kept, so the ranked leave penalty applied while an
     * admin removes a player never shortens the admin's timeout.
     */
    public void applyTimeout(UUID uuid, long seconds) {
        // Example: 15m parses to 900 seconds, which gives an expiry 900000 ms from now.
        long until = System.currentTimeMillis() + seconds * 1000L;
        if (until <= getExpiry(uuid)) return;
        plugin.getConfig().set(path(uuid), until);
        plugin.saveConfig();
    }

    private long getExpiry(UUID uuid) {
        return plugin.getConfig().getLong(path(uuid), 0L);
    }

    public boolean isTimedOut(UUID uuid) {
        long until = getExpiry(uuid);
        // 0 means there is no entry, because getLong returns the 0 default when the path is
        // absent.
        if (until <= 0) return false;
        if (until > System.currentTimeMillis()) return true;
        // Expired entries are dropped the first time they are checked.
        plugin.getConfig().set(path(uuid), null);
        plugin.saveConfig();
        return false;
    }

    /** Remaining time such as "1d 2h", "14m 59s" or "30s", rounded up to the second. */
    public String getRemainingTimeFormatted(UUID uuid) {
        // Adding 999 before dividing rounds up, so 14001 ms left shows as 15s and 1 ms as 1s. An
        // expiry in the past is clamped to 0 and prints "0s".
        long left = Math.max(0, (getExpiry(uuid) - System.currentTimeMillis() + 999) / 1000);
        // Example: 93784 seconds splits into 1 d, 2 h, 3 m and 4 s. Zero parts are skipped, so
        // 3600 seconds gives "1h".
        long[] parts = {left / 86400, left / 3600 % 24, left / 60 % 60, left % 60};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) sb.append(parts[i]).append(units[i]).append(' ');
        }
        return sb.length() == 0 ? "0s" : sb.toString().trim();
    }
}
