// Part of the stand-in for Paper 26.2 (not Paper): a boss bar; each change is printed as "[NAME] bossbar <title> <progress>".
package org.bukkit.craftbukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;

public final class CraftBossBar implements BossBar {
    private final CraftServer server;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile double progress = 1.0;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile boolean visible = true;

    /**
     * The flags are ignored here, unlike Paper, which adds each given flag to the bar.
     */
    public CraftBossBar(CraftServer server, String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.server = server;
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player player) {
        if (visible && player.isOnline()) {
            server.print("[" + player.getName() + "] bossbar " + title + " " + String.format(Locale.ROOT, "%.2f", progress));
        }
    }

    private void showAll() { for (Player player : players) show(player); }

    @Override public void setTitle(String title) { this.title = title; showAll(); }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        showAll();
    }

    /**
     * Color and style are only stored here and nothing is printed, while Paper sends the change to
     * the bar's players.
     */
    @Override public void setColor(BarColor color) { this.color = color; }
    @Override public void setStyle(BarStyle style) { this.style = style; }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override
    public void removePlayer(Player player) {
        if (players.remove(player) && visible) server.print("[" + player.getName() + "] bossbar removed " + title);
    }

    @Override public void removeAll() { for (Player player : new ArrayList<>(players)) removePlayer(player); }
    @Override public void setVisible(boolean visible) { this.visible = visible; if (visible) showAll(); }
}
