// Stand-in for the SkinsRestorer plugin: its `skin` command records the last arguments per player.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public class SkinsPlugin extends JavaPlugin {
    static final String YML = "name: SkinsRestorer\nversion: standin\nmain: " + SkinsPlugin.class.getName() + "\n"
            + "commands:\n  skin:\n    aliases: [skins]\n    permission: skinsrestorer.command\n";
    private final Map<String, String> lastSkin = new LinkedHashMap<>();

    @Override public void onEnable() {
        // Unlike SkinsRestorer, which looks up and applies the skin, this stub only records the
        // arguments and replies, so no skin changes.
        getCommand("skin").setExecutor((sender, command, label, args) -> {
            String line = String.join(" ", args);
            lastSkin.put(sender.getName(), line);
            if (args.length > 0 && args[0].equalsIgnoreCase("clear")) sender.sendMessage("Your skin has been cleared.");
            else sender.sendMessage("Your skin has been changed.");
            return true;
        });
    }

    /** The last arguments NAME gave to `skin` (e.g. `url "https://..."` or `clear`), or null. */
    public String lastSkin(String name) { return lastSkin.get(name); }
}
