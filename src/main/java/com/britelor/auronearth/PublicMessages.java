/*
 * Sends chat lines that carry the plugin prefix and a colour to a command sender. Every helper
 * passes through line, which prepends PREFIX and drops output for players who are no longer
 * online. send picks a colour for free-form status text by matching keywords. missing and help add
 * clickable entries that open the dataset link or suggest a command, and help shows entries only
 * where the sender has the matching permission.
 */
package com.britelor.auronearth;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class PublicMessages {
    private static final Component PREFIX = MiniMessage.miniMessage().deserialize("<aqua><bold>AuronEarth</bold></aqua><dark_gray> » </dark_gray>");

    static void line(CommandSender target, Component message) {
        // A stored Player reference can outlive its connection; console and other non-player
        // senders always receive the line.
        if (target instanceof Player player && !player.isOnline()) return;
        target.sendMessage(PREFIX.append(message));
    }

    static void info(CommandSender sender, String message) { line(sender, Component.text(message, NamedTextColor.GOLD)); }

    static void success(CommandSender sender, String message) { line(sender, Component.text(message, NamedTextColor.GREEN)); }

    static void error(CommandSender sender, String message) { line(sender, Component.text(message, NamedTextColor.RED)); }

    static void value(CommandSender sender, String label, String value) {
        line(sender, Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE)));
    }

    // Colours a plain status message by the kind of outcome its wording suggests.
    static void send(CommandSender sender, String message) {
        // A null result is reported as a failure.
        if (message == null) { error(sender, "Operation failed. Check /earth status."); return; }
        // replace removes every occurrence, so a tag repeated in the text is stripped too, since
        // PREFIX already names the plugin.
        String clean = message
                .replace("[AuronEarth] ", "")
                .replace("earthmofte", "mcstyle")
                .replace("earthmode", "mcstyle");
        // Locale.ROOT keeps keyword matching independent of the server's default locale.
        String lower = clean.toLowerCase(Locale.ROOT);
        // Error keywords are tested first, so "World created but pregen failed" shows red even
        // though it contains "created". The fragment "refus" covers both refuse and refused.
        if (lower.contains("missing permission") || lower.matches(".*(failed|error|unavailable|cannot|invalid|refus|conflict|no permission).*")) error(sender, clean);
        else if (lower.contains("success") || lower.contains("created") || lower.contains("complete") || lower.contains("ready")) success(sender, clean);
        else if (lower.contains("restart") || lower.contains("wait") || lower.startsWith("usage:") || lower.contains("already")) info(sender, clean);
        else line(sender, Component.text(clean, NamedTextColor.GRAY));
    }

    static void missing(CommandSender sender) {
        info(sender, "Dataset missing. Run /earth download, or install world.data manually.");
        line(sender, Component.text("Official dataset download ↗", NamedTextColor.AQUA)
                .clickEvent(ClickEvent.openUrl(DatasetInstaller.OFFICIAL.toString())));
    }

    private static void command(CommandSender sender, String command, String description) {
        line(sender, Component.text(command, NamedTextColor.AQUA)
                .clickEvent(ClickEvent.suggestCommand(command))
                .append(Component.text(" — " + description, NamedTextColor.GRAY)));
    }

    /**
     * Uses earth as the world name in the teleport entry.
     */
    static void help(CommandSender sender) { help(sender, "earth"); }

    static void help(CommandSender sender, String worldName) {
        if (sender.hasPermission("auronearth.download")) command(sender, "/earth download", "Install or verify the geographic dataset");
        if (sender.hasPermission("auronearth.admin")) {
            command(sender, "/earth create 500", "Create Earth at 500 metres per block");
            command(sender, "/earth create 1000", "Create Earth at 1,000 metres per block");
        }
        command(sender, "/earth info", "World and dataset information");
        command(sender, "/earth help", "Show this menu");
        if (sender.hasPermission("auronearth.teleport")) command(sender, "/earth tp " + worldName, "Enter your Earth world");
        // The admin subcommands are listed as plain text and are not clickable.
        if (sender.hasPermission("auronearth.admin")) line(sender, Component.text("Administration: status, open, reload, prepare, pregen, diagnose, trim, cleanup, delete. Existing safeguards still apply.", NamedTextColor.GRAY));
    }
}
