// Part of the stand-in for Paper 26.2 (not Paper): the server console as a command sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
