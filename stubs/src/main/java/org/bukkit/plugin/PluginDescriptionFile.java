// Stand-in for the Minecraft server (host): a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main, description;
    private final List<String> authors, depend, softDepend;
    private final Map<String, Map<String, Object>> commands, permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object o;
        try { o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream); }
        catch (RuntimeException e) { throw new InvalidDescriptionException(e, "Invalid plugin.yml"); }
        if (!(o instanceof Map<?, ?> m)) throw new InvalidDescriptionException(null, "plugin.yml is not a map");
        if (m.get("name") == null || m.get("main") == null || m.get("version") == null) {
            throw new InvalidDescriptionException(null, "plugin.yml needs name, main and version");
        }
        // Any name is accepted here, while Bukkit rejects names with characters other than
        // letters, digits, spaces, underscores, dots and hyphens, and turns spaces into
        // underscores.
        name = m.get("name").toString();
        version = m.get("version").toString();
        main = m.get("main").toString();
        description = m.get("description") == null ? null : m.get("description").toString();
        // Authors alone is used when present, while Bukkit lists author first and then adds every
        // entry of authors.
        authors = list(m.get("authors") != null ? m.get("authors") : m.get("author"));
        depend = list(m.get("depend"));
        softDepend = list(m.get("softdepend"));
        commands = sections(m.get("commands"));
        permissions = sections(m.get("permissions"));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name; this.version = version; this.main = main; description = null;
        authors = List.of(); depend = List.of(); softDepend = List.of(); commands = Map.of(); permissions = Map.of();
    }

    static List<String> list(Object o) {
        List<String> r = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) r.add(String.valueOf(x));
        else if (o != null) r.add(o.toString());
        return Collections.unmodifiableList(r);
    }

    private static Map<String, Map<String, Object>> sections(Object o) {
        Map<String, Map<String, Object>> r = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Map<String, Object> inner = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> v) for (Map.Entry<?, ?> ie : v.entrySet()) inner.put(String.valueOf(ie.getKey()), ie.getValue());
                r.put(String.valueOf(e.getKey()), inner);
            }
        }
        return r;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }
}
