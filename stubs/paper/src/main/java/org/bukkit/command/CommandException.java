// Part of the stand-in for Paper 26.2 (not Paper): an unhandled error while running a command.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException() { }
    public CommandException(String message) { super(message); }
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
