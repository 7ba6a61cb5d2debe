// Part of the stand-in for Paper 26.2 (not Paper): options of a configuration.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private char pathSeparator = '.';
    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) { }

    public char pathSeparator() { return pathSeparator; }
    public boolean copyDefaults() { return copyDefaults; }
}
