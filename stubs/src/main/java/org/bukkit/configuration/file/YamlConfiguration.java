// Stand-in for the Minecraft server (host): YAML configuration; parsing and writing are handed to SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override public YamlConfigurationOptions options() { return options; }

    @Override public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        String dump = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(o), o).dump(toPlain(this));
        if (dump.equals("{}\n")) dump = "";
        String header = options.header();
        if (header == null || header.isEmpty()) return dump;
        StringBuilder sb = new StringBuilder();
        for (String line : header.split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return sb.append('\n').append(dump).toString();
    }

    private static Object toPlain(Object v) {
        if (v instanceof ConfigurationSection cs) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : cs.getValues(false).entrySet()) m.put(e.getKey(), toPlain(e.getValue()));
            return m;
        }
        if (v instanceof ConfigurationSerializable s) {
            Map<String, Object> m = new LinkedHashMap<>();
            // This always writes the full class name. Bukkit writes the class's registered alias
            // when the class has one.
            m.put("==", s.getClass().getName());
            for (Map.Entry<String, Object> e : s.serialize().entrySet()) m.put(e.getKey(), toPlain(e.getValue()));
            return m;
        }
        if (v instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object o : l) r.add(toPlain(o));
            return r;
        }
        if (v instanceof Map<?, ?> mp) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : mp.entrySet()) m.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return m;
        }
        return v;
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        try {
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), fromPlain(e.getValue()));
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigurationException("Could not deserialize object: " + e.getMessage(), e);
        }
    }

    private static Object fromPlain(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) r.put(String.valueOf(e.getKey()), fromPlain(e.getValue()));
            Object type = r.remove("==");
            if (type == null) return r;
            // Only Location comes back as an object. Bukkit looks the type up among all registered
            // serializable classes, so an ItemStack or Vector that loads there fails here.
            if (type.equals(Location.class.getName()) || type.equals("Location")) return Location.deserialize(r);
            throw new IllegalArgumentException("Specified class does not exist ('" + type + "')");
        }
        if (v instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object o : l) r.add(fromPlain(o));
            return r;
        }
        return v;
    }

    private static java.util.logging.Logger log() {
        // With no server set, this falls back to the "Bukkit" logger. Bukkit.getLogger() in the
        // real API goes through the server.
        return Bukkit.getServer() != null ? Bukkit.getLogger() : java.util.logging.Logger.getLogger("Bukkit");
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            log().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            log().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
