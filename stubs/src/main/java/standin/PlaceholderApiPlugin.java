// Stand-in for the PlaceholderAPI plugin: keeps the registered expansions and resolves placeholders in a text.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiPlugin extends JavaPlugin {
    static final String YML = "name: PlaceholderAPI\nversion: standin\nmain: " + PlaceholderApiPlugin.class.getName() + "\n";
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    /**
     * Unlike PlaceholderAPI, this stub never asks the expansion's canRegister() and fires no
     * registration event before storing it.
     */
    public boolean register(PlaceholderExpansion e) {
        String id = e.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.containsKey(id)) return false;
        expansions.put(id, e);
        getLogger().info("Registered expansion: " + id + " [" + e.getVersion() + "]");
        return true;
    }
    public boolean unregister(PlaceholderExpansion e) { return expansions.remove(e.getIdentifier().toLowerCase(Locale.ROOT)) != null; }
    public boolean isRegistered(PlaceholderExpansion e) { return expansions.get(e.getIdentifier().toLowerCase(Locale.ROOT)) == e; }

    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
