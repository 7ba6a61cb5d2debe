// Part of the stand-in for Paper 26.2 (not Paper): a configuration text that cannot be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() { }
    public InvalidConfigurationException(String msg) { super(msg); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
