/*
 * Adds player reports to the plugin config and lists them to an admin. addReport picks the next
 * free number, writes the three fields and saves the config to disk at once. sendReports reads the
 * same section back and sends one line per report.
 */
package cz.valbenor.hrdaValorant;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Player reports, kept in config.yml under reports.<n>.reporter/reported/reason (n counts up from
 * 1), so they survive a restart.
 */
public class ReportManager {

    private final HrdaValorant plugin;

    public ReportManager(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    public void addReport(String reporter, String reported, String reason) {
        // The next id is one more than the largest numeric key, so with keys 1, 2 and 5 the new
        // report gets 6. Non-numeric keys are skipped, and an empty or missing section gives 1.
        int next = 1;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("reports");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try { next = Math.max(next, Integer.parseInt(key) + 1); } catch (NumberFormatException ignored) {}
            }
        }
        String path = "reports." + next + ".";
        plugin.getConfig().set(path + "reporter", reporter);
        plugin.getConfig().set(path + "reported", reported);
        plugin.getConfig().set(path + "reason", reason);
        // saveConfig writes the whole in-memory config, including any other changes not yet saved.
        plugin.saveConfig();
    }

    public void sendReports(Player admin) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("reports");
        // A reports section that exists but is empty also counts as having no reports.
        if (section == null || section.getKeys(false).isEmpty()) {
            admin.sendMessage(plugin.getLanguageManager().getMessage("report.none"));
            return;
        }
        admin.sendMessage(plugin.getLanguageManager().getMessage("report.list-header")
                .replace("{count}", String.valueOf(section.getKeys(false).size())));
        for (String key : section.getKeys(false)) {
            admin.sendMessage(plugin.getLanguageManager().getMessage("report.list-entry")
                    .replace("{id}", key)
                    .replace("{reporter}", section.getString(key + ".reporter", "?"))
                    .replace("{reported}", section.getString(key + ".reported", "?"))
                    .replace("{reason}", section.getString(key + ".reason", "")));
        }
    }
}
