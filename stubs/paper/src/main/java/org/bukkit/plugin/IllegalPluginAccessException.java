// Part of the stand-in for Paper 26.2 (not Paper): thrown when a disabled plugin uses the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException() { }
    public IllegalPluginAccessException(String message) { super(message); }
}
