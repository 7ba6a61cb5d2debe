// Part of the stand-in for Paper 26.2 (not Paper): a plugin.yml that cannot be read.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
