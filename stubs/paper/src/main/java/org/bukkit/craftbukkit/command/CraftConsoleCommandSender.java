// Part of the stand-in for Paper 26.2 (not Paper): the console; holds every permission and prints messages as plain text.
package org.bukkit.craftbukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;

public final class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;

    public CraftConsoleCommandSender(CraftServer server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print(message); }
    @Override public void sendMessage(Component message) { server.print(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public CraftServer getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    /**
     * Grants every name here, unlike Paper, where a permission defaulting to false is denied even
     * to the console.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
