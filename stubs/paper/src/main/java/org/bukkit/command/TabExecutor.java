// Part of the stand-in for Paper 26.2 (not Paper): both executor and completer.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
