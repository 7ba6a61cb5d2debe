// Part of the stand-in for Paper 26.2 (not Paper): a boss bar shown to some players.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setProgress(double progress);
    void setColor(BarColor color);
    void setStyle(BarStyle style);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    void setVisible(boolean visible);
}
