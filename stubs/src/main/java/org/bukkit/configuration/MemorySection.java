// Stand-in for the Minecraft server (host): a configuration section held in memory, with defaults looked up by full path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final MemorySection parent;
    private final String path, name;

    protected MemorySection() {
        if (!(this instanceof Configuration c)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        root = c; parent = null; path = ""; name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent; this.name = name; this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** Defaults only count for the configuration's own lookups; copyDefaults also lists them in keys and values. */
    protected boolean copyDefaults() { return false; }

    private Object getDefault(String p) {
        Configuration d = root.getDefaults();
        return d == null ? null : d.get(path.isEmpty() ? p : path + "." + p);
    }

    private ConfigurationSection defaultSection() {
        Configuration d = root.getDefaults();
        if (d == null) return null;
        return path.isEmpty() ? d : d.getConfigurationSection(path);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection d = ((MemorySection) root).copyDefaults() ? defaultSection() : null;
        if (d != null) keys.addAll(d.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection cs) {
                for (String k : cs.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection d = ((MemorySection) root).copyDefaults() ? defaultSection() : null;
        if (d != null) values.putAll(d.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection cs) {
                for (Map.Entry<String, Object> s : cs.getValues(true).entrySet()) values.put(e.getKey() + "." + s.getKey(), s.getValue());
            }
        }
        return values;
    }

    @Override public boolean contains(String p) { return get(p) != null; }
    @Override public boolean isSet(String p) { return get(p, null) != null; }
    @Override public String getCurrentPath() { return path; }
    @Override public String getName() { return name; }
    @Override public Configuration getRoot() { return root; }
    @Override public ConfigurationSection getParent() { return parent; }

    @Override public Object get(String p) { return get(p, getDefault(p)); }

    @Override public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        MemorySection s = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /**
     * Unlike Bukkit, an empty path is accepted and stored under the key "", and a Map value
     * becomes a nested section, where Bukkit stores the Map itself.
     */
    @Override public void set(String p, Object value) {
        MemorySection s = this;
        String[] parts = p.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof MemorySection)) {
                if (value == null) return;
                o = new MemorySection(s, parts[i]);
                s.map.put(parts[i], o);
            }
            s = (MemorySection) o;
        }
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else if (value instanceof Map<?, ?> m) s.createSection(key, m);
        else s.map.put(key, value);
    }

    /**
     * Unlike Bukkit, an empty path yields a section named "" rather than an exception, and an
     * existing section at the last key is returned as is, where Bukkit replaces it with a new
     * empty one; so createSection(p, map) merges into it here.
     */
    @Override public ConfigurationSection createSection(String p) {
        MemorySection s = this;
        for (String part : p.split("\\.", -1)) {
            Object o = s.map.get(part);
            if (!(o instanceof MemorySection)) {
                o = new MemorySection(s, part);
                s.map.put(part, o);
            }
            s = (MemorySection) o;
        }
        return s;
    }

    @Override public ConfigurationSection createSection(String p, Map<?, ?> m) {
        ConfigurationSection s = createSection(p);
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> sub) s.createSection(e.getKey().toString(), sub);
            else s.set(e.getKey().toString(), e.getValue());
        }
        return s;
    }

    @Override public String getString(String p) { Object d = getDefault(p); return getString(p, d != null ? d.toString() : null); }
    @Override public String getString(String p, String def) { Object v = get(p, def); return v != null ? v.toString() : def; }
    @Override public boolean isString(String p) { return get(p) instanceof String; }
    @Override public int getInt(String p) { return getInt(p, getDefault(p) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String p, int def) { return get(p, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean isInt(String p) { return get(p) instanceof Integer; }
    @Override public boolean getBoolean(String p) { return getBoolean(p, getDefault(p) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String p, boolean def) { return get(p, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String p) { return getDouble(p, getDefault(p) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String p, double def) { return get(p, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String p) { return getLong(p, getDefault(p) instanceof Number n ? n.longValue() : 0); }
    @Override public long getLong(String p, long def) { return get(p, def) instanceof Number n ? n.longValue() : def; }
    @Override public List<?> getList(String p) { return getList(p, getDefault(p) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String p, List<?> def) { return get(p, def) instanceof List<?> l ? l : def; }
    @Override public boolean isList(String p) { return get(p) instanceof List; }

    @Override public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(String.valueOf(o));
        return r;
    }

    @Override public List<Integer> getIntegerList(String p) {
        List<Integer> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) {
            if (o instanceof Number n) r.add(n.intValue());
            else if (o instanceof Character c) r.add((int) c);
            else if (o instanceof String s) { try { r.add(Integer.valueOf(s)); } catch (NumberFormatException ignored) { } }
        }
        return r;
    }

    @Override public Location getLocation(String p) { return getLocation(p, getDefault(p) instanceof Location l ? l : null); }
    @Override public Location getLocation(String p, Location def) { return get(p, def) instanceof Location l ? l : def; }

    @Override public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
        return getDefault(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    @Override public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    @Override public void addDefault(String p, Object value) { root.addDefault(path.isEmpty() ? p : path + "." + p, value); }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']"; }
}
