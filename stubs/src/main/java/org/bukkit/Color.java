// Stand-in for the Minecraft server (host): an RGB colour.
package org.bukkit;

public final class Color {
    /**
     * Only five named colours exist here, while Bukkit's Color defines more, such as BLACK and
     * BLUE.
     */
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color YELLOW = fromRGB(255, 255, 0);
    public static final Color ORANGE = fromRGB(255, 165, 0);
    private final int red, green, blue;

    private Color(int r, int g, int b) { red = r; green = g; blue = b; }
    public static Color fromRGB(int r, int g, int b) {
        if ((r | g | b) < 0 || r > 255 || g > 255 || b > 255) throw new IllegalArgumentException("RGB out of range");
        return new Color(r, g, b);
    }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int asRGB() { return red << 16 | green << 8 | blue; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }
    @Override public int hashCode() { return asRGB(); }
    @Override public String toString() { return "Color[" + red + "," + green + "," + blue + "]"; }
}
