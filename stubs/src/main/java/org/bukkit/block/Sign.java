// Stand-in for the Minecraft server (host): a sign snapshot with four lines.
package org.bukkit.block;

public interface Sign extends BlockState {
    String getLine(int index);
    void setLine(int index, String line);
    String[] getLines();
}
