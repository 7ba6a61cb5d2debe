// Part of the stand-in for Paper 26.2 (not Paper): when a plugin is enabled (before or after the main world loads).
package org.bukkit.plugin;

public enum PluginLoadOrder { STARTUP, POSTWORLD }
